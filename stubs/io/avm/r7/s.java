// Stand-in for a vendor's update-check service, which can't be had here. The real one checks
// for a newer build when the launcher opens; this one only notes that it was asked.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-PORT-135176", "update check not available in this build");
    }
}

/*
 * Calls s.g with the activity and logs any RuntimeException it throws under AV-PORT-135176 instead
 * of rethrowing it.
 */
package org.lorvolin.port135176;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135176", "Update check unavailable", e);
        }
    }
}

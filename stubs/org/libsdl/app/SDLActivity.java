// Stand-in for SDL's Java layer (org.libsdl.app), which no registry serves. The real one loads
// the game engine's native libraries and hands events to them; this one loads nothing, shows the
// surface and writes each event that reaches it to the log under the tag "SDL".
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] libraries = getLibraries();
        Log.i(TAG, "main library: " + libraries[libraries.length - 1]);
        setContentView(createSDLSurface(this));
    }

    /**
     * Declared native in SDL; only this stub gives these event methods bodies.
     */
    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i(TAG, "mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }
}

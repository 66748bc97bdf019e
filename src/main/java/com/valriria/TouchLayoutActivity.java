/*
 * Shows a full-screen TouchControls view opened straight into its layout editor, reapplying
 * immersive mode on create, resume and regained focus. Back goes to the controls first and closes
 * the activity only when they don't handle it; finish also runs the closing transition.
 */
package com.valriria;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public final class TouchLayoutActivity extends Activity {
    private TouchControls controls;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        ImmersiveMode.apply(this);
        w.setStatusBarColor(0xff000000);
        w.setNavigationBarColor(0xff000000);
        controls = new TouchControls(this, true);
        controls.openLayoutEditor();
        setContentView(controls);
        LauncherMotion.transition(this);
    }

    @Override protected void onResume() {
        super.onResume();
        ImmersiveMode.apply(this);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveMode.apply(this);
    }

    @Override public void onBackPressed() {
        if (controls != null && controls.handleBack()) return;
        super.onBackPressed();
    }

    @Override public void finish() {
        super.finish();
        LauncherMotion.finishTransition(this);
    }
}

/*
 * Both entry points funnel into apply(Window), and a null window is ignored. On newer releases the
 * insets controller hides the status and navigation bars. The legacy flags are used on older
 * releases, when that controller is null, and when calling it throws.
 */
package com.valriria;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Hides the system bars: through WindowInsetsController on API 30 and later, with the
 * legacy decor flags as the fallback. The API-30 calls live in a nested class that is
 * only reached after a runtime version check.
 */
final class ImmersiveMode {
    private static final String TAG = "ValriRiaImmersive";

    private ImmersiveMode() {}

    static void apply(Activity activity) {
        apply(activity.getWindow());
    }

    static void apply(Window window) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Api30Impl.apply(window);
                return;
            } catch (RuntimeException | LinkageError error) {
                Log.w(TAG, "System immersive controller failed; using legacy flags", error);
            }
        }
        applyLegacy(window);
    }

    // Legacy immersive-sticky decor flags.
    @SuppressWarnings("deprecation")
    private static void applyLegacy(Window window) {
        // LAYOUT_* flags keep content laid out full screen as the bars come and go, and
        // IMMERSIVE_STICKY lets a swipe reveal them only briefly.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private static final class Api30Impl {
        static void apply(Window window) {
            // Can return null, for example before the window's decor view exists, so that case
            // also falls back to the legacy flags.
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) {
                applyLegacy(window);
                return;
            }
            // A swipe shows the bars only temporarily, and they hide again without another call
            // here.
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.navigationBars());
        }
    }
}

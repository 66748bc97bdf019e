/*
 * Ties launcher screen motion to the system animator setting: when animations are off, the
 * transition methods do nothing. easeOut maps progress in 0..1 to a quartic ease-out curve.
 */
package com.valriria;

import android.animation.ValueAnimator;
import android.app.Activity;

final class LauncherMotion {
    private LauncherMotion() {}

    static boolean enabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    static float easeOut(float value) {
        float inverse = 1f - clamp01(value);
        // Input is clamped first, so easeOut(0.5) = 1 - 0.5^4 = 0.9375, and easeOut(2) = 1.
        return 1f - (float) Math.pow(inverse, 4);
    }

    static void transition(Activity activity) {
        if (enabled()) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    static void finishTransition(Activity activity) {
        if (enabled()) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}

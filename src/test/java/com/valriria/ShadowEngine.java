/*
 * Robolectric shadow that takes the place of TouchControls' native engine calls. It keeps the last
 * FPS limit and menu-unlock flag in static fields for tests to read, and returns fixed frame
 * statistics.
 */
package com.valriria;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/** The game engine's side of TouchControls' native methods: records what it is told, reports set numbers. */
@Implements(TouchControls.class)
public class ShadowEngine extends ShadowView {
    /**
     * Stays -1 until the controls send a limit.
     */
    static int fpsLimit = -1;
    static boolean menuFpsUnlocked;

    @Implementation protected static void nativeSetFpsLimit(int limit) { fpsLimit = limit; }
    @Implementation protected static void nativeSetMenuFpsUnlocked(boolean unlocked) { menuFpsUnlocked = unlocked; }
    /**
     * TouchControlsTest expects these fixed numbers drawn as 57 FPS, AVG 17.3, P99 31.5 MS and 812
     * MB.
     */
    @Implementation protected static float nativeFps() { return 57.4f; }
    @Implementation protected static float nativeFrameMs() { return 17.25f; }
    @Implementation protected static float nativeFrameP99Ms() { return 31.5f; }
    @Implementation protected static int nativeMemoryMiB() { return 812; }
}

/*
 * Drives the in-game TouchControls view through Robolectric. Each test opens ProtoActivity, then
 * taps and drags at coordinates read by reflection from the view's buttons and rects. It checks
 * the key and mouse messages the view logs under the SDL tag. ShadowEngine replaces the native
 * engine calls, so settings changes and overlay numbers can be read back. Tests seed the shared
 * controls preferences before opening the game, so the view is built with them.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * At mdpi one dp is one pixel, so the screen is 1280 by 720 and 640, 360 is its centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = ShadowEngine.class)
public class TouchControlsTest {
    private SharedPreferences prefs;
    private ProtoActivity game;
    private TouchControls controls;

    /**
     * Storage is added before any activity opens in a test.
     */
    @Before public void phone() throws Exception {
        Phone.addStorage();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    /**
     * The surface is child 0 of the content view and the controls are child 1; the log is cleared
     * so startup messages don't show up in the first sdl() call.
     */
    private void openGame() {
        game = Robolectric.buildActivity(ProtoActivity.class).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        controls = (TouchControls) content.getChildAt(1);
        ShadowLog.clear();
    }

    /** What reached SDL since the last call. */
    private static List<String> sdl() {
        // Only the message text is kept, in logging order, which is the order the assertions
        // compare.
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) sent.add(item.msg);
        ShadowLog.clear();
        return sent;
    }

    /** A drawn control's centre: a built-in or custom button by label. */
    private float[] button(String label) throws Exception {
        // Reads the view's private button list by reflection; the first button whose label matches
        // wins, and its cx, cy centre is in view pixels.
        for (Object button : (List<?>) Phone.field(controls, "allButtons")) {
            if (label.equals(Phone.field(button, "label"))) {
                return new float[]{(float) Phone.field(button, "cx"), (float) Phone.field(button, "cy")};
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Centre of a private RectF field of the view, such as the mode pill or the gear.
     */
    private float[] rect(String name) throws Exception {
        RectF r = (RectF) Phone.field(controls, name);
        return new float[]{r.centerX(), r.centerY()};
    }

    private void touch(int action, float x, float y) {
        Phone.touch(controls, action, x, y);
    }

    private void tap(float[] at) {
        Phone.tap(controls, at[0], at[1]);
    }

    /**
     * Builds the text the controls log for a key event, such as key down 62 for space.
     */
    private static String key(boolean down, int code) {
        return "key " + (down ? "down " : "up ") + code;
    }

    @Test public void gameScreenOpensWithSurfaceControlsAndSettings() throws Exception {
        // A stored orientation of 2 gives reverse landscape, and custom driver index 3 with no
        // valid driver is reset to 0 with a toast.
        prefs.edit().putInt("display_orientation", 2).putInt("vulkan_driver", 3).commit();
        ShadowLog.clear();
        game = Robolectric.buildActivity(ProtoActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(0, prefs.getInt("vulkan_driver", -1));
        assertEquals("No valid custom driver is selected; Auto was restored.", ShadowToast.getTextOfLatestToast());
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProtoSurface);
        assertTrue(content.getChildAt(1) instanceof TouchControls);
        // Exactly one copied native library whose name starts with mod-native- is expected in the
        // no-backup folder.
        assertEquals(1, game.getNoBackupFilesDir().list((dir, name) -> name.startsWith("mod-native-")).length);
        boolean modern = false;
        int cores = 0;
        // Repeats the library choice using the host's /proc/cpuinfo. modern stays true only if the
        // first Features line and every later one list both atomics and lrcpc. A host with no
        // Features lines expects main_v80.
        try (BufferedReader cpu = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line; (line = cpu.readLine()) != null; ) {
                if (!line.startsWith("Features")) continue;
                cores++;
                modern = (cores == 1 || modern) && line.contains(" atomics") && line.contains(" lrcpc");
            }
        }
        assertTrue(sdl().contains("main library: " + (modern ? "main" : "main_v80")));
    }

    @Test public void stickKeysAndMousePillSendToSdl() throws Exception {
        // Setting ui_stick_run to 1 makes a far stick pull also hold left Shift.
        prefs.edit().putInt("ui_stick_run", 1).commit();
        openGame();
        float[] jump = button("JUMP");
        // A tap on open screen at the centre logs three mouse messages at the touch point, each
        // with false as its last field.
        tap(new float[]{640, 360});
        assertEquals(List.of("mouse 0 2 640.0 360.0 false", "mouse 1 0 640.0 360.0 false",
                "mouse 0 1 640.0 360.0 false"), sdl());
        // The mode pill switches mode, and JUMP's centre is read again afterwards.
        tap(rect("modeRect"));
        jump = button("JUMP");
        touch(MotionEvent.ACTION_DOWN, jump[0], jump[1]);
        assertEquals(List.of(key(true, KeyEvent.KEYCODE_SPACE)), sdl());
        touch(MotionEvent.ACTION_UP, jump[0], jump[1]);
        assertEquals(List.of(key(false, KeyEvent.KEYCODE_SPACE)), sdl());
        // In this mode ATTACK and SPECIAL each log a press and a release with zero coordinates and
        // true; they differ only in the first field, 1 or 2.
        tap(button("ATTACK"));
        assertEquals(List.of("mouse 1 0 0.0 0.0 true", "mouse 0 1 0.0 0.0 true"), sdl());
        tap(button("SPECIAL"));
        assertEquals(List.of("mouse 2 0 0.0 0.0 true", "mouse 0 1 0.0 0.0 true"), sdl());

        // The 5 px move stays under the stick's threshold and logs nothing; a 30 px pull upward
        // holds W.
        touch(MotionEvent.ACTION_DOWN, 200, 500);
        touch(MotionEvent.ACTION_MOVE, 200, 495);
        assertEquals(List.of(), sdl());
        touch(MotionEvent.ACTION_MOVE, 200, 470);
        assertEquals(List.of(key(true, KeyEvent.KEYCODE_W)), sdl());
        // Moving to 100 px left of the start swaps W for A, and the long pull adds left Shift;
        // lifting the finger releases both.
        touch(MotionEvent.ACTION_MOVE, 100, 500);
        assertEquals(List.of(key(false, KeyEvent.KEYCODE_W), key(true, KeyEvent.KEYCODE_A),
                key(true, KeyEvent.KEYCODE_SHIFT_LEFT)), sdl());
        touch(MotionEvent.ACTION_UP, 100, 500);
        assertEquals(List.of(key(false, KeyEvent.KEYCODE_A), key(false, KeyEvent.KEYCODE_SHIFT_LEFT)), sdl());

        // On POWERS the press holds R, a 10 px drag logs a motion of 25, and lifting releases R.
        // The same 10 px drag on open screen at 900, 300 logs only a motion of 15.
        float[] wheel = button("POWERS");
        touch(MotionEvent.ACTION_DOWN, wheel[0], wheel[1]);
        touch(MotionEvent.ACTION_MOVE, wheel[0] + 10, wheel[1]);
        touch(MotionEvent.ACTION_UP, wheel[0] + 10, wheel[1]);
        assertEquals(List.of(key(true, KeyEvent.KEYCODE_R), "mouse 0 2 25.0 0.0 true",
                key(false, KeyEvent.KEYCODE_R)), sdl());
        touch(MotionEvent.ACTION_DOWN, 900, 300);
        touch(MotionEvent.ACTION_MOVE, 910, 300);
        touch(MotionEvent.ACTION_UP, 910, 300);
        assertEquals(List.of("mouse 0 2 15.0 0.0 true"), sdl());
    }

    @Test public void numberRowKeyboardAndCustomButtons() throws Exception {
        // Two custom buttons on the screen's middle row: one holds Q with left Ctrl and is
        // labelled Q+LCTRL by the view; the other has mouse value 4 and is labelled MMB.
        prefs.edit().putString("custom_buttons_v1", "[{\"id\":1,\"key1\":" + KeyEvent.KEYCODE_Q
                + ",\"key2\":" + KeyEvent.KEYCODE_CTRL_LEFT + ",\"x\":0.5,\"y\":0.5},"
                + "{\"id\":2,\"mouse\":4,\"x\":0.6,\"y\":0.5}]").commit();
        openGame();
        // Keys are pressed in the order stored and released in reverse order.
        tap(button("Q+LCTRL"));
        assertEquals(List.of(key(true, KeyEvent.KEYCODE_Q), key(true, KeyEvent.KEYCODE_CTRL_LEFT),
                key(false, KeyEvent.KEYCODE_CTRL_LEFT), key(false, KeyEvent.KEYCODE_Q)), sdl());
        tap(button("MMB"));
        // For the mouse button only the count is checked: a press and a release.
        assertEquals(2, sdl().size());
        // After the mode pill, the 123 row shows a 1 ATK button that sends the 1 key.
        tap(rect("modeRect"));
        tap(button("123"));
        tap(button("1 ATK"));
        assertEquals(List.of(key(true, KeyEvent.KEYCODE_1), key(false, KeyEvent.KEYCODE_1)), sdl());

        // ABC opens the on-screen keyboard. Shift applies to the next letter only, so it is
        // released after the first A and the second A comes without it.
        tap(button("ABC"));
        Object keyboard = Phone.field(controls, "keyboard");
        tap(cap(keyboard, KeyEvent.KEYCODE_SHIFT_LEFT));
        tap(cap(keyboard, KeyEvent.KEYCODE_A));
        tap(cap(keyboard, KeyEvent.KEYCODE_A));
        assertEquals(List.of(key(true, KeyEvent.KEYCODE_SHIFT_LEFT), key(true, KeyEvent.KEYCODE_A),
                key(false, KeyEvent.KEYCODE_A), key(false, KeyEvent.KEYCODE_SHIFT_LEFT),
                key(true, KeyEvent.KEYCODE_A), key(false, KeyEvent.KEYCODE_A)), sdl());
    }

    /**
     * Finds a keyboard cap by key code through reflection and returns the centre of its rect.
     */
    private static float[] cap(Object keyboard, int code) throws Exception {
        for (Object cap : (List<?>) Phone.field(keyboard, "caps")) {
            if ((int) Phone.field(cap, "id") == code) {
                RectF r = (RectF) Phone.field(cap, "rect");
                return new float[]{r.centerX(), r.centerY()};
            }
        }
        throw new AssertionError("no cap " + code);
    }

    @Test public void gamepadHidesTheControlsWhenSet() throws Exception {
        // With ui_pad_hide on, an external gamepad with X and Y axes is registered and the add
        // callback is called with its id, 7. Afterwards ENTER sends nothing and MENU is not drawn.
        prefs.edit().putInt("ui_pad_hide", 1).commit();
        openGame();
        InputDevice pad = new InputDevice.Builder().setId(7).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(pad);
        controls.onInputDeviceAdded(7);
        tap(button("ENTER"));
        assertFalse(sdl().contains(key(true, KeyEvent.KEYCODE_ENTER)));
        assertFalse(Phone.drawnText(controls).contains("MENU"));
    }

    @Test public void gearPanelAppliesSettingsAndShowsEngineNumbers() throws Exception {
        openGame();
        // The gear opens the settings panel, which is drawn before its arrow rects are read and
        // tapped.
        tap(rect("gearRect"));
        Phone.draw(controls);
        GameSettings.Setting[] settings = (GameSettings.Setting[]) Phone.field(controls, "settings");
        int fps = 0, fpsOverlay = 0;
        // An index into settings also indexes rightArrows, one arrow per setting.
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].key.equals("fps_limit")) fps = i;
            if (settings[i].key.equals("ui_fps")) fpsOverlay = i;
        }
        List<?> right = (List<?>) Phone.field(controls, "rightArrows");
        int before = settings[fps].index;
        // One right-arrow tap stores the next index in preferences and passes that setting's value
        // to the engine.
        tap(new float[]{((RectF) right.get(fps)).centerX(), ((RectF) right.get(fps)).centerY()});
        assertEquals(before + 1, prefs.getInt("fps_limit", -1));
        assertEquals(settings[fps].value(), ShadowEngine.fpsLimit);
        Phone.draw(controls);
        // The second tap, on ui_fps, turns on the overlay that shows once the panel closes.
        tap(new float[]{((RectF) right.get(fpsOverlay)).centerX(), ((RectF) right.get(fpsOverlay)).centerY()});
        Phone.draw(controls);
        tap(rect("closeRect"));
        // ShadowEngine's 57.4 FPS, 17.25 ms, 31.5 ms and 812 MiB appear as 57, 17.3, 31.5 and 812:
        // FPS with no decimals and frame times to one decimal place.
        assertTrue(Phone.drawnText(controls).contains("57 FPS  AVG 17.3  P99 31.5 MS  812 MB"));

        // Creating the ui_shot_now file and running the main looper for one second must produce a
        // non-empty ui_shot.png in the same folder.
        File shot = new File(game.getExternalFilesDir(null), "ui_shot.png");
        Phone.write(new File(game.getExternalFilesDir(null), "ui_shot_now"), "");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shot.isFile() && shot.length() > 0);
    }
}

/*
 * Draws an on-screen touch overlay of hexagon buttons, a movement stick, a mode pill and a
 * settings gear, and turns touches into key, mouse-button and mouse-motion events sent through
 * SDLActivity. onTouchEvent hands each event to the first active layer: the picker keyboard, then
 * the settings panel, then the layout editor, then live play. onDraw paints those same layers in
 * the matching order. The built-in array plus the custom list are joined into allButtons, which
 * layout, hit-testing, drawing and releaseAll all walk. Button positions, sizes, labels and the
 * stick are saved to the "controls" preferences as fractions of the view size, and gamepad
 * hot-plug events can hide the overlay.
 */
package com.valriria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Listens for input-device changes so that plugging or unplugging a gamepad re-runs findGamepad
 * and can hide or show the overlay when the pad-hide setting is on.
 */
public class TouchControls extends View implements InputManager.InputDeviceListener {

    /**
     * Pushes the effective frame cap to native code; applyLiveSettings computes the value, and
     * after battery-saver folding 0 means no cap.
     */
    static native void nativeSetFpsLimit(int fpsLimit);
    static native void nativeSetMenuFpsUnlocked(boolean unlocked);
    /**
     * Performance readouts that only drawPerf polls; each call sits inside a catch for
     * UnsatisfiedLinkError, so an unlinked library just leaves the overlay blank.
     */
    static native float nativeFps();
    static native float nativeFrameMs();
    static native float nativeFrameP99Ms();
    static native int nativeMemoryMiB();

    /**
     * Paints one visual at (cx, cy) on an offscreen canvas; cached() uses it to fill a bitmap once
     * per cache key.
     */
    private interface Painter {
        void paint(Canvas canvas, float cx, float cy);
    }

    /**
     * Negative pseudo-keycodes mark action buttons. The Button constructor turns them into the
     * numberToggle and keyboard flags, and press handles those flags before any key would be sent.
     */
    private static final int ACTION_TOGGLE_NUMBERS = -1;
    private static final int ACTION_SHOW_KEYBOARD = -2;
    private static final int INK = 0xFF0B0B0B;
    /**
     * Bit masks OR-ed into mouseState, which goes to SDL as the set of mouse buttons currently
     * held.
     */
    private static final int MOUSE_LEFT = 1;
    private static final int MOUSE_RIGHT = 2;
    private static final int MOUSE_MIDDLE = 4;
    private static final int RED = 0xFFE0261E;
    private static final int RED_DIM = 0xFF7A1410;
    // WASD, in stick direction order: up, left, down, right.
    private static final int[] DIR_KEYS = {
        KeyEvent.KEYCODE_W,     // up    -> Y-
        KeyEvent.KEYCODE_A,     // left  -> X-
        KeyEvent.KEYCODE_S,     // down  -> Y+
        KeyEvent.KEYCODE_D      // right -> X+
    };

    /**
     * One on-screen control: a fixed default anchor, user overrides (position, size, label,
     * hidden) and live pixel layout that layoutButtons recomputes.
     */
    private static final class Button {
        /**
         * Default anchor: dx dp in from the right edge (or the left), dy dp up from the bottom (or
         * down from the top); used only while customX is negative.
         */
        final boolean fromRight;
        final float dx;
        final boolean fromBottom;
        final float dy;
        /**
         * Base radius in dp; the final radius is sizeDp times density times the UI scale times the
         * user size multiplier.
         */
        final float sizeDp;
        /**
         * When set, visible() shows the button only in game mode.
         */
        final boolean gameOnly;
        final boolean numberKey;
        final boolean numberToggle;
        final boolean keyboard;
        final boolean wheel;
        // Power hotbar keys, shown only when power buttons are enabled.
        boolean quickPower;
        /**
         * Position in the built-in array, assigned by loadLayout. It forms the preference key
         * suffix and the snap key, and stays -1 for custom buttons.
         */
        int builtInIndex = -1;
        boolean custom;
        final String defaultLabel;
        String label;
        /**
         * True only when the label came from the user; unedited labels are not persisted, so they
         * follow the binding or default text.
         */
        boolean labelEdited;
        long customId;
        int keycode;
        /**
         * Optional second key pressed together with keycode; 0 means none.
         */
        int secondKeycode;
        /**
         * Non-zero makes the button send this mouse button instead of its keys.
         */
        int mouseButton;
        boolean hidden;
        float customX = -1f;  // center / view size; -1 = use default dp position
        float customY = -1f;
        float size = 1f;      // user multiplier on the layout base size
        int pointer = -1;     // pointer currently pressing this button, -1 = up
        float fx, fy;         // last finger position, used by turn wheels
        float cx, cy, r;      // live layout: center + radius in px

        /**
         * Flags are derived from the keycode. For example, KEYCODE_F ("DSG MENU") ends up as both
         * a quick-power key and a turn wheel, and KEYCODE_1 is a number key and a quick-power key.
         */
        Button(String label, int keycode, int mouseButton, boolean fromRight, float dx, boolean fromBottom, float dy, float sizeDp, boolean gameOnly) {
            this.defaultLabel = label;
            this.label = label;
            this.keycode = keycode;
            this.mouseButton = mouseButton;
            this.fromRight = fromRight;
            this.dx = dx;
            this.fromBottom = fromBottom;
            this.dy = dy;
            this.sizeDp = sizeDp;
            this.gameOnly = gameOnly;
            numberKey = keycode == KeyEvent.KEYCODE_1 || keycode == KeyEvent.KEYCODE_2
                || keycode == KeyEvent.KEYCODE_3 || keycode == KeyEvent.KEYCODE_4;
            numberToggle = keycode == ACTION_TOGGLE_NUMBERS;
            keyboard = keycode == ACTION_SHOW_KEYBOARD;
            quickPower = keycode == KeyEvent.KEYCODE_F
                || keycode == KeyEvent.KEYCODE_1 || keycode == KeyEvent.KEYCODE_2
                || keycode == KeyEvent.KEYCODE_3 || keycode == KeyEvent.KEYCODE_4
                || keycode == KeyEvent.KEYCODE_DPAD_DOWN
                || keycode == KeyEvent.KEYCODE_F1
                || keycode == KeyEvent.KEYCODE_F2;
            // Wheel buttons also turn the camera: while held, finger movement becomes relative
            // mouse motion in onTouchEvent, and drawButton draws a drag line to the finger.
            wheel = keycode == KeyEvent.KEYCODE_R
                || keycode == KeyEvent.KEYCODE_F;
        }

        /**
         * Rebuilds a custom button from a stored entry. Its anchor fields are a fallback only;
         * loadLayout and finishBinding give non-negative entry coordinates first.
         */
        Button(CustomButtonStore.Entry entry) {
            defaultLabel = ControlKeys.bindingLabel(entry.key1,
                                                    entry.key2,
                                                    entry.mouseButton);
            // A label that cleans to empty counts as unedited, so the button shows the text
            // generated from its binding.
            String clean = ControlKeys.cleanLabel(entry.label);
            labelEdited = !clean.isEmpty();
            label = labelEdited ? clean : defaultLabel;
            keycode = entry.key1;
            secondKeycode = entry.key2;
            mouseButton = entry.mouseButton;
            customId = entry.id;
            hidden = entry.hidden;
            custom = true;
            fromRight = true;
            dx = 130f;
            fromBottom = true;
            dy = 290f;
            sizeDp = 28f;
            gameOnly = false;
            numberKey = false;
            numberToggle = false;
            keyboard = false;
            wheel = false;
            quickPower = false;
            customX = entry.x;
            customY = entry.y;
            size = entry.size;
        }

        /**
         * Inverse of the entry constructor. An unedited label is stored as empty, so on reload it
         * is regenerated from the binding.
         */
        CustomButtonStore.Entry toEntry() {
            CustomButtonStore.Entry entry = new CustomButtonStore.Entry(
                customId, keycode, secondKeycode
            );
            entry.mouseButton = mouseButton;
            entry.label = labelEdited ? label : "";
            entry.x = customX;
            entry.y = customY;
            entry.size = size;
            entry.hidden = hidden;
            return entry;
        }

        /**
         * The two action buttons have no real binding, so fixed captions stand in for one; every
         * other button describes its keys or mouse button.
         */
        String bindingText() {
            if (numberToggle) return "1-4 PAD";
            if (keyboard) return "PC KEYS";
            return ControlKeys.bindingLabel(keycode, secondKeycode, mouseButton);
        }

        /**
         * Circle test, not an exact hexagon test: the squared-radius factor 1.25 admits about
         * 1.118 r, so with r = 40 px a touch up to about 44.7 px from the center counts.
         */
        boolean hit(float x, float y) {
            float ex = x - cx;
            float ey = y - cy;
            // Slightly generous hit area around the hexagon
            return (ex * ex + ey * ey) <= r * r * 1.25f;
        }
    }

    // Built-in buttons: label, key, mouse button, anchor offsets (dp), size (dp), game-only.
    private final Button[] buttons = {
        new Button("ENTER",   KeyEvent.KEYCODE_ENTER,   0,          true,  280, false, 33,  24, false),
        new Button("ESC",     KeyEvent.KEYCODE_ESCAPE,  0,          true,  100, false, 33,  24, false),
        new Button("ATTACK",  0,                        MOUSE_LEFT, true,  78,  true,  74,  46, true),  // Left Click
        new Button("SPECIAL", 0,                        MOUSE_RIGHT, true, 183, true,  62,  33, true),  // Right Click
        new Button("GRAB",    KeyEvent.KEYCODE_E,       0,          true,  158, true,  150, 31, true),
        new Button("JUMP",    KeyEvent.KEYCODE_SPACE,   0,          true,  66,  true,  180, 33, true),
        new Button("TARGET",  KeyEvent.KEYCODE_TAB,     0,          true,  258, true,  140, 27, true),
        new Button("SPRINT",  KeyEvent.KEYCODE_SHIFT_LEFT, 0,       true,  168, true,  245, 27, true),
        new Button("POWERS",  KeyEvent.KEYCODE_R,       0,          true,  190, false, 33,  24, true),
        new Button("DSG MENU",KeyEvent.KEYCODE_F,       0,          true,  370, false, 33,  24, true),
        new Button("1 ATK",   KeyEvent.KEYCODE_1,       0,          true,  280, false, 95,  22, true),
        new Button("3 DEF",   KeyEvent.KEYCODE_3,       0,          true,  190, false, 95,  22, true),
        new Button("4 SENSE", KeyEvent.KEYCODE_4,       0,          true,  100, false, 95,  22, true),
        new Button("2 DSG",   KeyEvent.KEYCODE_2,       0,          true,  370, false, 95,  22, true),
        new Button("WEB",     KeyEvent.KEYCODE_DPAD_DOWN, 0,        true,  460, false, 33,  22, true),
        new Button("DISGUISE",KeyEvent.KEYCODE_F1,      0,          true,  460, false, 95,  22, true),
        new Button("ALEX",    KeyEvent.KEYCODE_F2,      0,          true,  550, false, 95,  22, true),
        new Button("123",    ACTION_TOGGLE_NUMBERS, 0,   false, 145, false, 33,  22, true),
        new Button("ABC", ACTION_SHOW_KEYBOARD, 0, false, 210, false, 33, 22, false),
        new Button("DESCEND",KeyEvent.KEYCODE_V,        0,          true,  258, true,  215, 25, true),
    };

    /**
     * User-made buttons in creation order; their list index also picks the default grid slot.
     */
    private final List<Button> customButtons = new ArrayList<>();
    /**
     * Built-ins first, then customs. Hit tests take the first match in this order, so a built-in
     * wins where it overlaps a custom button.
     */
    private final List<Button> allButtons = new ArrayList<>();
    /**
     * Next id for a new custom button; loadLayout keeps it above every stored id.
     */
    private long nextCustomId = 1;

    /**
     * Lays defaults out on a 4-column, 3-row grid of fractions. Ordinal 5 gives x = 0.40 + 1 *
     * 0.10 = 0.50 and y = 0.40 + 1 * 0.14 = 0.54; ordinal 12 wraps back to (0.40, 0.40).
     */
    private static void defaultCustomGeometry(CustomButtonStore.Entry entry,
                                              int ordinal) {
        entry.x = 0.40f + (ordinal % 4) * 0.10f;
        entry.y = 0.40f + ((ordinal / 4) % 3) * 0.14f;
    }

    /**
     * Must run after every change to customButtons, or layout, hit-testing and drawing would keep
     * using the old set.
     */
    private void rebuildAllButtons() {
        allButtons.clear();
        allButtons.addAll(Arrays.asList(buttons));
        allButtons.addAll(customButtons);
    }

    /**
     * While true the settings panel is modal and swallows all touches.
     */
    private boolean panelOpen = false;
    // Reusable settings modal geometry, retained between frames so ordinary
    // drawing/touch handling does not allocate rectangles per frame.
    private final RectF panel = new RectF();
    private final RectF closeRect = new RectF();
    private final RectF layoutRect = new RectF();
    /**
     * Layout editor mode; all buttons become draggable and hidden ones are still shown.
     */
    private boolean editing = false;
    /**
     * Editor toolbar and selection-bar rectangles are set in drawEditor and hit-tested in
     * editTouch, so taps match the geometry of the last drawn frame.
     */
    private final RectF editorBar = new RectF();
    private final RectF selectionBar = new RectF();
    private final RectF doneRect = new RectF();
    private final RectF resetRect = new RectF();
    private final RectF addRect = new RectF();
    private final RectF stickRect = new RectF();
    private final RectF smallerRect = new RectF();
    private final RectF biggerRect = new RectF();
    private final RectF textRect = new RectF();
    private final RectF bindRect = new RectF();
    private final RectF hideRect = new RectF();
    private final RectF removeRect = new RectF();
    /**
     * At most one of these is active: a selected button, or the stick when selectedStick is true.
     */
    private Button selected;
    private boolean selectedStick;
    /**
     * Delete needs two taps on the same button; most other editor actions disarm it.
     */
    private boolean removeArmed;
    private Button dragButton;
    private boolean dragStick;
    /**
     * Where guide lines are drawn. For side-by-side hexagon snaps this is the shared edge, not the
     * snapped center.
     */
    private float snapGuideX, snapGuideY;
    private boolean snapXActive, snapYActive;
    private float snappedX, snappedY;
    /**
     * Offset from finger to the dragged item's center, so the item does not jump under the finger
     * when the drag starts.
     */
    private float dragDx, dragDy;
    private boolean vibrate, showFps, hideWithPad, invertY, powerButtons;
    private boolean stickRun;      // left stick is currently Shift-Sprint
    private boolean runButtonHeld; // dedicated SPRINT is currently held
    /**
     * Last Shift state actually sent. setRun compares against it so Shift events go out only on
     * changes.
     */
    private boolean shiftDown;     // released state of the one shared Shift key
    private float opacity, scale, camGain;
    private float stickSize = 1f;       // movement-stick size multiplier
    private boolean stickHidden;
    private boolean autoRun;           // pushing past the edge auto-sprints
    private boolean padConnected;
    /**
     * Stick home as a fraction of the view size; -1 means the default dp position.
     */
    private float stickCustomX = -1f;
    private float stickCustomY = -1f;
    // live stick layout: radius, current center, home center, knob position
    private float stickR, stickX, stickY, stickHomeX, stickHomeY, knobX, knobY;
    /**
     * Pointer id of the editor drag, -1 when no drag is active; only one drag is tracked at a
     * time.
     */
    private int dragPointer = -1;
    /**
     * Identity of the current snap target. Long.MIN_VALUE means none, and a change to a real
     * target triggers one haptic tick.
     */
    private long snapTargetKey = Long.MIN_VALUE;
    private InputManager inputManager;

    /**
     * A device counts only if it is not virtual, reports both the gamepad and joystick source bits
     * and joystick X and Y axes, and on Android Q and later is external. The first such device
     * ends the scan with true.
     */
    private static boolean findGamepad(InputManager manager) {
        for (int id : manager.getInputDeviceIds()) {
            InputDevice device = manager.getInputDevice(id);
            if (device == null || device.isVirtual()) continue;
            int sources = device.getSources();
            if (((sources & InputDevice.SOURCE_GAMEPAD)
                    == InputDevice.SOURCE_GAMEPAD)
                && ((sources & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK)
                && device.getMotionRange(
                    MotionEvent.AXIS_X,
                    InputDevice.SOURCE_JOYSTICK
                ) != null
                && device.getMotionRange(
                    MotionEvent.AXIS_Y,
                    InputDevice.SOURCE_JOYSTICK
                ) != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || device.isExternal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-scans on every device event instead of tracking ids, then redraws so the overlay appears
     * or vanishes at once.
     */
    private void updatePads() {
        InputManager manager =
            (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (manager != null) padConnected = findGamepad(manager);
        invalidate();
    }

    @Override public void onInputDeviceAdded(int deviceId) { updatePads(); }
    @Override public void onInputDeviceRemoved(int deviceId) { updatePads(); }
    @Override public void onInputDeviceChanged(int deviceId) { updatePads(); }

    /**
     * The overlay hides only when the pad-hide setting is on and a gamepad is present.
     */
    private boolean controlsHidden() { return hideWithPad && padConnected; }
    /**
     * false is menu mode: the free finger drives an absolute cursor with the left button held.
     */
    private boolean gameMode;          // joystick + look-swipe instead of a mouse cursor
    /**
     * Toggled by the "123" button; it shows the 1-4 number keys even when power buttons are off.
     */
    private boolean numberPad;
    private final RectF modeRect = new RectF(), gearRect = new RectF();
    /**
     * Pointers that went down on the mode pill, gear or stick; -1 when none.
     */
    private int modePointer = -1, gearPointer = -1, stickPointer = -1;
    /**
     * Indexed like DIR_KEYS. It records which WASD keys are currently down, so updateStick sends
     * only transitions.
     */
    private final boolean[] dirDown = new boolean[4];
    /**
     * The one free finger that is not on a button or the stick. It swipes the camera in game mode
     * and drags the cursor in menu mode; a second free finger is ignored.
     */
    private int lookPointer = -1;
    private float lookX, lookY;
    /**
     * Held mouse buttons as a bit set, resent with every mouse event.
     */
    private int mouseState = 0;
    /**
     * Runs on first layout too, where it is the first time real pixel geometry exists.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Drop every held pointer and drag; the geometry they pressed moves.
        releaseAll();
        gearPointer = modePointer = dragPointer = -1;
        dragButton = null;
        dragStick = false;
        clearSnap();
        removeArmed = false;
        // Recomputes pixel geometry from the saved fractions, so custom positions scale with the
        // new size.
        layoutButtons(w, h);
        // Starts the menu cursor at the center of the screen.
        lastMouseX = w / 2f;
        lastMouseY = h / 2f;
    }

    private final float density;
    private final SharedPreferences prefs;
    private final GameSettings settingsStore;
    private final GameSettings.Setting[] settings;
    /**
     * One arrow rectangle per gameplay setting, in the same order as settings. drawPanel positions
     * them and panelTap hit-tests them.
     */
    private final List<RectF> leftArrows = new ArrayList<>();
    private final List<RectF> rightArrows = new ArrayList<>();
    private final TouchKeyboard keyboard;
    /**
     * Owns key-down state; its callback forwards each change to SDLActivity.
     */
    private final TouchKeyState keyState;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Maps a pointer id to the button it holds, so MOVE and UP events reach the right button.
     */
    private final Map<Integer, Button> pointerButton = new HashMap<>();
    /**
     * bindingNew means the picker creates a new custom button; otherwise bindingTarget is the
     * button being rebound.
     */
    private boolean bindingNew;
    private Button bindingTarget;
    /**
     * Set for a standalone editor host: live settings and the periodic tasks stay off, and DONE
     * finishes the Activity instead of returning to play.
     */
    private final boolean layoutOnly;
    // Cache static glass, edge, and glyph composition once. Motion then
    // becomes a cheap bitmap blit rather than rebuilding several hexagon
    // strokes per visible button every touch frame.
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reposts itself every 500 ms while attached and redraws only when the FPS readout is on;
     * attach and detach start and stop it.
     */
    private final Runnable fpsRefresh = new Runnable() {
        @Override public void run() {
            if (showFps) invalidate();
            postDelayed(this, 500);
        }
    };
    /**
     * Once a second it looks for a "ui_shot_now" file in the app's external files directory. A
     * successful delete of that file triggers one render of this view into a PNG, so each trigger
     * yields one shot.
     */
    private final Runnable uiShotPoll = new Runnable() {
        @Override public void run() {
            File dir = getContext().getExternalFilesDir(null);
            File trigger = dir == null ? null : new File(dir, "ui_shot_now");
            if (trigger != null && trigger.delete() && getWidth() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                                                    Bitmap.Config.ARGB_8888);
                // Renders this view's own drawing into the bitmap, using the current state.
                draw(new Canvas(bitmap));
                try (FileOutputStream out =
                         new FileOutputStream(new File(dir, "ui_shot.png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException ignored) {}
                bitmap.recycle();
            }
            postDelayed(this, 1000);
        }
    };

    /**
     * Builds a bitmap only on a cache miss; its side is ceil(2 * radius). For example, radius 64
     * px gives a 128 px square with the painter centered at 64, 64.
     */
    private Bitmap cached(String key, float radius, Painter painter) {
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            int size = (int) Math.ceil(radius * 2f);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float saved = opacity;
            // alpha() multiplies by opacity, so forcing 1 keeps the cached pixels free of master
            // opacity, and restoring it afterwards keeps live drawing unchanged.
            opacity = 1f;  // the renderer supplies master opacity at blit time
            float center = size / 2f;
            painter.paint(canvas, center, center);
            opacity = saved;
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Applies master opacity through the paint's alpha: opacity 0.8 gives alpha 204. The bitmap is
     * placed so its center lands on (cx, cy).
     */
    private void blitCentered(Canvas canvas, Bitmap bitmap, float cx, float cy) {
        blit.setAlpha(Math.round(opacity * 255f));
        canvas.drawBitmap(bitmap,
                          cx - bitmap.getWidth() / 2f,
                          cy - bitmap.getHeight() / 2f,
                          blit);
    }

    /**
     * Percent settings become fractions, so ui_scale 120 becomes a 1.2 multiplier on every dp
     * size. Cached bitmaps are dropped and layout is redone so sizes follow at once.
     */
    private void applyUiSettings() {
        cache.clear();
        opacity = settingsStore.valueOf("ui_opacity") / 100f;
        scale = settingsStore.valueOf("ui_scale") / 100f;
        vibrate = settingsStore.valueOf("ui_vibrate") != 0;
        showFps = settingsStore.valueOf("ui_fps") != 0;
        hideWithPad = settingsStore.valueOf("ui_pad_hide") != 0;
        autoRun = settingsStore.valueOf("ui_stick_run") != 0;
        camGain = settingsStore.valueOf("ui_cam") / 100f;
        invertY = settingsStore.valueOf("ui_invert") != 0;
        powerButtons = settingsStore.valueOf("ui_power_buttons") != 0;
        layoutButtons(getWidth(), getHeight());
    }

    /**
     * Battery saver caps the frame rate at 30 unless a lower cap is already set. A saved cap of 60
     * becomes 30, 24 stays 24, and 0 counts like a cap above 30.
     */
    private void applyLiveSettings() {
        int cap = settingsStore.valueOf("fps_limit");
        if (settingsStore.valueOf("battery_saver") != 0 &&
            (cap == 0 || cap > 30)) {
            cap = 30;
        }
        nativeSetFpsLimit(cap);
        nativeSetMenuFpsUnlocked(
            settingsStore.valueOf("unlock_menu_fps") != 0
        );
    }

    /**
     * Preference keys use the index in the built-in array, so reordering that array would move
     * saved positions, sizes and labels onto different buttons.
     */
    private void loadLayout() {
        for (int index = 0; index < buttons.length; index++) {
            Button button = buttons[index];
            button.builtInIndex = index;
            button.customX = prefs.getFloat("pos" + index + "x", -1f);
            button.customY = prefs.getFloat("pos" + index + "y", -1f);
            button.size = prefs.getFloat("size" + index, 1f);
            button.hidden = prefs.getBoolean("hide" + index, false);
            String saved = prefs.getString("label" + index, "");
            String clean = ControlKeys.cleanLabel(saved);
            button.labelEdited = !clean.isEmpty();
            button.label = button.labelEdited ? clean : button.defaultLabel;
        }
        stickCustomX = prefs.getFloat("stick_x", -1f);
        stickCustomY = prefs.getFloat("stick_y", -1f);
        stickSize = prefs.getFloat("stick_size", 1f);
        stickHidden = prefs.getBoolean("stick_hidden", false);
        customButtons.clear();
        List<CustomButtonStore.Entry> entries = CustomButtonStore.decode(
            prefs.getString(CustomButtonStore.PREFERENCE, "[]")
        );
        long maxId = 0;
        for (int index = 0; index < entries.size(); index++) {
            CustomButtonStore.Entry entry = entries.get(index);
            // Entries without a stored position get the grid slot of their list index.
            if (entry.x < 0f || entry.y < 0f) defaultCustomGeometry(entry, index);
            customButtons.add(new Button(entry));
            maxId = Math.max(maxId, entry.id);
        }
        // Takes the larger of one past the highest stored id and the saved counter, so ids are not
        // reused after deletions. A non-positive result falls back to one past the highest id.
        nextCustomId = Math.max(maxId + 1, prefs.getLong("custom_next_id", 1));
        if (nextCustomId <= 0) nextCustomId = maxId + 1;
        rebuildAllButtons();
    }

    private void saveCustomButtons() {
        List<CustomButtonStore.Entry> entries = new ArrayList<>();
        for (Button button : customButtons) entries.add(button.toEntry());
        prefs.edit()
            .putString(
                CustomButtonStore.PREFERENCE,
                CustomButtonStore.encode(entries)
            )
            .putLong("custom_next_id", nextCustomId)
            .apply();
    }

    /**
     * Width and height are kept at least 1 so the fractions don't divide by zero before the first
     * layout.
     */
    private void saveLayout() {
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        SharedPreferences.Editor editor = prefs.edit();
        for (int index = 0; index < buttons.length; index++) {
            Button button = buttons[index];
            editor.putFloat("size" + index, button.size)
                  .putBoolean("hide" + index, button.hidden);
            if (button.labelEdited) {
                editor.putString("label" + index, button.label);
            } else {
                editor.remove("label" + index);
            }
            // Only buttons already moved save a position, taken from their live centers;
            // default-anchored buttons keep following their anchors.
            if (!(button.customX < 0f)) {
                editor.putFloat("pos" + index + "x", button.cx / width)
                      .putFloat("pos" + index + "y", button.cy / height);
            }
        }
        editor.putFloat("stick_size", stickSize)
              .putBoolean("stick_hidden", stickHidden);
        // The stick is saved the same way, only when it has a custom home.
        if (stickCustomX >= 0f) {
            editor.putFloat("stick_x", stickHomeX / width)
                  .putFloat("stick_y", stickHomeY / height);
        }
        editor.apply();
        saveCustomButtons();
    }

    /**
     * Built-ins lose every override and their preference keys. Custom buttons are kept but return
     * to their grid slots with default size, visibility and label.
     */
    private void resetLayout() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int index = 0; index < buttons.length; index++) {
            buttons[index].customX = -1f;
            buttons[index].customY = -1f;
            buttons[index].size = 1f;
            buttons[index].hidden = false;
            buttons[index].label = buttons[index].defaultLabel;
            buttons[index].labelEdited = false;
            editor.remove("pos" + index + "x").remove("pos" + index + "y")
                  .remove("size" + index).remove("hide" + index)
                  .remove("label" + index);
        }
        for (int index = 0; index < customButtons.size(); index++) {
            CustomButtonStore.Entry entry =
                customButtons.get(index).toEntry();
            // toEntry serves only as scratch to receive the grid coordinates for this index.
            defaultCustomGeometry(entry, index);
            customButtons.get(index).customX = entry.x;
            customButtons.get(index).customY = entry.y;
            customButtons.get(index).size = 1f;
            customButtons.get(index).hidden = false;
            customButtons.get(index).labelEdited = false;
            // Unedited custom labels fall back to the binding description.
            customButtons.get(index).label =
                customButtons.get(index).bindingText();
        }
        stickCustomX = -1f;
        stickCustomY = -1f;
        stickSize = 1f;
        stickHidden = false;
        // Selection and armed delete are cleared so the editor doesn't act on stale state.
        selected = null;
        selectedStick = false;
        removeArmed = false;
        editor.remove("stick_x").remove("stick_y").remove("stick_size")
              .remove("stick_hidden")
              .apply();
        saveCustomButtons();
        cache.clear();
        layoutButtons(getWidth(), getHeight());
    }

    public TouchControls(Context context) {
        this(context, false);
    }

    /**
     * Order matters: the keyboard must exist before applyUiSettings, because layoutButtons calls
     * keyboard.layout, and loadLayout must run first so allButtons is filled when layout begins.
     */
    public TouchControls(Context context, boolean layoutOnly) {
        super(context);
        this.layoutOnly = layoutOnly;
        density = context.getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        settingsStore = new GameSettings(context);
        settings = settingsStore.gameplaySettings;
        // Arrow rectangles are allocated once per setting and then only resized while drawing.
        for (int index = 0; index < settings.length; index++) {
            leftArrows.add(new RectF());
            rightArrows.add(new RectF());
        }
        // Key changes from buttons, the stick and the keyboard all pass through keyState to SDL's
        // native key entry points.
        keyState = new TouchKeyState((code, down) -> {
            if (down) SDLActivity.onNativeKeyDown(code);
            else SDLActivity.onNativeKeyUp(code);
        });
        keyboard = new TouchKeyboard(density, new TouchKeyboard.Callback() {
            @Override public void key(int code, boolean down) {
                TouchControls.this.key(code, down);
            }
            // Closing the picker abandons any pending binding.
            @Override public void closed() {
                bindingTarget = null;
                bindingNew = false;
                invalidate();
            }
            @Override public void bindingDone(int key1, int key2, int mouse) {
                finishBinding(key1, key2, mouse);
            }
            @Override public void feedback() { buzz(); }
        });
        loadLayout();
        applyUiSettings();
        // A layout-only host never touches the frame cap.
        if (!layoutOnly) applyLiveSettings();
        if (layoutOnly) setBackgroundColor(0xFF080808);
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(0.08f);
        edge.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE);
        // Blurred glow stroke drawn under the sharp edge gives the neon look.
        glow.setMaskFilter(new BlurMaskFilter(6 * density, BlurMaskFilter.Blur.NORMAL));
        setHapticFeedbackEnabled(true);
        inputManager =
            (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // The service may be unavailable; onAttachedToWindow retries the registration when this
        // fails.
        if (inputManager != null) {
            inputManager.registerInputDeviceListener(this, null);
            padConnected = findGamepad(inputManager);
        }
    }

    /**
     * With unit = density * scale, ATTACK (sizeDp 46, dx 78 from right, dy 74 from bottom) at
     * density 2 and scale 1 on a 2400 x 1080 view gets r = 92, cx = 2400 - 156 = 2244 and cy =
     * 1080 - 148 = 932.
     */
    private void layoutButtons(int w, int h) {
        float unit = density * scale;
        for (Button b : allButtons) {
            b.r = b.sizeDp * unit * b.size;
            if (b.customX >= 0f) {
                b.cx = b.customX * w;
                b.cy = b.customY * h;
            } else {
                b.cx = b.fromRight ? (w - b.dx * unit) : (b.dx * unit);
                b.cy = b.fromBottom ? (h - b.dy * unit) : (b.dy * unit);
            }
        }
        // The default stick has a 62 dp radius with home 225 dp from the left and 112 dp up from
        // the bottom, all scaled by the UI scale.
        stickR = 62 * unit * stickSize;
        if (stickCustomX >= 0f) {
            stickHomeX = stickCustomX * w;
            stickHomeY = stickCustomY * h;
        } else {
            stickHomeX = 225 * unit;
            stickHomeY = h - 112 * unit;
        }
        // Snaps the base and knob back to home; callers release any held stick first.
        stickX = knobX = stickHomeX;
        stickY = knobY = stickHomeY;
        // Mode pill top-left, settings gear top-right.
        modeRect.set(14 * density, 14 * density, 110 * density, 52 * density);
        gearRect.set(w - 58 * density, 12 * density, w - 14 * density, 56 * density);
        // the panel is never wider than 92% of the screen or 860dp, nor
        // taller than 94% of it or 500dp
        float panelW = Math.min(0.92f * w, 860f * density);
        float panelH = Math.min(0.94f * h, 500f * density);
        // The left and top edges that centre the panel.
        float panelLeft = (w - panelW) / 2f;
        float panelTop = (h - panelH) / 2f;
        panel.set(panelLeft, panelTop,
                  panelLeft + panelW, panelTop + panelH);
        // The keyboard is laid out here too, so it tracks size changes.
        keyboard.layout(w, h);
    }

    private void key(int code, boolean down) {
        keyState.set(code, down);
    }

    /**
     * Updates the held-button mask first. Game mode sends a relative event with zero motion; menu
     * mode sends an absolute event at (x, y) and records it as the cursor position.
     */
    private void mouseButton(int button, boolean down, float x, float y) {
        mouseState = down ? (mouseState | button) : (mouseState & ~button);
        int action = down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        if (gameMode) {
            // relative-mouse convention: coords 0,0 = "no movement", flag set
            SDLActivity.onNativeMouse(mouseState, action, 0, 0, true);
        } else {
            lastMouseX = x; lastMouseY = y;
            SDLActivity.onNativeMouse(mouseState, action, x, y, false);
        }
    }

    private float lastMouseX, lastMouseY;
    private float moveRestX, moveRestY;
    // Moves the menu cursor to an absolute position.
    private void mouseMoveTo(float x, float y) {
        lastMouseX = x; lastMouseY = y;
        SDLActivity.onNativeMouse(mouseState, MotionEvent.ACTION_MOVE, x, y, false);
    }

    // Sub-pixel leftovers carried across ticks: 0.6 px of motion must become a
    // px on a later tick instead of being dropped.
    private void mouseMoveBy(float dx, float dy) {
        dx += moveRestX; dy += moveRestY;
        int ix = (int) dx, iy = (int) dy;
        moveRestX = dx - ix; moveRestY = dy - iy;
        if (ix != 0 || iy != 0) {
            SDLActivity.onNativeMouse(mouseState, MotionEvent.ACTION_MOVE, ix, iy, true);  // relative
        }
    }

    /**
     * Haptics run only when the vibrate setting is on.
     */
    private void buzz() {
        if (vibrate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * The two action buttons release every held input and return without recording the pointer, so
     * they never look pressed and their lift matches no held item.
     */
    private void press(Button b, int pointer) {
        if (b.numberToggle) {
            releaseAll();
            numberPad = !numberPad;
            buzz();
            return;
        }
        if (b.keyboard) {
            releaseAll();
            buzz();
            keyboard.show();
            keyboard.layout(getWidth(), getHeight());
            return;
        }
        b.pointer = pointer;
        pointerButton.put(pointer, b);
        buzz();
        // On custom buttons a mouse binding takes precedence, and their keys are sent directly
        // even when one of them is Shift.
        if (b.custom) {
            if (b.mouseButton != 0) {
                mouseButton(b.mouseButton, true, lastMouseX, lastMouseY);
            } else {
                key(b.keycode, true);
                // The second key goes down after the first; release lifts them in reverse order.
                if (b.secondKeycode != 0) key(b.secondKeycode, true);
            }
        } else if (b.mouseButton != 0) {
            mouseButton(b.mouseButton, true, lastMouseX, lastMouseY);
        } else if (b.keycode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            setRun(stickRun, true);   // SPRINT shares Shift with the stick's auto-run
        } else {
            key(b.keycode, true);
        }
    }

    /**
     * Reverses press: the pointer mapping is removed and the button's inputs are lifted by the
     * same rules press used.
     */
    private void release(Button b) {
        pointerButton.remove(b.pointer);
        b.pointer = -1;
        if (b.custom) {
            if (b.mouseButton != 0) {
                mouseButton(b.mouseButton, false, lastMouseX, lastMouseY);
            } else {
                if (b.secondKeycode != 0) key(b.secondKeycode, false);
                key(b.keycode, false);
            }
        } else if (b.mouseButton != 0) {
            mouseButton(b.mouseButton, false, lastMouseX, lastMouseY);
        } else if (b.keycode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            setRun(stickRun, false);
        } else {
            key(b.keycode, false);
        }
    }

    // SHIFT is one emulator key fed by two sources (stick-run, SPRINT button).
    // The OR of them decides it -- so pulling the stick down while holding SPRINT
    // keeps you running, and neither can fight the other into jitter.
    private void setRun(boolean fromStick, boolean fromButton) {
        stickRun = fromStick;
        runButtonHeld = fromButton;
        boolean sprint = fromStick || fromButton;
        if (sprint != shiftDown) {
            shiftDown = sprint;
            key(KeyEvent.KEYCODE_SHIFT_LEFT, sprint);
        }
    }

    /**
     * The offset from the base is clamped to stickR. Each axis turns on its key past 30% of the
     * radius, so diagonals press two keys. With stickR = 124 px the threshold is 37.2, and an
     * offset of (50, -20) presses only D.
     */
    private void updateStick(float tx, float ty) {
        float dx = tx - stickX, dy = ty - stickY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > stickR) {
            dx *= stickR / dist;
            dy *= stickR / dist;
        }
        knobX = stickX + dx;
        knobY = stickY + dy;
        float t = stickR * 0.3f;                       // dead zone: 30% of the radius per axis
        boolean[] want = {dy < -t, dx < -t, dy > t, dx > t};
        for (int i = 0; i < 4; i++) {
            if (want[i] != dirDown[i]) {
                dirDown[i] = want[i];
                key(DIR_KEYS[i], want[i]);
            }
        }
        // Auto-sprint near the rim, with hysteresis -- OR-ed with the
        // dedicated SPRINT; setRun releases SHIFT only when BOTH are off.
        boolean run = autoRun && stickPointer >= 0
            && dist > stickR * (stickRun ? 0.85f : 0.95f);
        if (run != stickRun) setRun(run, runButtonHeld);
    }

    /**
     * The pointer is cleared before updateStick, and the center is passed, so every direction and
     * the stick's auto-run are released before the base returns home.
     */
    private void releaseStick() {
        stickPointer = -1;
        updateStick(stickX, stickY);                   // release all directions
        knobX = stickX = stickHomeX;
        knobY = stickY = stickHomeY;
    }

    /**
     * Lifts everything held: keyboard keys, pressed buttons, the stick and Shift. In menu mode it
     * also lifts the left button held by the cursor finger, then calls keyState.releaseAll for any
     * key still down.
     */
    private void releaseAll() {
        keyboard.releaseAll();
        for (Button b : allButtons) {
            if (b.pointer >= 0) release(b);
        }
        if (stickPointer >= 0) releaseStick();
        setRun(false, false);                          // release Shift
        if (lookPointer >= 0 && !gameMode) mouseButton(MOUSE_LEFT, false, lookX, lookY);
        lookPointer = -1;
        // Release any keys that are still held.
        keyState.releaseAll();
    }

    /**
     * The editor shows every button, including hidden ones. In play, "1 ATK" shows with either the
     * number pad or power buttons, "DSG MENU" (quick-power, not a number key) only with power
     * buttons, and game-only buttons only in game mode.
     */
    private boolean visible(Button b) {
        if (editing) return true;
        if (b.hidden) return false;
        // number keys show with the 1-4 pad or power buttons; other hotbar
        // keys only with power buttons.
        if (b.numberKey && !numberPad && !powerButtons) return false;
        if (b.quickPower && !b.numberKey && !powerButtons) return false;
        if (controlsHidden()) return false;
        return gameMode || !b.gameOnly;
    }

    /**
     * Drops any held input and pending binding, closes the panel and enters the editor.
     */
    private void startEditing() {
        keyboard.hide();
        releaseAll();
        bindingTarget = null;
        bindingNew = false;
        removeArmed = false;
        clearSnap();
        panelOpen = false;
        editing = true;
    }

    void openLayoutEditor() {
        startEditing();
        invalidate();
    }

    /**
     * Returns true only when it consumed back by closing the keyboard. Otherwise an open editor is
     * saved, but stays in edit mode, and false lets the caller handle back.
     */
    boolean handleBack() {
        if (keyboard.isVisible()) {
            keyboard.hide();
            bindingTarget = null;
            bindingNew = false;
            invalidate();
            return true;
        }
        if (editing) saveLayout();
        return false;
    }

    /**
     * In a layout-only host the hosting Activity is finished; otherwise play resumes with the
     * saved layout.
     */
    private void finishEditing() {
        saveLayout();
        removeArmed = false;
        buzz();
        if (layoutOnly) {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        } else {
            editing = false;
        }
    }

    /**
     * A null button means "create new". The picker opens with the current binding, or all zeros
     * for a new button.
     */
    private void startBinding(Button button) {
        releaseAll();
        bindingTarget = button;
        bindingNew = button == null;
        removeArmed = false;
        keyboard.showPicker(
            button == null ? 0 : button.keycode,
            button == null ? 0 : button.secondKeycode,
            button == null ? 0 : button.mouseButton
        );
        keyboard.layout(getWidth(), getHeight());
    }

    /**
     * Custom buttons default to their binding description, built-ins to their fixed names.
     */
    private String defaultButtonText(Button button) {
        return button.custom ? button.bindingText() : button.defaultLabel;
    }

    /**
     * SAVE with text that cleans to empty reverts to the default text, DEFAULT always reverts, and
     * CANCEL changes nothing. Both changing paths rebuild the cache, persist and redraw.
     */
    private void editButtonText(Button button) {
        if (button == null) return;
        releaseAll();
        removeArmed = false;
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        input.setText(button.label);
        input.setSelection(input.getText().length());
        input.setHint("Button text");
        new AlertDialog.Builder(getContext())
            .setTitle("BUTTON TEXT")
            .setView(input)
            .setPositiveButton("SAVE", (dialog, which) -> {
                String value = ControlKeys.cleanLabel(input.getText().toString());
                button.labelEdited = !value.isEmpty();
                button.label = button.labelEdited ? value : defaultButtonText(button);
                cache.clear();
                saveLayout();
                layoutButtons(getWidth(), getHeight());
                invalidate();
            })
            .setNeutralButton("DEFAULT", (dialog, which) -> {
                button.labelEdited = false;
                button.label = defaultButtonText(button);
                cache.clear();
                saveLayout();
                layoutButtons(getWidth(), getHeight());
                invalidate();
            })
            .setNegativeButton("CANCEL", null)
            .show();
    }

    /**
     * An invalid binding, or a full list when creating, returns with nothing changed. A new button
     * gets the next id and the grid slot at the end of the list; a rebind changes only a custom
     * target, and its label follows the binding unless the user edited it.
     */
    private void finishBinding(int key1, int key2, int mouse) {
        if (!CustomButtonStore.validBinding(key1, key2, mouse)) return;
        if (bindingNew) {
            if (customButtons.size() >= CustomButtonStore.MAX_BUTTONS) return;
            CustomButtonStore.Entry entry = new CustomButtonStore.Entry(
                nextCustomId++, key1, key2
            );
            entry.mouseButton = mouse;
            defaultCustomGeometry(entry, customButtons.size());
            Button created = new Button(entry);
            customButtons.add(created);
            rebuildAllButtons();
            selected = created;
            selectedStick = false;
        } else if (bindingTarget != null && bindingTarget.custom) {
            bindingTarget.keycode = key1;
            bindingTarget.secondKeycode = key2;
            bindingTarget.mouseButton = mouse;
            if (!bindingTarget.labelEdited) {
                bindingTarget.label = ControlKeys.bindingLabel(key1, key2, mouse);
            }
            selected = bindingTarget;
            selectedStick = false;
        }
        bindingTarget = null;
        bindingNew = false;
        cache.clear();
        saveCustomButtons();
        layoutButtons(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Clears the guides and the target identity, so the next snap buzzes again.
     */
    private void clearSnap() {
        snapXActive = snapYActive = false;
        snapTargetKey = Long.MIN_VALUE;
    }

    /**
     * Built-ins map to 1..N and customs to 1,000,000 plus their id, with -1 for the stick and
     * null. Keys are compared only to detect a change of target.
     */
    private long buttonSnapKey(Button button) {
        if (button == null) return -1L;
        if (button.custom) return 1_000_000L + button.customId;
        return button.builtInIndex + 1L;
    }

    /**
     * Each axis snaps independently to the closest center within 8 dp. The threshold shrinks to
     * the best distance found so far, and on a tie the later button wins.
     */
    private void snapDrag(float rawX, float rawY) {
        final float threshold = 8f * density;
        float thresholdX = threshold;
        float thresholdY = threshold;
        snapXActive = snapYActive = false;
        snappedX = rawX;
        snappedY = rawY;
        float dragRadius = dragButton != null ? dragButton.r : stickR;
        long targetX = Long.MIN_VALUE;
        long targetY = Long.MIN_VALUE;
        for (Button other : allButtons) {
            if (other == dragButton) continue;
            long key = buttonSnapKey(other);
            float distance = Math.abs(rawX - other.cx);
            if (distance <= thresholdX) {
                thresholdX = distance;
                snappedX = other.cx;
                snapGuideX = other.cx;
                snapXActive = true;
                targetX = key;
            }
            distance = Math.abs(rawY - other.cy);
            if (distance <= thresholdY) {
                thresholdY = distance;
                snappedY = other.cy;
                snapGuideY = other.cy;
                snapYActive = true;
                targetY = key;
            }

            // Hexagons packed side by side on the dragged button's side.
            if (!dragStick && dragRadius > 0f && other.r > 0f) {
                float equalSpacing = (float) ((other.r + dragRadius)
                    * (Math.sqrt(3.0) * 0.5));
                distance = Math.abs(Math.abs(rawX - other.cx) - equalSpacing);
                if (distance <= thresholdX
                    && Math.abs(rawY - other.cy) <= (other.r + dragRadius) * 0.9f) {
                    float side = rawX >= other.cx ? 1f : -1f;
                    thresholdX = distance;
                    snappedX = other.cx + equalSpacing * side;
                    snapGuideX = other.cx
                        + side * other.r * (float) (Math.sqrt(3.0) * 0.5);
                    snapXActive = true;
                    targetX = key;
                }
            }
        }

        // Buttons may also align with the stick home, using the thresholds left after the button
        // pass; the stick does not snap to its own home.
        if (dragButton != null || dragStick) {
            float homeX = stickHomeX;
            float homeY = stickHomeY;
            if (!dragStick) {
                if (Math.abs(rawX - homeX) <= thresholdX) {
                    snappedX = homeX;
                    snapGuideX = homeX;
                    snapXActive = true;
                    targetX = -1L;
                }
                if (Math.abs(rawY - homeY) <= thresholdY) {
                    snappedY = homeY;
                    snapGuideY = homeY;
                    snapYActive = true;
                    targetY = -1L;
                }
            }
        }
        // X only, Y only, or a mixed value from both. A buzz comes only when the target changes to
        // a real one, not when snapping ends.
        long combined = targetX == Long.MIN_VALUE ? targetY
            : (targetY == Long.MIN_VALUE ? targetX
                : (targetX * 131L + targetY));
        if (combined != snapTargetKey) {
            if (combined != Long.MIN_VALUE) buzz();
            snapTargetKey = combined;
        }
        // The snapped point is clamped again, because a snap target near an edge could push the
        // item partly off screen.
        snappedX = clampCenter(snappedX, dragRadius, getWidth());
        snappedY = clampCenter(snappedY, dragRadius, getHeight());
    }

    /**
     * Keeps a circle of this radius inside [0, extent]. With extent 1000 and radius 50, 20 becomes
     * 50 and 990 becomes 950; if the circle can't fit it is centered, and before layout (extent 0)
     * the value passes through.
     */
    private static float clampCenter(float value, float radius, float extent) {
        if (extent <= 0f) return value;
        if (extent <= radius * 2f) return extent / 2f;
        return Math.max(radius, Math.min(extent - radius, value));
    }

    /**
     * Touch-down checks go in priority order: toolbar, then selection actions, then swallowing bar
     * taps, then hit-testing buttons and the stick for a drag.
     */
    private void editTouch(MotionEvent event, int action, int pointer, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger does nothing while a drag is active.
                if (dragPointer >= 0) break;
                if (doneRect.contains(x, y)) { finishEditing(); break; }
                if (resetRect.contains(x, y)) { resetLayout(); buzz(); break; }
                if (addRect.contains(x, y)) {
                    if (customButtons.size() < CustomButtonStore.MAX_BUTTONS) startBinding(null);
                    buzz(); break;
                }
                // Tapping STICK selects the stick and un-hides it, which also brings back a stick
                // that was hidden.
                if (stickRect.contains(x, y)) {
                    selected = null;
                    selectedStick = true;
                    stickHidden = false;
                    removeArmed = false;
                    saveLayout();
                    buzz(); break;
                }
                if (selected != null && textRect.contains(x, y)) {
                    editButtonText(selected); buzz(); break;
                }
                if (selected != null && selected.custom
                    && bindRect.contains(x, y)) {
                    startBinding(selected); buzz(); break;
                }
                if ((selected != null || selectedStick)
                    && hideRect.contains(x, y)) {
                    if (selected != null) selected.hidden = !selected.hidden;
                    else stickHidden = !stickHidden;
                    removeArmed = false;
                    saveLayout();
                    buzz(); break;
                }
                if (selected != null && selected.custom
                    && removeRect.contains(x, y)) {
                    // The first tap arms delete and the pill turns to CONFIRM; the second tap
                    // removes the button and persists.
                    if (removeArmed) {
                        customButtons.remove(selected);
                        rebuildAllButtons();
                        selected = null;
                        removeArmed = false;
                        saveCustomButtons();
                        layoutButtons(getWidth(), getHeight());
                    } else {
                        removeArmed = true;
                    }
                    buzz(); break;
                }
                if ((selected != null || selectedStick)
                    && (smallerRect.contains(x, y) || biggerRect.contains(x, y))) {
                    removeArmed = false;
                    // Steps by 10%, limited to 60%..200%; 1.95 plus 0.1 gives 2.0.
                    float delta = biggerRect.contains(x, y) ? 0.1f : -0.1f;
                    if (selected != null) {
                        selected.size = Math.max(0.6f,
                            Math.min(2f, selected.size + delta));
                    } else {
                        stickSize = Math.max(0.6f,
                            Math.min(2f, stickSize + delta));
                    }
                    // The default stick home is computed from dp, so it would move with its own
                    // size; the saved center is restored so only the radius changes.
                    float keepX = stickHomeX, keepY = stickHomeY;
                    layoutButtons(getWidth(), getHeight());
                    if (stickCustomX < 0f) {
                        // Default stick follows button scaling, but its center
                        // stays put while resizing.
                        knobX = stickX = stickHomeX = keepX;
                        knobY = stickY = stickHomeY = keepY;
                    }
                    buzz(); break;
                }
                // Taps on empty parts of the bars are swallowed, so nothing under them is grabbed.
                if (editorBar.contains(x, y) || selectionBar.contains(x, y)) {
                    removeArmed = false;
                    break;
                }

                Button hit = null;
                for (Button b : allButtons) {
                    if (visible(b) && b.hit(x, y)) { hit = b; break; }
                }
                if (hit != null) {
                    dragButton = hit;
                    dragDx = hit.cx - x;
                    dragDy = hit.cy - y;
                } else {
                    // With no button hit, a touch inside the stick's home circle starts a stick
                    // drag.
                    float sx = x - stickHomeX, sy = y - stickHomeY;
                    if (sx * sx + sy * sy <= stickR * stickR) {
                        dragStick = true;
                        dragDx = stickHomeX - x;
                        dragDy = stickHomeY - y;
                    }
                }
                if (hit != null || dragStick) {
                    dragPointer = pointer;
                    selected = hit;
                    selectedStick = dragStick;
                    removeArmed = false;
                    clearSnap();
                    buzz();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the drag finger moves items; if it is gone from this event the guides are
                // cleared.
                int index = event.findPointerIndex(dragPointer);
                if (index < 0) {
                    clearSnap();
                    break;
                }
                float maxX = getWidth(), maxY = getHeight();
                float radius = dragButton != null ? dragButton.r : stickR;
                // The raw position is clamped, then snapped, and snapDrag clamps the result again.
                snapDrag(
                    clampCenter(
                        event.getX(index) + dragDx, radius, maxX
                    ),
                    clampCenter(
                        event.getY(index) + dragDy, radius, maxY
                    )
                );
                float newX = snappedX;
                float newY = snappedY;
                if (dragButton != null) {
                    dragButton.cx = newX;
                    dragButton.cy = newY;
                    // Storing a fraction makes the item count as custom-positioned, so saveLayout
                    // persists it on DONE or back.
                    dragButton.customX = newX / maxX;
                    dragButton.customY = newY / maxY;
                } else if (dragStick) {
                    knobX = stickX = stickHomeX = newX;
                    knobY = stickY = stickHomeY = newY;
                    stickCustomX = newX / maxX;
                    stickCustomY = newY / maxY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the drag finger or a cancel ends the drag; other lifting fingers are
                // ignored.
                if (action == MotionEvent.ACTION_CANCEL || pointer == dragPointer) {
                    dragPointer = -1;
                    dragButton = null;
                    dragStick = false;
                    clearSnap();
                }
                break;
        }
    }

    /**
     * The keyboard, the panel and the editor each consume every event while active; only live play
     * reaches the switch below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int idx = event.getActionIndex();
        int pointer = event.getPointerId(idx);
        float x = event.getX(idx), y = event.getY(idx);

        if (keyboard.isVisible()) {
            keyboard.onTouch(event, action, pointer, x, y);
            invalidate();
            return true;
        }

        // Settings modal is modal: nothing beneath it reacts.
        if (panelOpen) {
            // Panel taps act only on the last finger lifting; moves and extra fingers are
            // swallowed.
            if (action == MotionEvent.ACTION_UP) panelTap(x, y);
            invalidate();
            return true;
        }

        if (editing) {
            editTouch(event, action, pointer, x, y);
            invalidate();
            return true;
        }

        // Moves redraw only when a wheel or the stick changed, since cursor and look motion don't
        // alter the overlay.
        boolean invalidate = action != MotionEvent.ACTION_MOVE;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The gear and pill record the pointer and act on lift only if it is still inside,
                // so sliding off cancels them.
                if (gearRect.contains(x, y)) { gearPointer = pointer; break; }
                if (!controlsHidden() && modeRect.contains(x, y)) { modePointer = pointer; break; }

                Button hit = null;
                for (Button b : allButtons) {
                    // Buttons already held are skipped, so a second finger on the same spot passes
                    // on to the stick or look handling.
                    if (visible(b) && b.pointer < 0 && b.hit(x, y)) { hit = b; break; }
                }
                if (hit != null) {
                    hit.fx = x;
                    hit.fy = y;
                    press(hit, pointer);
                } else if (gameMode && !controlsHidden() && !stickHidden && stickPointer < 0
                        && x < getWidth() * 0.4f && y > getHeight() * 0.35f) {
                    stickPointer = pointer;
                    stickX = x;
                    stickY = y;
                    updateStick(x, y);
                } else if (lookPointer < 0) {
                    lookPointer = pointer;
                    lookX = x;
                    lookY = y;
                    // In menu mode a free finger acts like a held left click that drags the
                    // cursor.
                    if (!gameMode) { mouseMoveTo(x, y); mouseButton(MOUSE_LEFT, true, x, y); }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Track every pointer on each move event.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int p = event.getPointerId(i);
                    float px = event.getX(i), py = event.getY(i);
                    Button slide = pointerButton.get(p);
                    if (slide != null && slide.wheel) {
                        // turn wheel: finger delta rotates the camera
                        float k = camGain * 2.5f;
                        mouseMoveBy((px - slide.fx) * k, (py - slide.fy) * k);
                        slide.fx = px;
                        slide.fy = py;
                        invalidate = true;
                    } else if (p == stickPointer) {
                        updateStick(px, py);
                        invalidate = true;
                    } else if (p == lookPointer) {
                        float sens = camGain * 1.5f;
                        if (gameMode) {
                            // Look uses 1.5 times camGain; invertY flips only the vertical axis.
                            mouseMoveBy((px - lookX) * sens, (py - lookY) * sens * (invertY ? -1 : 1));
                        } else {
                            mouseMoveTo(px, py);
                        }
                        lookX = px;
                        lookY = py;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifts are matched by pointer id in the same order the downs were claimed.
                if (pointer == gearPointer) {
                    gearPointer = -1;
                    if (gearRect.contains(x, y)) { releaseAll(); panelOpen = true; buzz(); }
                } else if (pointer == modePointer) {
                    modePointer = -1;
                    if (modeRect.contains(x, y)) { releaseAll(); gameMode = !gameMode; buzz(); }
                } else if (pointerButton.containsKey(pointer)) {
                    release(pointerButton.get(pointer));
                } else if (pointer == stickPointer) {
                    releaseStick();
                } else if (pointer == lookPointer) {
                    lookPointer = -1;
                    if (!gameMode) mouseButton(MOUSE_LEFT, false, x, y);
                }
                break;

            // A cancelled gesture drops everything held, so no key or mouse button stays stuck.
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                gearPointer = modePointer = -1;
                break;
        }
        if (invalidate) invalidate();
        return true;
    }

    /**
     * A tap on CLOSE or outside the panel dismisses it, and LAYOUT opens the editor. An arrow
     * steps its setting by one and re-applies both UI and live settings, so changes take effect at
     * once.
     */
    private void panelTap(float x, float y) {
        if (closeRect.contains(x, y) || !panel.contains(x, y)) {
            panelOpen = false;
            return;
        }
        if (layoutRect.contains(x, y)) {
            startEditing();
            return;
        }
        for (int index = 0; index < settings.length; index++) {
            int direction = 0;
            if (leftArrows.get(index).contains(x, y)) direction = -1;
            else if (rightArrows.get(index).contains(x, y)) direction = 1;
            if (direction == 0) continue;
            GameSettings.Setting setting = settings[index];
            settingsStore.setIndex(setting, setting.index + direction);
            buzz();
            applyUiSettings();
            applyLiveSettings();
            break;
        }
    }

    /**
     * Scales the color's own alpha by fraction and master opacity: 0xA0 (160) at opacity 0.5 gives
     * 80. Inside cached() opacity is 1, so bitmaps carry only the fraction.
     */
    private int alpha(int color, float fraction) {
        return Color.argb(Math.round(Color.alpha(color) * fraction * opacity),
                          Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Starting at 30 degrees and stepping 60 puts vertices at 90 and 270 degrees, giving pointy
     * top and bottom. The shared path is overwritten, so callers draw it before the next call.
     */
    private void hexagon(float cx, float cy, float r) {
        path.reset();
        for (int i = 0; i < 6; i++) {
            double a = Math.PI / 3 * i + Math.PI / 6;     // pointy top/bottom
            float px = cx + (float) Math.cos(a) * r;
            float py = cy + (float) Math.sin(a) * r;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
    }

    // Corner brackets instead of a full rectangle outline.
    private void brackets(Canvas canvas, RectF rect, float len, Paint paint) {
        canvas.drawLine(rect.left, rect.top, rect.left + len, rect.top, paint);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + len, paint);
        canvas.drawLine(rect.right, rect.top, rect.right - len, rect.top, paint);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + len, paint);
        canvas.drawLine(rect.left, rect.bottom, rect.left + len, rect.bottom, paint);
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - len, paint);
        canvas.drawLine(rect.right, rect.bottom, rect.right - len, rect.bottom, paint);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - len, paint);
    }

    /**
     * Wheel feedback is drawn live, under the cached body, because it depends on the finger
     * position.
     */
    private void drawButton(Canvas canvas, Button b) {
        boolean pressed = b.pointer >= 0;

        if (pressed && b.wheel) {
            // drag line from the wheel center to the finger, plus a ring at
            // the finger, so the wheel reads as a turn handle
            edge.setStrokeWidth(3 * density);
            edge.setColor(0xCCFFFFFF);
            canvas.drawLine(b.cx, b.cy, b.fx, b.fy, edge);
            canvas.drawCircle(b.fx, b.fy, 10 * density, edge);
        }

        // One cache entry per distinct visual state: layout edit, hidden
        // marker, press state, and live direct-button size.
        String key = b.label + ":" + b.bindingText() + (editing ? ":E" : ":N")
            + (pressed ? ":1:" : ":0:") + (b.hidden ? ":H:" : ":V:")
            + b.r;
        // The bitmap radius adds 12 dp so the 6 dp blur of the glow stroke isn't clipped.
        Bitmap composed = cached(key, b.r + 12f * density,
            (target, cx, cy) -> paintButton(target, b, cx, cy, pressed));
        float live = opacity;
        // Unselected buttons are dimmed in the editor by lowering opacity for this one blit.
        if (editing && b != selected) opacity *= 0.52f;
        blitCentered(canvas, composed, b.cx, b.cy);
        opacity = live;
    }

    private void paintButton(Canvas cv, Button b, float cx, float cy, boolean pressed) {
        hexagon(cx, cy, b.r);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(pressed ? 0xD0B0180F : 0xA00B0B0B, 1));
        cv.drawPath(path, fill);
        // blurred neon bloom, then a SHARP core line over it
        glow.setStrokeWidth(4 * density);
        glow.setColor(alpha(RED, pressed ? 1f : 0.55f));
        cv.drawPath(path, glow);
        edge.setStrokeWidth(1.8f * density);
        edge.setColor(alpha(pressed ? 0xFFFFD0C8 : RED, 1));
        cv.drawPath(path, edge);
        hexagon(cx, cy, b.r * 0.78f);
        edge.setStrokeWidth(0.8f * density);
        edge.setColor(alpha(RED_DIM, 0.9f));
        cv.drawPath(path, edge);
        // shrink the label until it fits inside the hexagon
        float textSize = Math.min(14 * density, b.r * 0.42f);
        text.setTextSize(textSize);
        while (textSize > 7 * density && text.measureText(b.label) > b.r * 1.45f) {
            textSize -= density;
            text.setTextSize(textSize);
        }
        text.setColor(alpha(pressed ? 0xFFFFFFFF : 0xFFFFD6D0, 1));
        // In the editor the label moves up to make room for the binding line; a hidden button in
        // play moves it up for the HIDDEN tag.
        float textY = editing
            ? cy - b.r * 0.20f
            : cy + textSize * (b.hidden ? 0.05f : 0.36f);
        cv.drawText(b.label, cx, textY, text);
        if (editing) {
            String binding = b.bindingText();
            float bindingSize = Math.min(9 * density, b.r * 0.25f);
            text.setTextSize(bindingSize);
            while (bindingSize > 6 * density
                    && text.measureText(binding) > b.r * 1.45f) {
                bindingSize -= density;
                text.setTextSize(bindingSize);
            }
            text.setColor(alpha(0xFFFFA69D, 1));
            cv.drawText(
                binding,
                cx,
                cy + b.r * (b.hidden ? 0.30f : 0.52f),
                text
            );
        }
        if (b.hidden) {
            text.setTextSize(Math.max(7 * density, textSize * 0.65f));
            text.setColor(alpha(0xFFFF8D82, 1));
            cv.drawText("HIDDEN", cx, editing ? cy + b.r * 0.78f
                                              : cy + textSize * 1.15f, text);
        }
    }

    /**
     * The base and knob are cached apart, so moving the knob only blits two bitmaps; both keys
     * include stickR so a resize rebuilds them.
     */
    private void drawStick(Canvas canvas) {
        blitCentered(canvas,
                     cached("stick:" + stickR, stickR + 12f * density,
                            this::paintStickBase),
                     stickX, stickY);
        boolean active = stickPointer >= 0;
        blitCentered(canvas,
                     cached("knob:" + active + stickR,
                            stickR * 0.5f + 4f * density,
                            (target, cx, cy) -> paintKnob(target, cx, cy, active)),
                     knobX, knobY);
    }

    private void paintKnob(Canvas cv, float cx, float cy, boolean active) {
        hexagon(cx, cy, stickR * 0.42f);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(active ? 0xE0C01A10 : 0xA0300806, 1));
        cv.drawPath(path, fill);
        edge.setStrokeWidth(1.6f * density);
        edge.setColor(alpha(0xFFFF6A5E, 1));
        cv.drawPath(path, edge);
    }

    /**
     * Twelve ticks 30 degrees apart; every third one (at 0, 90, 180 and 270 degrees) starts at
     * 0.80 r instead of 0.88 r, so it is longer.
     */
    private void paintStickBase(Canvas cv, float cx, float cy) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(0x700B0B0B, 1));
        cv.drawCircle(cx, cy, stickR, fill);         // trough
        glow.setStrokeWidth(4 * density);
        glow.setColor(alpha(RED, 0.5f));
        cv.drawCircle(cx, cy, stickR, glow);
        edge.setStrokeWidth(1.6f * density);
        edge.setColor(alpha(RED, 0.9f));
        cv.drawCircle(cx, cy, stickR, edge);
        for (int i = 0; i < 12; i++) {               // tick ring
            double a = i * Math.PI / 6;
            float r0 = stickR * (i % 3 == 0 ? 0.80f : 0.88f);
            cv.drawLine(cx + (float) Math.cos(a) * r0, cy + (float) Math.sin(a) * r0,
                        cx + (float) Math.cos(a) * stickR, cy + (float) Math.sin(a) * stickR, edge);
        }
    }

    /**
     * The label shrinks in 1 dp steps from 14 dp until it fits with 6 dp of padding each side, or
     * reaches 8 dp.
     */
    private void drawPill(Canvas canvas, RectF rect, String label, boolean active) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(active ? 0xC08A120C : 0xA00B0B0B, 1));
        canvas.drawRect(rect, fill);
        edge.setStrokeWidth(1.5f * density);
        edge.setColor(alpha(RED, 1));
        brackets(canvas, rect, 9 * density, edge);
        float textSize = 14 * density;
        text.setTextSize(textSize);
        while (textSize > 8 * density && text.measureText(label) > rect.width() - 12 * density) {
            textSize -= density;
            text.setTextSize(textSize);
        }
        text.setColor(alpha(0xFFFFE0DC, 1));
        canvas.drawText(label, rect.centerX(), rect.centerY() + textSize * 0.36f, text);
    }

    private void drawGear(Canvas canvas) {
        float cx = gearRect.centerX(), cy = gearRect.centerY();
        float r = gearRect.width() * 0.32f;
        edge.setStrokeWidth(2.2f * density);
        edge.setColor(alpha(RED, 1));
        for (int i = 0; i < 8; i++) {                // eight teeth
            double a = i * Math.PI / 4;
            canvas.drawLine(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                    cx + (float) Math.cos(a) * r * 1.35f, cy + (float) Math.sin(a) * r * 1.35f, edge);
        }
        canvas.drawCircle(cx, cy, r, edge);
        canvas.drawCircle(cx, cy, r * 0.40f, edge);
    }

    /**
     * Text turns green at 50 FPS and up, amber from 28, red below. Center alignment is restored
     * afterwards because other drawing assumes it.
     */
    private void drawPerf(Canvas canvas) {
        float fps, ms, tail;
        int memMb;
        try {
            fps = nativeFps();
            ms = nativeFrameMs();
            tail = nativeFrameP99Ms();
            memMb = nativeMemoryMiB();
        } catch (UnsatisfiedLinkError ignored) {
            return;
        }
        String perf = String.format(
                "%.0f FPS  AVG %.1f  P99 %.1f MS  %d MB",
                fps, ms, tail, memMb);
        text.setTextSize(13 * density);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(fps >= 50 ? 0xFF7DFF7A : fps >= 28 ? 0xFFFFD060 : 0xFFFF5A4A);
        canvas.drawText(perf, 16 * density, 74 * density, text);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Arrow and button rectangles are set here, so panelTap sees the geometry of the frame last
     * drawn.
     */
    private void drawPanel(Canvas canvas) {
        canvas.drawColor(0x99000000);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF00B0B0B);
        canvas.drawRect(panel, fill);
        edge.setStrokeWidth(3 * density);
        edge.setColor(0x60E0261E);
        canvas.drawRect(panel, edge);
        edge.setStrokeWidth(2 * density);
        edge.setColor(RED);
        brackets(canvas, panel, 22 * density, edge);

        float pad = 22 * density;
        text.setTextSize(20 * density);
        text.setColor(RED);
        canvas.drawText("SETTINGS", panel.centerX(), panel.top + 36 * density, text);
        // settings laid out in two columns
        int rows = (settings.length + 1) / 2;
        float rowH = (panel.height() - 128 * density) / rows;
        float colW = (panel.width() - pad * 3f) / 2f;
        float rowTop = panel.top + 54 * density;
        text.setTextSize(Math.min(15 * density, rowH * 0.42f));
        for (int index = 0; index < settings.length; index++) {
            GameSettings.Setting setting = settings[index];
            int column = index / rows;
            float left = panel.left + pad + column * (colW + pad);
            float right = left + colW;
            float center = rowTop + (index % rows) * rowH + rowH / 2;
            text.setTextAlign(Paint.Align.LEFT);
            text.setColor(0xFFE8D6D4);
            canvas.drawText(setting.label, left, center + 5 * density, text);

            float valueCenter = right - 62 * density;
            RectF leftArrow = leftArrows.get(index);
            RectF rightArrow = rightArrows.get(index);
            // Each arrow spans the full row height and is 32 dp wide, on either side of the value
            // text centered at valueCenter.
            leftArrow.set(valueCenter - 64 * density, center - rowH / 2f,
                valueCenter - 32 * density, center + rowH / 2f);
            rightArrow.set(valueCenter + 32 * density, center - rowH / 2f,
                valueCenter + 64 * density, center + rowH / 2f);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(RED);
            canvas.drawText("‹", leftArrow.centerX(), center + 6 * density, text);
            canvas.drawText("›", rightArrow.centerX(), center + 6 * density, text);
            text.setColor(0xFFFFFFFF);
            canvas.drawText(setting.names[setting.index], valueCenter,
                center + 5 * density, text);

            edge.setStrokeWidth(0.6f * density);
            edge.setColor(0x40E0261E);
            canvas.drawLine(left, center + rowH / 2f, right, center + rowH / 2f, edge);
        }
        text.setTextAlign(Paint.Align.CENTER);

        float bottom = panel.bottom - 48 * density;
        float buttonWidth = 150 * density;
        float gap = 12 * density;
        float mid = panel.centerX();
        // LAYOUT and CLOSE are each one button wide and placed symmetrically about the panel
        // center, leaving a gap of one button plus two gaps between them.
        layoutRect.set(mid - buttonWidth * 1.5f - gap, bottom - 18 * density,
            mid - buttonWidth * 0.5f - gap, bottom + 18 * density);
        drawPill(canvas, layoutRect, "LAYOUT", false);
        closeRect.set(mid + buttonWidth * 0.5f + gap, bottom - 18 * density,
            mid + buttonWidth * 1.5f + gap, bottom + 18 * density);
        drawPill(canvas, closeRect, "CLOSE", false);
    }

    /**
     * Besides painting, this fixes every editor toolbar and selection-bar rectangle that editTouch
     * hit-tests.
     */
    private void drawEditor(Canvas canvas) {
        canvas.drawColor(0x77000000);
        float liveOpacity = opacity;
        if (!selectedStick) opacity *= 0.52f;
        drawStick(canvas);
        opacity = liveOpacity;
        if (stickHidden) {
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(11 * density);
            text.setColor(0xFFFF8D82);
            canvas.drawText("HIDDEN", stickHomeX,
                stickHomeY + 4 * density, text);
        }
        for (Button button : allButtons) {
            if (visible(button)) drawButton(canvas, button);
        }
        if (selected != null || selectedStick) {
            float cx = selected != null ? selected.cx : stickHomeX;
            float cy = selected != null ? selected.cy : stickHomeY;
            float r = selected != null ? selected.r : stickR;
            edge.setStrokeWidth(2.5f * density);
            edge.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, r + 6 * density, edge);
        }
        if (snapXActive || snapYActive) {
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(1.2f * density);
            edge.setColor(0x99FF9B8F);
            if (snapXActive) {
                canvas.drawLine(snapGuideX, 0f, snapGuideX,
                    getHeight(), edge);
            }
            if (snapYActive) {
                canvas.drawLine(0f, snapGuideY, getWidth(),
                    snapGuideY, edge);
            }
        }

        float top = 8 * density;
        float margin = 10 * density;
        editorBar.set(margin, top, getWidth() - margin, top + 64 * density);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF5100D0F);
        canvas.drawRect(editorBar, fill);
        edge.setStrokeWidth(1.2f * density);
        edge.setColor(0x88504A4D);
        canvas.drawRect(editorBar, edge);
        edge.setColor(RED);
        canvas.drawLine(editorBar.left, editorBar.bottom,
            editorBar.right, editorBar.bottom, edge);

        float gap = 6 * density;
        // Four toolbar pills share the smaller of 312 dp and 70% of the bar, less three gaps. At
        // density 1 with a wide bar that is (312 - 18) / 4 = 73.5 px each.
        float secondaryWidth = (Math.min(312 * density,
            editorBar.width() * 0.70f) - gap * 3f) / 4f;
        float right = editorBar.right - 10 * density;
        float y = editorBar.top + 10 * density;
        float bottom = y + 44 * density;
        // Placed right to left: DONE, RESET, STICK, ADD.
        doneRect.set(right - secondaryWidth, y, right, bottom);
        resetRect.set(doneRect.left - gap - secondaryWidth, y,
            doneRect.left - gap, bottom);
        stickRect.set(resetRect.left - gap - secondaryWidth, y,
            resetRect.left - gap, bottom);
        addRect.set(stickRect.left - gap - secondaryWidth, y,
            stickRect.left - gap, bottom);

        float titleLeft = editorBar.left + 14 * density;
        float titleRight = addRect.left - 10 * density;
        float titleWidth = Math.max(1f, titleRight - titleLeft);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(0xFFFFEEE8);
        text.setTextSize(15 * density);
        while (text.measureText("TOUCH LAYOUT") > titleWidth
            && text.getTextSize() > 10 * density) {
            text.setTextSize(text.getTextSize() - density);
        }
        canvas.drawText("TOUCH LAYOUT", titleLeft,
            editorBar.top + 25 * density, text);
        // The subtitle is drawn only when the title area is wider than 105 dp.
        if (titleWidth > 105f * density) {
            text.setTextSize(10 * density);
            text.setColor(0xFFB8AAA5);
            canvas.drawText("Drag to move • tap for options",
                titleLeft, editorBar.top + 45 * density, text);
        }
        text.setTextAlign(Paint.Align.CENTER);

        drawPill(canvas, addRect,
            customButtons.size() >= CustomButtonStore.MAX_BUTTONS
                ? "MAX 24" : "ADD", false);
        drawPill(canvas, stickRect,
            stickHidden ? "ADD STICK" : "STICK", false);
        drawPill(canvas, resetRect, "RESET", false);
        drawPill(canvas, doneRect, "DONE", true);

        // With nothing selected the action rectangles are emptied, so their old positions no
        // longer match taps.
        if (selected == null && !selectedStick) {
            selectionBar.setEmpty();
            smallerRect.setEmpty(); biggerRect.setEmpty();
            textRect.setEmpty(); bindRect.setEmpty();
            hideRect.setEmpty(); removeRect.setEmpty();
            return;
        }

        float width = Math.min(getWidth() - margin * 2f, 620f * density);
        float left = (getWidth() - width) / 2f;
        selectionBar.set(left, getHeight() - 98 * density,
            left + width, getHeight() - 10 * density);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF7100D0F);
        canvas.drawRect(selectionBar, fill);
        edge.setStrokeWidth(1.2f * density);
        edge.setColor(0x88504A4D);
        canvas.drawRect(selectionBar, edge);
        edge.setColor(RED);
        canvas.drawLine(selectionBar.left, selectionBar.top,
            selectionBar.right, selectionBar.top, edge);

        float selectedSize = selected != null ? selected.size : stickSize;
        String name = selected != null ? selected.label : "STICK";
        String binding = selected != null ? selected.bindingText() : "MOVE";
        boolean hidden = selected != null ? selected.hidden : stickHidden;
        text.setTextSize(13 * density);
        text.setColor(0xFFFFE0DC);
        canvas.drawText(name + "  •  " + binding + "  •  SIZE "
            + Math.round(selectedSize * 100f) + "%", selectionBar.centerX(),
            selectionBar.top + 22 * density, text);

        boolean custom = selected != null && selected.custom;
        boolean direct = selected != null;
        // Custom buttons get six slots (−, +, TEXT, BIND, HIDE, DELETE), built-ins four, and the
        // stick three.
        int slotCount = custom ? 6 : direct ? 4 : 3;
        float idealWidth = custom ? 590f : direct ? 390f : 310f;
        float actionWidth = Math.min(selectionBar.width() - 20f * density,
            idealWidth * density);
        float actionGap = 6f * density;
        float actionHeight = 44f * density;
        // The row width is split evenly after gaps: a built-in on a wide bar at density 1 gets
        // (390 - 18) / 4 = 93 px per pill.
        actionWidth = (actionWidth - actionGap * (slotCount - 1)) / slotCount;
        float rowLeft = selectionBar.centerX() - actionWidth * slotCount / 2f
            - actionGap * (slotCount - 1) / 2f;
        float rowTop = selectionBar.top + 34 * density;
        float rowBottom = rowTop + actionHeight;

        smallerRect.set(rowLeft, rowTop, rowLeft + actionWidth, rowBottom);
        biggerRect.set(rowLeft + actionWidth + actionGap, rowTop,
            rowLeft + actionWidth * 2f + actionGap, rowBottom);
        int slot = 2;
        if (direct) {
            float slotLeft = rowLeft + slot * (actionWidth + actionGap);
            textRect.set(slotLeft, rowTop, slotLeft + actionWidth, rowBottom);
            drawPill(canvas, textRect, "TEXT", false);
            slot++;
        } else {
            textRect.setEmpty();
        }
        if (custom) {
            float slotLeft = rowLeft + slot * (actionWidth + actionGap);
            bindRect.set(slotLeft, rowTop, slotLeft + actionWidth, rowBottom);
            drawPill(canvas, bindRect, "BIND", false);
            slot++;
        } else {
            bindRect.setEmpty();
        }
        float hidePosition = rowLeft + slot * (actionWidth + actionGap);
        hideRect.set(hidePosition, rowTop, hidePosition + actionWidth, rowBottom);
        drawPill(canvas, smallerRect, "−", false);
        drawPill(canvas, biggerRect, "+", false);
        drawPill(canvas, hideRect, hidden ? "SHOW" : "HIDE", false);
        slot++;
        if (custom) {
            float slotLeft = rowLeft + slot * (actionWidth + actionGap);
            removeRect.set(slotLeft, rowTop, slotLeft + actionWidth, rowBottom);
            drawPill(
                canvas,
                removeRect,
                removeArmed ? "CONFIRM" : "DELETE",
                removeArmed
            );
        } else {
            removeRect.setEmpty();
        }
    }

    /**
     * Registers the listener again if detaching cleared it. The tasks are removed before being
     * posted again, so repeated attaches don't stack ticks.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inputManager == null) {
            inputManager = (InputManager)
                getContext().getSystemService(Context.INPUT_SERVICE);
            if (inputManager != null) {
                inputManager.registerInputDeviceListener(this, null);
                padConnected = findGamepad(inputManager);
            }
        }
        if (!layoutOnly) {
            removeCallbacks(fpsRefresh);  // avoid queuing duplicate ticks
            removeCallbacks(uiShotPoll);
            postDelayed(fpsRefresh, 500);
            postDelayed(uiShotPoll, 1000);
        }
    }

    /**
     * Drops every held input and the stop tasks, so nothing keeps firing or stays pressed after
     * the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() {
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
            inputManager = null;
        }
        releaseAll();
        clearSnap();
        keyboard.hide();
        removeCallbacks(fpsRefresh);
        removeCallbacks(uiShotPoll);
        super.onDetachedFromWindow();
    }

    /**
     * The editor draws on its own, with only the keyboard above it. In play the stick appears only
     * in game mode, buttons paint over it, the panel covers all of them, and the keyboard goes on
     * top.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (editing) {
            drawEditor(canvas);
            if (keyboard.isVisible()) {
                canvas.drawColor(0x77000000);
                keyboard.draw(canvas);
            }
            return;
        }
        if (!controlsHidden())
            drawPill(canvas, modeRect, gameMode ? "GAME" : "MENU", gameMode);
        drawGear(canvas);
        if (showFps) drawPerf(canvas);
        if (gameMode && !controlsHidden() && !stickHidden) drawStick(canvas);
        for (Button b : allButtons) {
            if (visible(b)) drawButton(canvas, b);
        }
        if (panelOpen) drawPanel(canvas);
        if (keyboard.isVisible()) {
            canvas.drawColor(0x77000000);
            keyboard.draw(canvas);
        }
    }
}

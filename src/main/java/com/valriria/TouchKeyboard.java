/*
 * Draws an on-screen keyboard panel onto a canvas and turns touches on its key caps into key down
 * and up callbacks, or, in picker mode, into a one- or two-key chord or a mouse button choice that
 * is handed back when DONE is pressed. layout turns the view size, mode and page into the panel,
 * header and cap rects that draw and onTouch read, so it must run with the view size before
 * anything is drawn or hit. Each touch pointer is tracked separately in pointers, and a header
 * button is armed by one pointer on down and fires only if that pointer lifts over the same
 * button. Modifier taps latch a held modifier, which is released after the next ordinary key goes
 * up.
 */
package com.valriria;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Key caps drawn onto a canvas, with a picker mode for choosing a key chord or mouse button binding. */
final class TouchKeyboard {
    /**
     * Receives all output: key presses and releases, closing via the × button, a finished binding
     * as two key codes and a mouse button bit with unused parts set to 0, and a feedback cue on
     * every cap press.
     */
    interface Callback {
        void key(int keyCode, boolean down);
        void closed();
        void bindingDone(int first, int second, int mouse);
        void feedback();
    }

    /**
     * Page numbers double as indexes into PAGE_NAMES and pageRects and as offsets from
     * ACTION_PAGE_MAIN; MOUSE comes last, so only picker mode, which shows four tabs, can reach
     * it.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_MORE = 1;
    private static final int PAGE_NUMPAD = 2;
    private static final int PAGE_MOUSE = 3;
    private static final String[] PAGE_NAMES = {"MAIN", "MORE", "NUMPAD", "MOUSE"};

    /**
     * Negative ids keep mouse picks apart from Android key codes, which are non-negative, so both
     * can share the row lists and Cap ids; mouseBit maps them to MotionEvent button bits.
     */
    private static final int MOUSE_PICK_LEFT = -101;
    private static final int MOUSE_PICK_RIGHT = -102;
    private static final int MOUSE_PICK_MIDDLE = -103;

    /**
     * The four page actions are consecutive and in page order, so headerAction can return
     * ACTION_PAGE_MAIN + i and performHeaderAction gets the page back by subtracting it.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CLOSE = 1;
    private static final int ACTION_PAGE_MAIN = 2;
    private static final int ACTION_PAGE_MORE = 3;
    private static final int ACTION_PAGE_NUMPAD = 4;
    private static final int ACTION_PAGE_MOUSE = 5;
    private static final int ACTION_CLEAR = 6;
    private static final int ACTION_DONE = 7;

    /**
     * Each int[] is one row drawn left to right; widths come from weight, so rows with different
     * key counts still span the same width.
     */
    private static final List<int[]> MAIN_ROWS = rows(
            keys(KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E,
                    KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I,
                    KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_DEL),
            keys(KeyEvent.KEYCODE_CAPS_LOCK, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F,
                    KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
                    KeyEvent.KEYCODE_ENTER),
            keys(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_V,
                    KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD,
                    KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_SHIFT_RIGHT, KeyEvent.KEYCODE_DPAD_UP),
            keys(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE,
                    KeyEvent.KEYCODE_ALT_RIGHT, KeyEvent.KEYCODE_CTRL_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

    private static final List<int[]> MORE_ROWS = rows(
            keys(KeyEvent.KEYCODE_GRAVE, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_EQUALS),
            keys(KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6),
            keys(KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_F9, KeyEvent.KEYCODE_F10, KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_F12),
            keys(KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.KEYCODE_BACKSLASH, KeyEvent.KEYCODE_SEMICOLON,
                    KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_SYSRQ, KeyEvent.KEYCODE_SCROLL_LOCK, KeyEvent.KEYCODE_BREAK),
            keys(KeyEvent.KEYCODE_INSERT, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_FORWARD_DEL,
                    KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT,
                    KeyEvent.KEYCODE_MENU));

    /**
     * Shown only as the fourth tab, which exists only in picker mode.
     */
    private static final List<int[]> MOUSE_ROWS = rows(
            keys(MOUSE_PICK_LEFT, MOUSE_PICK_RIGHT, MOUSE_PICK_MIDDLE));

    private static final List<int[]> NUMPAD_ROWS = rows(
            keys(KeyEvent.KEYCODE_NUM_LOCK, KeyEvent.KEYCODE_NUMPAD_DIVIDE, KeyEvent.KEYCODE_NUMPAD_MULTIPLY,
                    KeyEvent.KEYCODE_NUMPAD_SUBTRACT),
            keys(KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_NUMPAD_8, KeyEvent.KEYCODE_NUMPAD_9, KeyEvent.KEYCODE_NUMPAD_ADD),
            keys(KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_NUMPAD_5, KeyEvent.KEYCODE_NUMPAD_6),
            keys(KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_NUMPAD_ENTER),
            keys(KeyEvent.KEYCODE_NUMPAD_0, KeyEvent.KEYCODE_NUMPAD_DOT));

    /**
     * Shared by every shape and text; each drawing step sets its own style, color, size and
     * alignment before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final Typeface keyType = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface boldType = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Rebuilt by layout for the current page; keyAt and draw read it.
     */
    private final List<Cap> caps = new ArrayList<>();
    private final RectF panel = new RectF();
    private final RectF closeRect = new RectF();
    private final RectF clearRect = new RectF();
    private final RectF doneRect = new RectF();
    /**
     * Four rects to cover picker mode; in normal mode the fourth stays empty, so it is never hit.
     */
    private final RectF[] pageRects = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Maps a pointer id to the cap it went down on, so each finger's release is matched to its own
     * cap even after it slides off.
     */
    private final Map<Integer, Cap> pointers = new HashMap<>();
    /**
     * Modifier codes sent down after a tap and kept down until tapped again, an ordinary key is
     * released, or releaseAll runs.
     */
    private final Set<Integer> latchedModifiers = new HashSet<>();

    private final float density;
    private final Callback callback;
    private boolean visible;
    private boolean picker;
    private int page = PAGE_MAIN;
    /**
     * The binding being built in picker mode, with 0 meaning unset; chooseBinding keeps a mouse
     * binding and a key binding from coexisting.
     */
    private int bindingFirst;
    private int bindingSecond;
    private int bindingMouse;
    /**
     * The pointer that pressed a header button and the action it armed; -1 and ACTION_NONE when
     * nothing is armed. Only one header press is tracked at a time.
     */
    private int actionPointer = -1;
    private int action = ACTION_NONE;
    /**
     * Kept so a page switch can redo layout without the caller passing the size again.
     */
    private int lastViewWidth;
    private int lastViewHeight;

    TouchKeyboard(float density, Callback callback) {
        this.density = density;
        this.callback = callback;
    }

    boolean isVisible() {
        return visible;
    }

    boolean isPicker() {
        return visible && picker;
    }

    /**
     * releaseAll runs before picker is reset, so keys held from the previous session are released
     * under the old mode's rules.
     */
    void show() {
        releaseAll();
        visible = true;
        picker = false;
        page = PAGE_MAIN;
        bindingFirst = bindingSecond = bindingMouse = 0;
        actionPointer = -1;
        action = ACTION_NONE;
    }

    /**
     * A valid mouse button wins and opens the MOUSE page with no keys; otherwise first is kept
     * only if ControlKeys.isSupported accepts it, and second only if validBinding accepts it
     * together with first. Example: mouse 0, first supported, second rejected gives a binding of
     * first alone on MAIN.
     */
    void showPicker(int first, int second, int mouse) {
        releaseAll();
        visible = true;
        picker = true;
        bindingMouse = CustomButtonStore.validMouseButton(mouse) ? mouse : 0;
        page = bindingMouse != 0 ? PAGE_MOUSE : PAGE_MAIN;
        bindingFirst = bindingMouse == 0 && ControlKeys.isSupported(first) ? first : 0;
        bindingSecond = CustomButtonStore.validBinding(bindingFirst, second, bindingMouse) ? second : 0;
        actionPointer = -1;
        action = ACTION_NONE;
    }

    void hide() {
        releaseAll();
        visible = false;
        picker = false;
        actionPointer = -1;
        action = ACTION_NONE;
    }

    /**
     * Non-positive sizes are ignored, so the previous layout and saved size stay in effect. Panel
     * width is a share of the view capped in dp, narrower for NUMPAD; height is the smaller of a
     * share of the view and the dp the rows need.
     */
    void layout(int w, int h) {
        if (w <= 0 || h <= 0) return;
        lastViewWidth = w;
        lastViewHeight = h;
        float maxWidthDp = page == PAGE_NUMPAD ? 420f : 780f;
        float panelWidth = Math.min(w * (picker ? .92f : page == PAGE_NUMPAD ? .62f : .90f), maxWidthDp * density);
        float panelHeightShare = picker ? .66f : page == PAGE_MAIN ? .58f : .64f;
        float headerHeight = picker ? 72f * density : 44f * density;
        List<int[]> rows = rowsForPage();
        // Header dp plus 42dp per row, 3dp per gap between rows and 8dp for the 2dp top and 6dp
        // bottom insets. Example: normal MAIN with 4 rows needs 44 + 168 + 9 + 8 = 229dp.
        float contentDp = (picker ? 72f : 44f) + rows.size() * 42f + (rows.size() - 1) * 3f + 8f;
        float panelHeight = Math.min(h * panelHeightShare, contentDp * density);
        float panelLeft = (w - panelWidth) / 2f;
        // The picker is centered vertically; the plain keyboard sits 10dp above the bottom edge.
        float panelTop = picker ? (h - panelHeight) / 2f : h - panelHeight - 10f * density;
        panel.set(panelLeft, panelTop, panelWidth + panelLeft, panelHeight + panelTop);
        layoutHeader(headerHeight);

        float gap = density;
        float rowGap = 3f * density;
        float contentLeft = panel.left + 6f * density;
        float contentRight = panel.right - 6f * density;
        float top = panel.top + headerHeight + 2f * density;
        float bottom = panel.bottom - 6f * density;
        // Rows split the height left after header and insets equally, so when the view share
        // clamps the panel the rows shrink instead of overflowing.
        float rowHeight = (bottom - top - rowGap * (rows.size() - 1)) / rows.size();
        caps.clear();
        for (int r = 0; r < rows.size(); r++) {
            int[] ids = rows.get(r);
            float totalWeight = 0f;
            for (int id : ids) totalWeight += weight(id);
            float x = contentLeft;
            float rowTop = top + r * (rowHeight + rowGap);
            for (int id : ids) {
                // Width is the row's share by weight. Example: the last MAIN row weighs 4 × 1.15 +
                // 4.8 + 3 × 1.25 = 13.15, so space takes 4.8 / 13.15, about 37% of the row.
                float capWidth = (contentRight - contentLeft) * weight(id) / totalWeight;
                Cap cap = new Cap(id);
                // Insetting by gap on each side while x advances by the full width leaves a 2dp
                // gutter between neighbors.
                cap.rect.set(x + gap, rowTop + gap, x + capWidth - gap, rowTop + rowHeight - gap);
                caps.add(cap);
                x += capWidth;
            }
        }
    }

    /**
     * Puts × in the top-right corner; picker mode adds DONE and CLEAR to its left and a second
     * line of tabs below, while normal mode fits the tabs between a 70dp title area and ×. Every
     * optional rect is emptied first so one unused in this mode cannot match a touch.
     */
    private void layoutHeader(float headerHeight) {
        closeRect.set(panel.right - 40f * density, panel.top + 4f * density, panel.right - 4f * density, panel.top + 40f * density);
        clearRect.setEmpty();
        doneRect.setEmpty();
        for (RectF rect : pageRects) rect.setEmpty();
        int pages = pageCount();
        if (picker) {
            doneRect.set(closeRect.left - 62f * density, panel.top + 4f * density,
                    closeRect.left - 6f * density, panel.top + 40f * density);
            clearRect.set(doneRect.left - 62f * density, panel.top + 4f * density,
                    doneRect.left - 6f * density, panel.top + 40f * density);
            float totalWidth = Math.min(panel.width() - 16f * density, 336f * density);
            float left = (panel.left + panel.right - totalWidth) / 2f;
            // With four pages at the 336dp cap, each tab step is 84dp, less a 3dp gap.
            float step = totalWidth / pages;
            for (int i = 0; i < pages; i++) {
                pageRects[i].set(left + i * step, panel.top + 42f * density,
                        left + (i + 1) * step - 3f * density, panel.top + 68f * density);
            }
        } else {
            float left = panel.left + 70f * density;
            float right = closeRect.left - 6f * density;
            // Kept at least 1px so a panel too narrow for the tabs still gives a positive step.
            float step = Math.max(1f, (right - left) / pages);
            for (int i = 0; i < pages; i++) {
                pageRects[i].set(left + i * step, panel.top + 7f * density,
                        left + (i + 1) * step - 3f * density, panel.top + 37f * density);
            }
        }
    }

    /**
     * Any page other than MORE, NUMPAD or MOUSE falls back to MAIN.
     */
    private List<int[]> rowsForPage() {
        return page == PAGE_MORE ? MORE_ROWS : page == PAGE_NUMPAD ? NUMPAD_ROWS : page == PAGE_MOUSE ? MOUSE_ROWS : MAIN_ROWS;
    }

    private int pageCount() {
        return picker ? 4 : 3;
    }

    /**
     * Relative width of a key within its row; every key not listed counts as 1.
     */
    private static float weight(int id) {
        if (id == KeyEvent.KEYCODE_SPACE) return 4.8f;
        if (id == KeyEvent.KEYCODE_DEL || id == KeyEvent.KEYCODE_ENTER) return 1.65f;
        if (id == KeyEvent.KEYCODE_TAB || id == KeyEvent.KEYCODE_CAPS_LOCK) return 1.35f;
        if (id == KeyEvent.KEYCODE_SHIFT_LEFT || id == KeyEvent.KEYCODE_SHIFT_RIGHT) return 1.55f;
        if (id == KeyEvent.KEYCODE_CTRL_LEFT || id == KeyEvent.KEYCODE_CTRL_RIGHT
                || id == KeyEvent.KEYCODE_ALT_LEFT || id == KeyEvent.KEYCODE_ALT_RIGHT) return 1.15f;
        if (id == KeyEvent.KEYCODE_DPAD_LEFT || id == KeyEvent.KEYCODE_DPAD_RIGHT
                || id == KeyEvent.KEYCODE_DPAD_UP || id == KeyEvent.KEYCODE_DPAD_DOWN) return 1.25f;
        if (id == KeyEvent.KEYCODE_NUMPAD_0) return 1.8f;
        return 1f;
    }

    private static String capLabel(int id) {
        if (id == MOUSE_PICK_LEFT) return "LEFT CLICK";
        if (id == MOUSE_PICK_RIGHT) return "RIGHT CLICK";
        if (id == MOUSE_PICK_MIDDLE) return "MIDDLE CLICK";
        return ControlKeys.keycap(id);
    }

    /**
     * Returns the cap under the point, or null in the gutters and outside all caps.
     */
    private Cap keyAt(float x, float y) {
        for (int i = caps.size() - 1; i >= 0; i--) {
            Cap cap = caps.get(i);
            if (cap.rect.contains(x, y)) return cap;
        }
        return null;
    }

    /**
     * CLEAR and DONE count only in picker mode; tabs are checked only up to the current page
     * count.
     */
    private int headerAction(float eventX, float eventY) {
        if (closeRect.contains(eventX, eventY)) return ACTION_CLOSE;
        if (picker && clearRect.contains(eventX, eventY)) return ACTION_CLEAR;
        if (picker && doneRect.contains(eventX, eventY)) return ACTION_DONE;
        for (int i = 0; i < pageCount(); i++) {
            if (pageRects[i].contains(eventX, eventY)) return ACTION_PAGE_MAIN + i;
        }
        return ACTION_NONE;
    }

    /**
     * A mouse pick replaces the whole binding. A key already bound is removed, with second moving
     * up when first is removed; a new key fills the first free slot, and when both are full it
     * replaces second. Example: A+B, tap A gives B; tap C gives B+C; tap D gives B+D.
     */
    private void chooseBinding(int id) {
        if (isMousePick(id)) {
            bindingFirst = bindingSecond = 0;
            bindingMouse = mouseBit(id);
            return;
        }
        bindingMouse = 0;
        if (id == bindingFirst) {
            bindingFirst = bindingSecond;
            bindingSecond = 0;
        } else if (id == bindingSecond) {
            bindingSecond = 0;
        } else if (bindingFirst == 0) {
            bindingFirst = id;
        } else if (bindingSecond == 0) {
            bindingSecond = id;
        } else {
            bindingSecond = id;
        }
    }

    private void releaseModifiers() {
        for (int modifier : latchedModifiers) callback.key(modifier, false);
        latchedModifiers.clear();
    }

    /**
     * Key-ups go only to ordinary keys pressed in normal mode, since picker mode and modifiers
     * never sent a down on press; then latched modifiers are released and any armed header press
     * is dropped.
     */
    void releaseAll() {
        for (Cap cap : pointers.values()) {
            if (!picker && !isMousePick(cap.id) && !ControlKeys.isModifier(cap.id)) callback.key(cap.id, false);
        }
        pointers.clear();
        releaseModifiers();
        actionPointer = -1;
        action = ACTION_NONE;
    }

    /**
     * DONE does nothing unless validBinding accepts the current binding.
     */
    private void performHeaderAction(int headerAction) {
        if (headerAction == ACTION_CLOSE) {
            hide();
            callback.closed();
        } else if (headerAction == ACTION_CLEAR) {
            bindingFirst = bindingSecond = bindingMouse = 0;
        } else if (headerAction == ACTION_DONE
                && CustomButtonStore.validBinding(bindingFirst, bindingSecond, bindingMouse)) {
            int first = bindingFirst;
            int second = bindingSecond;
            int mouse = bindingMouse;
            hide();
            callback.bindingDone(first, second, mouse);
        } else if (headerAction >= ACTION_PAGE_MAIN && headerAction <= ACTION_PAGE_MOUSE) {
            // Held keys are released first so none stays down on a page whose caps are replaced,
            // then layout reruns with the saved size because panel size depends on the page.
            releaseAll();
            page = headerAction - ACTION_PAGE_MAIN;
            layout(lastViewWidth, lastViewHeight);
        }
    }

    /**
     * Uses the action, pointer and coordinates passed in rather than reading ev. Returns false
     * only when hidden; while visible every event is consumed, even outside the panel.
     */
    boolean onTouch(MotionEvent ev, int action, int pointer, float x, float y) {
        if (!visible) return false;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int header = headerAction(x, y);
            // A header press arms only if no other is armed; extra header touches are consumed and
            // ignored.
            if (header != ACTION_NONE) {
                if (actionPointer < 0) {
                    actionPointer = pointer;
                    this.action = header;
                }
                return true;
            }
            Cap cap = keyAt(x, y);
            // A pointer already holding a cap is ignored, and touches missing every cap are still
            // consumed. In normal mode ordinary keys go down at once, while modifiers and mouse
            // picks act only on release.
            if (cap != null && !pointers.containsKey(pointer)) {
                pointers.put(pointer, cap);
                callback.feedback();
                if (!picker && !isMousePick(cap.id) && !ControlKeys.isModifier(cap.id)) {
                    callback.key(cap.id, true);
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // The armed action fires only if its pointer lifts inside the same button, so sliding
            // off cancels it.
            if (pointer == actionPointer) {
                int held = this.action;
                actionPointer = -1;
                this.action = ACTION_NONE;
                if (headerAction(x, y) == held) performHeaderAction(held);
                return true;
            }
            Cap cap = pointers.remove(pointer);
            if (cap == null) return true;
            // Picker and modifier taps count only when lifting inside the cap; an ordinary key is
            // released wherever the finger ends, as its down was already sent.
            if (picker) {
                if (cap.rect.contains(x, y)) chooseBinding(cap.id);
            } else if (ControlKeys.isModifier(cap.id)) {
                if (cap.rect.contains(x, y)) {
                    if (latchedModifiers.contains(cap.id)) {
                        latchedModifiers.remove(cap.id);
                        callback.key(cap.id, false);
                    } else {
                        latchedModifiers.add(cap.id);
                        callback.key(cap.id, true);
                    }
                }
            } else {
                callback.key(cap.id, false);
                // Latched modifiers cover one ordinary key: tapping Shift then A sends Shift down,
                // A down, A up, Shift up.
                releaseModifiers();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseAll();
            return true;
        }
        // Other actions, including moves, change nothing, so a press never slides onto another
        // cap.
        return true;
    }

    /**
     * Nothing is drawn before layout has given the panel a size. Background, border and top accent
     * strip come first, then header, tabs and caps.
     */
    void draw(Canvas canvas) {
        if (!visible || panel.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xf40b0b0d);
        canvas.drawRoundRect(panel, 7f * density, 7f * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, .8f * density));
        paint.setColor(0x70554b4e);
        canvas.drawRoundRect(panel, 7f * density, 7f * density, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffa7292e);
        canvas.drawRect(panel.left + 8f * density, panel.top, panel.right - 8f * density, panel.top + 2f * density, paint);

        if (picker) {
            // Shows the mouse label, the prompt when no key is set, or the chord label.
            String binding = bindingMouse != 0 ? ControlKeys.mouseLabel(bindingMouse) : bindingFirst == 0
                    ? "TAP 1 OR 2 KEYS"
                    : ControlKeys.chordLabel(bindingFirst, bindingSecond);
            text(canvas, "BIND  " + binding, panel.left + 12f * density, panel.top + 4f * density,
                    clearRect.left - panel.left - 20f * density, 36f * density, 13f, 0xfff0e8e1, false);
            drawAction(canvas, clearRect, "CLEAR", false);
            drawAction(canvas, doneRect, "DONE", CustomButtonStore.validBinding(bindingFirst, bindingSecond, bindingMouse));
        } else {
            text(canvas, "KEYS", panel.left + 12f * density, panel.top + 4f * density, 54f * density, 36f * density,
                    13f, 0xffe8dfd8, false);
        }
        for (int i = 0; i < pageCount(); i++) {
            boolean active = page == i;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? 0xb33b1115 : 0x00111111);
            canvas.drawRoundRect(pageRects[i], 3f * density, 3f * density, paint);
            textCentered(canvas, PAGE_NAMES[i], pageRects[i], 10.5f, active ? 0xfff4e8e2 : 0xffa99e99, active);
        }
        drawAction(canvas, closeRect, "×", false);

        for (Cap cap : caps) {
            // Lit while a pointer holds it or its modifier is latched, and in picker mode while it
            // is part of the binding, with a mouse pick lit when its bit equals bindingMouse.
            boolean down = pointers.containsValue(cap) || latchedModifiers.contains(cap.id);
            boolean bound = picker && (cap.id == bindingFirst || cap.id == bindingSecond
                    || isMousePick(cap.id) && mouseBit(cap.id) == bindingMouse);
            float radius = 3f * density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(down || bound ? 0xe05a171b : 0xed202023);
            canvas.drawRoundRect(cap.rect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, .65f * density));
            paint.setColor(down || bound ? 0xffd34b50 : 0x6660575a);
            canvas.drawRoundRect(cap.rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(down || bound ? 0xffee7779 : 0x33111111);
            canvas.drawRect(cap.rect.left + 3f * density, cap.rect.bottom - 2f * density,
                    cap.rect.right - 3f * density, cap.rect.bottom - density, paint);
            String label = capLabel(cap.id);
            // Longer labels start smaller; fitText can shrink them further to fit.
            float maxSize = label.length() > 5 ? 10f : label.length() > 3 ? 11f : 14f;
            textCentered(canvas, label, cap.rect, maxSize, down || bound ? 0xffffffff : 0xffeee7e1, false);
        }
    }

    /**
     * The highlight fill appears only when enabled, as for DONE with a valid binding; labels over
     * two characters use 11sp, short glyphs such as × 18sp.
     */
    private void drawAction(Canvas canvas, RectF rect, String label, boolean enabled) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(enabled ? 0xa03b1115 : 0x00111111);
        canvas.drawRoundRect(rect, 3f * density, 3f * density, paint);
        textCentered(canvas, label, rect, label.length() > 2 ? 11f : 18f,
                enabled ? 0xfff4e8e2 : 0xffc5b9b3, false);
    }

    /**
     * Fits the label to the rect width less 7dp, centers it horizontally by CENTER alignment, and
     * vertically by moving the baseline by half of ascent plus descent, ascent being negative.
     * Alignment is reset to LEFT for text.
     */
    private void textCentered(Canvas canvas, String label, RectF rect, float maxSp, int color, boolean bold) {
        paint.setTypeface(bold ? boldType : keyType);
        paint.setTextAlign(Paint.Align.CENTER);
        float maxWidth = Math.max(1f, rect.width() - 7f * density);
        fitText(label, maxSp * density, maxWidth);
        paint.setColor(color);
        paint.getFontMetrics(fontMetrics);
        float baseline = rect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        canvas.drawText(label, rect.centerX(), baseline, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void text(Canvas canvas, String label, float left, float top, float width, float height,
                      float maxSp, int color, boolean bold) {
        paint.setTypeface(bold ? boldType : keyType);
        paint.setTextAlign(Paint.Align.LEFT);
        fitText(label, maxSp * density, Math.max(1f, width));
        paint.setColor(color);
        paint.getFontMetrics(fontMetrics);
        canvas.drawText(label, left, top + height / 2f - (fontMetrics.ascent + fontMetrics.descent) / 2f, paint);
    }

    /**
     * Scales the size by maxWidth / width when the label is too wide, but never below 8.5dp, so a
     * long label can still overflow. Example at density 1: target 14, width 120, maxWidth 60 gives
     * 7, raised to 8.5.
     */
    private void fitText(String label, float target, float maxWidth) {
        paint.setTextSize(target);
        float width = paint.measureText(label);
        if (width > maxWidth) paint.setTextSize(Math.max(8.5f * density, target * maxWidth / width));
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the passed arrays.
     */
    private static List<int[]> rows(int[]... rows) {
        return Arrays.asList(rows);
    }

    private static int[] keys(int... keys) {
        return keys;
    }

    private static boolean isMousePick(int id) {
        return id == MOUSE_PICK_LEFT || id == MOUSE_PICK_RIGHT || id == MOUSE_PICK_MIDDLE;
    }

    /**
     * The MotionEvent button bit of a mouse pick. Any non-mouse id gives 0.
     */
    private static int mouseBit(int id) {
        if (id == MOUSE_PICK_LEFT) return MotionEvent.BUTTON_PRIMARY;
        if (id == MOUSE_PICK_RIGHT) return MotionEvent.BUTTON_SECONDARY;
        if (id == MOUSE_PICK_MIDDLE) return MotionEvent.BUTTON_TERTIARY;
        return 0;
    }

    /**
     * One key on screen: its id and the rect layout assigned; a new Cap is made on every layout.
     */
    private static final class Cap {
        final int id;
        final RectF rect = new RectF();

        Cap(int id) {
            this.id = id;
        }
    }
}

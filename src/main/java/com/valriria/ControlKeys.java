/*
 * Builds a fixed catalog of PC keyboard keys, keyed by integer key code, and turns key codes,
 * chords and mouse buttons into display labels. The static block registers each key once, through
 * key(), into an insertion-ordered map. It then freezes that map's values into the list that all()
 * returns, and checks that the list holds exactly 104 keys. The lookup helpers read that map and
 * fall back to fixed placeholder text for unregistered codes. Custom button code uses isSupported
 * and cleanLabel to validate and sanitize stored bindings and labels.
 */
package com.valriria;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ControlKeys {
    /**
     * Zero is the "no key" sentinel; key() rejects any code at or below it, so
     * isSupported(UNKNOWN) is always false.
     */
    static final int UNKNOWN = 0;

    /**
     * These values follow Android's KeyEvent key code numbering, so codes from real key events can
     * be looked up directly.
     */
    static final int KEY_0 = 7;
    static final int KEY_1 = 8;
    static final int KEY_2 = 9;
    static final int KEY_3 = 10;
    static final int KEY_4 = 11;
    static final int KEY_5 = 12;
    static final int KEY_6 = 13;
    static final int KEY_7 = 14;
    static final int KEY_8 = 15;
    static final int KEY_9 = 16;

    static final int A = 29;
    static final int B = 30;
    static final int C = 31;
    static final int D = 32;
    static final int E = 33;
    static final int F = 34;
    static final int G = 35;
    static final int H = 36;
    static final int I = 37;
    static final int J = 38;
    static final int K = 39;
    static final int L = 40;
    static final int M = 41;
    static final int N = 42;
    static final int O = 43;
    static final int P = 44;
    static final int Q = 45;
    static final int R = 46;
    static final int S = 47;
    static final int T = 48;
    static final int U = 49;
    static final int V = 50;
    static final int W = 51;
    static final int X = 52;
    static final int Y = 53;
    static final int Z = 54;

    static final int COMMA = 55;
    static final int PERIOD = 56;
    static final int ALT_LEFT = 57;
    static final int ALT_RIGHT = 58;
    static final int SHIFT_LEFT = 59;
    static final int SHIFT_RIGHT = 60;
    static final int TAB = 61;
    static final int SPACE = 62;
    static final int ENTER = 66;
    static final int BACKSPACE = 67;

    static final int GRAVE = 68;
    static final int MINUS = 69;
    static final int EQUALS = 70;
    static final int LEFT_BRACKET = 71;
    static final int RIGHT_BRACKET = 72;
    static final int BACKSLASH = 73;
    static final int SEMICOLON = 74;
    static final int APOSTROPHE = 75;
    static final int SLASH = 76;

    static final int ESCAPE = 111;
    static final int DELETE = 112;
    static final int CTRL_LEFT = 113;
    static final int CTRL_RIGHT = 114;
    static final int CAPS_LOCK = 115;
    static final int SCROLL_LOCK = 116;
    static final int META_LEFT = 117;
    static final int META_RIGHT = 118;
    /**
     * MENU sits out of numeric order among the surrounding constants; the order of constants has
     * no effect, because the catalog order comes only from the static block.
     */
    static final int MENU = 82;
    static final int PRINT_SCREEN = 120;
    static final int PAUSE = 121;
    static final int HOME = 122;
    static final int END = 123;
    static final int INSERT = 124;

    static final int F1 = 131;
    static final int F2 = 132;
    static final int F3 = 133;
    static final int F4 = 134;
    static final int F5 = 135;
    static final int F6 = 136;
    static final int F7 = 137;
    static final int F8 = 138;
    static final int F9 = 139;
    static final int F10 = 140;
    static final int F11 = 141;
    static final int F12 = 142;
    static final int NUM_LOCK = 143;

    static final int NUMPAD_0 = 144;
    static final int NUMPAD_1 = 145;
    static final int NUMPAD_2 = 146;
    static final int NUMPAD_3 = 147;
    static final int NUMPAD_4 = 148;
    static final int NUMPAD_5 = 149;
    static final int NUMPAD_6 = 150;
    static final int NUMPAD_7 = 151;
    static final int NUMPAD_8 = 152;
    static final int NUMPAD_9 = 153;
    static final int NUMPAD_DIVIDE = 154;
    static final int NUMPAD_MULTIPLY = 155;
    static final int NUMPAD_SUBTRACT = 156;
    static final int NUMPAD_ADD = 157;
    static final int NUMPAD_PERIOD = 158;
    static final int NUMPAD_ENTER = 160;

    static final int UP = 19;
    static final int DOWN = 20;
    static final int LEFT = 21;
    static final int RIGHT = 22;
    static final int PAGE_UP = 92;
    static final int PAGE_DOWN = 93;

    /**
     * LinkedHashMap keeps insertion order, so ALL lists keys in the exact sequence of the key()
     * calls below, from the Escape row through the numpad.
     */
    private static final Map<Integer, Key> BY_CODE = new LinkedHashMap<>();
    /**
     * An unmodifiable snapshot of BY_CODE's values, assigned once at class initialization and
     * shared by every caller of all().
     */
    private static final List<Key> ALL;

    static {
        // The order of these calls is the order the catalog is shown in, so a key added here
        // should be placed where it belongs on the keyboard.
        key(ESCAPE, "Escape", "ESC");
        key(F1, "F1", "F1");
        key(F2, "F2", "F2");
        key(F3, "F3", "F3");
        key(F4, "F4", "F4");
        key(F5, "F5", "F5");
        key(F6, "F6", "F6");
        key(F7, "F7", "F7");
        key(F8, "F8", "F8");
        key(F9, "F9", "F9");
        key(F10, "F10", "F10");
        key(F11, "F11", "F11");
        key(F12, "F12", "F12");
        key(PRINT_SCREEN, "Print Screen", "PRTSC");
        key(SCROLL_LOCK, "Scroll Lock", "SCRLOK");
        key(PAUSE, "Pause", "PAUSE");
        key(GRAVE, "Grave / tilde", "`");
        key(KEY_1, "Number 1", "1");
        key(KEY_2, "Number 2", "2");
        key(KEY_3, "Number 3", "3");
        key(KEY_4, "Number 4", "4");
        key(KEY_5, "Number 5", "5");
        key(KEY_6, "Number 6", "6");
        key(KEY_7, "Number 7", "7");
        key(KEY_8, "Number 8", "8");
        key(KEY_9, "Number 9", "9");
        key(KEY_0, "Number 0", "0");
        key(MINUS, "Minus / underscore", "-");
        key(EQUALS, "Equals / plus", "=");
        key(BACKSPACE, "Backspace", "BACKSPACE");
        key(INSERT, "Insert", "INS");
        key(HOME, "Home", "HOME");
        key(PAGE_UP, "Page Up", "PGUP");
        key(TAB, "Tab", "TAB");
        key(Q, "Q", "Q");
        key(W, "W", "W");
        key(E, "E", "E");
        key(R, "R", "R");
        key(T, "T", "T");
        key(Y, "Y", "Y");
        key(U, "U", "U");
        key(I, "I", "I");
        key(O, "O", "O");
        key(P, "P", "P");
        key(LEFT_BRACKET, "Left bracket", "[");
        key(RIGHT_BRACKET, "Right bracket", "]");
        key(BACKSLASH, "Backslash / pipe", "\\");
        key(DELETE, "Delete", "DEL");
        key(END, "End", "END");
        key(PAGE_DOWN, "Page Down", "PGDN");
        key(CAPS_LOCK, "Caps Lock", "CAPS");
        key(A, "A", "A");
        key(S, "S", "S");
        key(D, "D", "D");
        key(F, "F", "F");
        key(G, "G", "G");
        key(H, "H", "H");
        key(J, "J", "J");
        key(K, "K", "K");
        key(L, "L", "L");
        key(SEMICOLON, "Semicolon / colon", ";");
        key(APOSTROPHE, "Apostrophe / quote", "'");
        key(ENTER, "Enter", "ENTER");
        key(SHIFT_LEFT, "Left Shift", "LSHIFT");
        key(Z, "Z", "Z");
        key(X, "X", "X");
        key(C, "C", "C");
        key(V, "V", "V");
        key(B, "B", "B");
        key(N, "N", "N");
        key(M, "M", "M");
        key(COMMA, "Comma / less than", ",");
        key(PERIOD, "Period / greater than", ".");
        key(SLASH, "Slash / question", "/");
        key(SHIFT_RIGHT, "Right Shift", "RSHIFT");
        key(UP, "Up Arrow", "UP");
        key(CTRL_LEFT, "Left Control", "LCTRL");
        key(META_LEFT, "Left Windows", "LWIN");
        key(ALT_LEFT, "Left Alt", "LALT");
        key(SPACE, "Space", "SPACE");
        key(ALT_RIGHT, "Right Alt", "RALT");
        key(META_RIGHT, "Right Windows", "RWIN");
        key(MENU, "Application Menu", "MENU");
        key(CTRL_RIGHT, "Right Control", "RCTRL");
        key(LEFT, "Left Arrow", "LEFT");
        key(DOWN, "Down Arrow", "DOWN");
        key(RIGHT, "Right Arrow", "RIGHT");
        key(NUM_LOCK, "Num Lock", "NUM LOCK");
        key(NUMPAD_DIVIDE, "Numpad Divide", "NUM /");
        key(NUMPAD_MULTIPLY, "Numpad Multiply", "NUM *");
        key(NUMPAD_SUBTRACT, "Numpad Minus", "NUM -");
        key(NUMPAD_0, "Numpad 0", "NUM 0");
        key(NUMPAD_1, "Numpad 1", "NUM 1");
        key(NUMPAD_2, "Numpad 2", "NUM 2");
        key(NUMPAD_3, "Numpad 3", "NUM 3");
        key(NUMPAD_4, "Numpad 4", "NUM 4");
        key(NUMPAD_5, "Numpad 5", "NUM 5");
        key(NUMPAD_6, "Numpad 6", "NUM 6");
        key(NUMPAD_7, "Numpad 7", "NUM 7");
        key(NUMPAD_8, "Numpad 8", "NUM 8");
        key(NUMPAD_9, "Numpad 9", "NUM 9");
        key(NUMPAD_ADD, "Numpad Plus", "NUM +");
        key(NUMPAD_ENTER, "Numpad Enter", "NUM ENT");
        key(NUMPAD_PERIOD, "Numpad Decimal", "NUM .");
        // Copying into a new ArrayList before wrapping makes ALL independent of later map changes,
        // although the map is only written during this block.
        ALL = Collections.unmodifiableList(new ArrayList<>(BY_CODE.values()));
        // There are exactly 104 key() calls above, so adding or removing a key needs this number
        // changed too, or class initialization fails.
        if (ALL.size() != 104) {
            throw new ExceptionInInitializerError("PC key catalog is "
                    + ALL.size());
        }
    }

    /**
     * Registers one key; put returns the previous mapping, so a non-null result means the code was
     * already registered. Throwing ExceptionInInitializerError from static initialization makes
     * the class unusable, so a catalog mistake fails at first use and is not silently ignored.
     */
    private static void key(int code, String name, String shortName) {
        if (code <= UNKNOWN
                || BY_CODE.put(code, new Key(code, name, shortName)) != null) {
            throw new ExceptionInInitializerError("duplicate/invalid control key "
                    + code);
        }
    }

    private ControlKeys() {}

    /**
     * Returns the shared unmodifiable list, so callers cannot add, remove or reorder keys through
     * it.
     */
    static List<Key> all() {
        return ALL;
    }

    /**
     * True only for the 104 registered codes; UNKNOWN and any code absent from the static block
     * return false.
     */
    static boolean isSupported(int keyCode) {
        return BY_CODE.containsKey(keyCode);
    }

    /**
     * Gives the long descriptive name, or "UNBOUND" for any code not in the catalog, including
     * UNKNOWN.
     */
    static String nameOf(int keyCode) {
        Key key = BY_CODE.get(keyCode);
        return key == null ? "UNBOUND" : key.name;
    }

    /**
     * Gives the compact name, or "?" for any code not in the catalog.
     */
    static String shortNameOf(int keyCode) {
        Key key = BY_CODE.get(keyCode);
        return key == null ? "?" : key.shortName;
    }

    /**
     * Returns the shortest text that fits on a key cap. Numpad digits become a bare digit, for
     * example NUMPAD_3 (147) minus NUMPAD_0 (144) gives "3". Left and right modifiers collapse to
     * one word, and everything else falls back to shortNameOf, so unregistered codes show "?".
     */
    static String keycap(int keyCode) {
        // The range test relies on NUMPAD_0 through NUMPAD_9 being the consecutive codes 144 to
        // 153.
        if (keyCode >= NUMPAD_0 && keyCode <= NUMPAD_9) {
            return String.valueOf(keyCode - NUMPAD_0);
        }
        switch (keyCode) {
            case BACKSPACE: return "BACKSPACE";
            case NUM_LOCK: return "NUM";
            case NUMPAD_ENTER: return "ENTER";
            case NUMPAD_DIVIDE: return "/";
            case NUMPAD_MULTIPLY: return "*";
            case NUMPAD_SUBTRACT: return "-";
            case NUMPAD_ADD: return "+";
            case NUMPAD_PERIOD: return ".";
            case ESCAPE: return "ESC";
            case DELETE: return "DEL";
            case CAPS_LOCK: return "CAPS";
            case SCROLL_LOCK: return "SCROLL";
            case UP: return "UP";
            case DOWN: return "DOWN";
            case LEFT: return "LEFT";
            case RIGHT: return "RIGHT";
            case SHIFT_LEFT:
            case SHIFT_RIGHT: return "SHIFT";
            case CTRL_LEFT:
            case CTRL_RIGHT: return "CTRL";
            case ALT_LEFT:
            case ALT_RIGHT: return "ALT";
            case META_LEFT:
            case META_RIGHT: return "WIN";
            default: return shortNameOf(keyCode);
        }
    }

    /**
     * Formats a primary key plus an optional modifier. An unsupported primary yields "NEW", and
     * the modifier is appended only when it is registered. For example, A (29) with SHIFT_LEFT
     * (59) gives "A+LSHIFT", and A with UNKNOWN gives "A".
     */
    static String chordLabel(int primary, int modifier) {
        if (!isSupported(primary)) return "NEW";
        return shortNameOf(primary) + (isSupported(modifier)
                ? "+" + shortNameOf(modifier) : "");
    }

    /**
     * Only the primary, secondary and tertiary MotionEvent buttons get names; any other button
     * value gives "?".
     */
    static String mouseLabel(int button) {
        if (button == MotionEvent.BUTTON_PRIMARY) return "LMB";
        if (button == MotionEvent.BUTTON_SECONDARY) return "RMB";
        if (button == MotionEvent.BUTTON_TERTIARY) return "MMB";
        return "?";
    }

    /**
     * A nonzero mouse button takes priority, so the key codes are ignored even when set. An
     * unrecognized mouse button therefore shows "?" and not the key chord.
     */
    static String bindingLabel(int primary, int modifier, int mouseButton) {
        if (mouseButton != UNKNOWN) {
            return mouseLabel(mouseButton);
        }
        return chordLabel(primary, modifier);
    }

    /**
     * Sanitizes free-text labels: null becomes "", ISO control characters are dropped, and at most
     * 16 code points are kept before trimming. Counting by code point keeps surrogate pairs whole.
     * Because the trim runs after the cut, leading spaces use up part of the 16, so "\tJump\n"
     * becomes "Jump" but a label starting with spaces may come out shorter than 16.
     */
    static String cleanLabel(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int index = 0, length = 0;
             index < value.length() && length < 16; ) {
            int cp = value.codePointAt(index);
            index += Character.charCount(cp);
            // Skipped control characters do not increase length, so they never count toward the
            // 16-code-point limit.
            if (Character.isISOControl(cp)) continue;
            out.appendCodePoint(cp);
            length++;
        }
        return out.toString().trim();
    }

    /**
     * Exactly eight codes count as modifiers: the left and right Shift, Control, Alt and Windows
     * keys.
     */
    static boolean isModifier(int keyCode) {
        return keyCode == SHIFT_LEFT || keyCode == SHIFT_RIGHT
                || keyCode == CTRL_LEFT || keyCode == CTRL_RIGHT
                || keyCode == ALT_LEFT || keyCode == ALT_RIGHT
                || keyCode == META_LEFT || keyCode == META_RIGHT;
    }

    /**
     * Immutable catalog entry holding a registered code with its long and short display names.
     */
    static final class Key {
        final int code;
        final String name;
        final String shortName;

        Key(int code, String name, String shortName) {
            this.code = code;
            this.name = name;
            this.shortName = shortName;
        }
    }
}

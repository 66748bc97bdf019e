package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the touch controls: key reference counts, stored custom buttons, key names. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    @Test public void keyStateCountsOwnersAndReleasesNewestFirst() {
        List<String> sent = new ArrayList<>();
        TouchKeyState keys = new TouchKeyState((code, down) -> sent.add((down ? "+" : "-") + code));
        keys.set(KeyEvent.KEYCODE_W, true);
        keys.set(KeyEvent.KEYCODE_W, true);
        keys.set(KeyEvent.KEYCODE_W, false);
        assertTrue(keys.isDown(KeyEvent.KEYCODE_W));
        assertEquals(1, keys.owners(KeyEvent.KEYCODE_W));
        keys.set(KeyEvent.KEYCODE_W, false);
        keys.set(KeyEvent.KEYCODE_W, false);
        keys.set(0, true);
        keys.set(KeyEvent.KEYCODE_A, true);
        keys.set(KeyEvent.KEYCODE_SHIFT_LEFT, true);
        keys.set(KeyEvent.KEYCODE_SHIFT_LEFT, true);
        keys.releaseAll();
        assertEquals(List.of("+51", "-51", "+29", "+59", "-59", "-29"), sent);
        assertFalse(keys.isDown(KeyEvent.KEYCODE_SHIFT_LEFT));
    }

    @Test public void customButtonsDropBadEntriesAndKeepLimits() {
        List<CustomButtonStore.Entry> read = CustomButtonStore.decode("[{\"id\":1,\"key1\":45,\"x\":1.2,\"y\":0.5,"
                + "\"size\":3.5,\"label\":\"Go\\u0001Go\"},{\"id\":1,\"key1\":46},{\"id\":0,\"key1\":46},"
                + "{\"id\":2,\"key1\":45,\"key2\":45},{\"id\":3,\"key1\":45,\"mouse\":1},{\"id\":4,\"mouse\":8},"
                + "{\"id\":5,\"mouse\":2},\"junk\"]");
        assertEquals(2, read.size());
        assertEquals(-1f, read.get(0).x, 0f);
        assertEquals(0.5f, read.get(0).y, 0f);
        assertEquals(2f, read.get(0).size, 0f);
        assertEquals("GoGo", read.get(0).label);
        assertEquals(MotionEvent.BUTTON_SECONDARY, read.get(1).mouseButton);
        assertEquals(0, CustomButtonStore.decode("not json").size());
        List<CustomButtonStore.Entry> many = new ArrayList<>();
        for (int id = 1; id <= 30; id++) many.add(new CustomButtonStore.Entry(id, KeyEvent.KEYCODE_A, 0));
        many.get(0).size = 0.1f;
        List<CustomButtonStore.Entry> back = CustomButtonStore.decode(CustomButtonStore.encode(many));
        assertEquals(CustomButtonStore.MAX_BUTTONS, back.size());
        assertEquals(0.6f, back.get(0).size, 0f);
        assertEquals(0.1f, many.get(0).size, 0f);
        assertEquals("[]", CustomButtonStore.encode(null));
    }

    @Test public void keyNamesAndLabels() {
        assertEquals("A+LSHIFT", ControlKeys.chordLabel(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertEquals("NEW", ControlKeys.chordLabel(ControlKeys.UNKNOWN, KeyEvent.KEYCODE_A));
        assertEquals("RMB", ControlKeys.bindingLabel(KeyEvent.KEYCODE_A, 0, MotionEvent.BUTTON_SECONDARY));
        assertEquals("?", ControlKeys.mouseLabel(3));
        assertEquals("7", ControlKeys.keycap(KeyEvent.KEYCODE_NUMPAD_7));
        assertEquals("SHIFT", ControlKeys.keycap(KeyEvent.KEYCODE_SHIFT_RIGHT));
        assertEquals("UNBOUND", ControlKeys.nameOf(ControlKeys.UNKNOWN));
        assertEquals("?", ControlKeys.shortNameOf(-5));
        assertEquals("", ControlKeys.cleanLabel(" ".repeat(16) + "X"));
        assertEquals("A".repeat(16), ControlKeys.cleanLabel("A".repeat(20)));
        assertTrue(ControlKeys.isModifier(KeyEvent.KEYCODE_META_RIGHT));
        assertFalse(ControlKeys.isModifier(KeyEvent.KEYCODE_CAPS_LOCK));
        assertFalse(ControlKeys.isSupported(ControlKeys.UNKNOWN));
    }
}

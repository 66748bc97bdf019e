/*
 * Tests the layout editor, TouchLayoutActivity, in which TouchControls is the only content child.
 * Buttons are dragged, resized, renamed, hidden, added, rebound and removed through the editor's
 * rects. The result must be stored in the controls preferences and rebuilt by a fresh
 * TouchControls. Rects are read by reflection after a draw, and key choices go through the
 * on-screen keyboard, which is finished with its done rect.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TouchLayoutTest {
    /**
     * The number used in the JUMP button's preference keys, as in size5 and pos5x.
     */
    private static final int JUMP = 5;
    private SharedPreferences prefs;
    private TouchLayoutActivity activity;
    private TouchControls controls;

    @Before public void open() throws Exception {
        Phone.addStorage();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    private void openEditor() {
        activity = Robolectric.buildActivity(TouchLayoutActivity.class).setup().get();
        // Unlike the game screen there is no surface here, so the controls are child 0.
        controls = (TouchControls) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Object button(String label) throws Exception {
        for (Object button : (List<?>) Phone.field(controls, "allButtons")) {
            if (label.equals(Phone.field(button, "label"))) return button;
        }
        throw new AssertionError("no button " + label);
    }

    private void touch(int action, float x, float y) {
        Phone.touch(controls, action, x, y);
    }

    private void tap(float x, float y) {
        Phone.tap(controls, x, y);
    }

    /**
     * Draws first so the rect reflects the editor's current state; an empty rect means the control
     * is not shown, and tapping its centre would hit nothing intended.
     */
    private void tap(String rect) throws Exception {
        Phone.draw(controls);
        RectF r = (RectF) Phone.field(controls, rect);
        assertFalse(rect + " is not drawn", r.isEmpty());
        tap(r.centerX(), r.centerY());
    }

    private void tapButton(String label) throws Exception {
        Object button = button(label);
        tap(Phone.number(button, "cx"), Phone.number(button, "cy"));
    }

    /**
     * Taps every cap whose id matches each code in turn, then taps done to close the keyboard and
     * apply the choice.
     */
    private void pick(int... codes) throws Exception {
        Object keyboard = Phone.field(controls, "keyboard");
        for (int code : codes) {
            for (Object cap : (List<?>) Phone.field(keyboard, "caps")) {
                if ((int) Phone.field(cap, "id") == code) {
                    RectF r = (RectF) Phone.field(cap, "rect");
                    tap(r.centerX(), r.centerY());
                }
            }
        }
        RectF done = (RectF) Phone.field(keyboard, "doneRect");
        tap(done.centerX(), done.centerY());
    }

    @Test public void editorChangesAreSavedAndReadBackByNewControls() throws Exception {
        openEditor();
        Phone.draw(controls);
        Object jump = button("JUMP"), enter = button("ENTER");
        // Dropping JUMP 5 px to the right of ENTER's centre line snaps it onto that line, within
        // 0.01 px.
        touch(MotionEvent.ACTION_DOWN, Phone.number(jump, "cx"), Phone.number(jump, "cy"));
        touch(MotionEvent.ACTION_MOVE, Phone.number(enter, "cx") + 5, 400);
        touch(MotionEvent.ACTION_UP, Phone.number(enter, "cx") + 5, 400);
        assertEquals(Phone.number(enter, "cx"), Phone.number(jump, "cx"), 0.01f);
        // One step larger and two smaller leave JUMP saved at size 0.9.
        tap("biggerRect");
        tap("smallerRect");
        tap("smallerRect");
        tap("textRect");
        // The label dialog's text field is found by a search of its views and confirmed with the
        // positive button, then the looper runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEdit(dialog);
        input.setText("HOP");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        tap("hideRect");

        // Adding picks Q for a new custom button labelled Q; binding then picks Q and E for the
        // selected button, which is read back later as E.
        tap("addRect");
        pick(KeyEvent.KEYCODE_Q);
        assertEquals("Q", Phone.field(Phone.field(controls, "selected"), "label"));
        tap("bindRect");
        pick(KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_E);
        tap("addRect");
        pick(KeyEvent.KEYCODE_W);
        tap("removeRect");
        assertEquals(2, ((List<?>) Phone.field(controls, "customButtons")).size());
        tap("removeRect");
        assertEquals(1, ((List<?>) Phone.field(controls, "customButtons")).size());
        // Done closes the editor, and by then the preferences must hold JUMP's label, size and
        // hidden flag.
        tap("doneRect");
        assertTrue(activity.isFinishing());

        assertEquals("HOP", prefs.getString("label" + JUMP, ""));
        assertEquals(0.9f, prefs.getFloat("size" + JUMP, 0), 0.001f);
        assertTrue(prefs.getBoolean("hide" + JUMP, false));
        // A new TouchControls on the same activity reads the stored layout; a positive customX
        // shows the dragged position came back.
        controls = new TouchControls(activity);
        Object reread = button("HOP");
        assertEquals(0.9f, Phone.number(reread, "size"), 0.001f);
        assertTrue((boolean) Phone.field(reread, "hidden"));
        assertTrue(Phone.number(reread, "customX") > 0);
        assertEquals(KeyEvent.KEYCODE_E, (int) Phone.field(button("E"), "keycode"));
    }

    /**
     * Breadth-first walk of the dialog's view tree that returns the first EditText.
     */
    private static EditText findEdit(AlertDialog dialog) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof EditText) return (EditText) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no text field");
    }

    @Test public void resetLimitAndBackSaves() throws Exception {
        // Fills the list with 24 custom buttons labelled B1 to B24, all bound to A, and gives JUMP
        // a stored size and label.
        StringBuilder full = new StringBuilder("[");
        for (int id = 1; id <= 24; id++) {
            full.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"key1\":")
                    .append(KeyEvent.KEYCODE_A).append(",\"label\":\"B").append(id).append("\"}");
        }
        prefs.edit().putString("custom_buttons_v1", full.append("]").toString())
                .putFloat("size" + JUMP, 1.5f).putString("label" + JUMP, "HOP").commit();
        openEditor();
        // With 24 custom buttons already present, the add rect opens no keyboard.
        tap("addRect");
        assertFalse(isKeyboardVisible());
        // Reset removes JUMP's stored size and label and drops the custom labels, so the first
        // custom button shows its key, A.
        tap("resetRect");
        assertFalse(prefs.contains("size" + JUMP));
        assertEquals("JUMP", Phone.field(button("JUMP"), "label"));
        assertEquals("A", Phone.field(((List<?>) Phone.field(controls, "customButtons")).get(0), "label"));
        Object jump = button("JUMP");
        // Dragging JUMP to 700, 300 and pressing back saves, just as done does. x is stored as a
        // fraction of the width: 700 / 1280 ≈ 0.547.
        touch(MotionEvent.ACTION_DOWN, Phone.number(jump, "cx"), Phone.number(jump, "cy"));
        touch(MotionEvent.ACTION_MOVE, 700, 300);
        touch(MotionEvent.ACTION_UP, 700, 300);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(700f / 1280f, prefs.getFloat("pos" + JUMP + "x", -1), 0.01f);
    }

    private boolean isKeyboardVisible() throws Exception {
        return ((TouchKeyboard) Phone.field(controls, "keyboard")).isVisible();
    }
}

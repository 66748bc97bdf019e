/*
 * Stands in for the device in Robolectric tests. It gives each test a temporary external storage,
 * reads and writes files, and reaches the screen's custom views. The views keep their hit areas
 * and scroll state in private fields that are filled while drawing, so each tap first lays the
 * view out at 1280 by 720 and draws it, then reads the area by reflection and sends touch events
 * to its centre. Taps, drags and waits run the main looper so that posted work finishes before a
 * test checks the result.
 */
package com.valriria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The phone's part of a test: storage, files, drawing, taps and waiting for background work. */
final class Phone {
    private Phone() {}

    static File addStorage() throws Exception {
        // A new temporary folder on every call, registered both as the external storage directory
        // and as an external dir.
        File root = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        return root;
    }

    static File write(File file, String text) throws Exception {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File file, byte[] bytes) throws Exception {
        // Creates any missing parent folders, so a test can write deep paths such as a mod's
        // lib/arm64-v8a folder in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static View content(Activity activity) {
        // The screen's own view is taken to be the first child of the content frame.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    static SetupView setupView(Activity activity) {
        return (SetupView) content(activity);
    }

    static String said(Activity activity) {
        // Each screen announces its status through the content description, which the tests read
        // as its spoken text; with none set this returns "null".
        return String.valueOf(content(activity).getContentDescription());
    }

    /** Lays the view out at 1280x720 and draws it, so that its hit areas are recorded. */
    static void draw(View view) {
        // The 1280 by 720 size matches the tests' w1280dp-h720dp landscape qualifier, which at
        // mdpi is one pixel per dp.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
    }

    /** A private field of the program's own objects, for what a test can't reach otherwise. */
    static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the object's runtime class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A hit area that the view recorded while drawing, by field name and optional index. */
    static RectF area(Object view, String field, int... index) throws Exception {
        Object value = field(view, field);
        // With no index the field must hold one RectF; with one it must be a RectF array, and the
        // index picks the entry.
        return index.length == 0 ? (RectF) value : ((RectF[]) value)[index[0]];
    }

    /** Draws the view, then taps the middle of the named hit area. */
    static void tap(View view, String field, int... index) throws Exception {
        draw(view);
        RectF r = area(view, field, index);
        // An empty rectangle means the control was not drawn this frame, so tapping it would hit
        // something else.
        if (r.isEmpty()) throw new AssertionError(field + " is not drawn");
        tap(view, r.centerX(), r.centerY());
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // The down and up share one timestamp; idling the looper runs whatever the tap posted.
        ShadowLooper.idleMainLooper();
    }

    /** One event of a single finger. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws the view and taps the named hit area, first dragging the content until it shows. */
    static void tapInContent(View view, String field, int... index) throws Exception {
        // At most 60 drags of 150 px each. A target above the content band is brought down with a
        // downward drag, one below it with an upward drag, and it is tapped once it lies fully
        // inside contentTop to contentBottom.
        for (int drag = 0; drag < 60; drag++) {
            draw(view);
            RectF r = area(view, field, index);
            if (r == null || r.isEmpty()) throw new AssertionError(field + " is not drawn");
            float top = number(view, "contentTop"), bottom = number(view, "contentBottom");
            if (r.top >= top && r.bottom <= bottom) {
                tap(view, r.centerX(), r.centerY());
                return;
            }
            drag(view, r.top < top ? 150 : -150);
        }
        throw new AssertionError(field + " can't be scrolled into view");
    }

    static float number(Object view, String field) throws Exception {
        // The field must hold a float; the boxed value is cast and unboxed.
        return (float) field(view, field);
    }

    /** Drags a finger down the middle of the view by dy (negative: up, which scrolls down). */
    static void drag(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        // Starts at 300 for a downward drag and at 600 for an upward one, so that a move of a few
        // hundred pixels stays on the 720 px screen.
        float x = 640, y = dy > 0 ? 300 : 600;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five even moves over 500 ms: with dy = -150 the finger passes 570, 540, 510, 480 and
            // 450.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 100, MotionEvent.ACTION_MOVE,
                    x, y + dy * step / 5, 0));
        }
        // The finger rests before it lifts, so the drag ends without a fling.
        for (int rest = 1; rest <= 5; rest++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500 + rest * 100,
                    MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        // The up comes 1100 ms after the down, after the 500 ms rest.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The text that the view draws, in drawing order. */
    static String drawnText(View view) {
        // The first pass lays the view out and records its state; the second draws into a canvas
        // that writes down text instead of painting it.
        draw(view);
        StringBuilder text = new StringBuilder();
        // Every drawText and drawTextRun form adds one line with the drawn range, so a view that
        // splits a label across calls shows it as several lines.
        view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String s, float x, float y, android.graphics.Paint p) {
                text.append(s).append('\n');
            }
            @Override public void drawText(String s, int start, int end, float x, float y,
                                           android.graphics.Paint p) {
                text.append(s, start, end).append('\n');
            }
            @Override public void drawText(CharSequence s, int start, int end, float x, float y,
                                           android.graphics.Paint p) {
                text.append(s, start, end).append('\n');
            }
            @Override public void drawText(char[] s, int index, int count, float x, float y,
                                           android.graphics.Paint p) {
                text.append(s, index, count).append('\n');
            }
            @Override public void drawTextRun(CharSequence s, int start, int end, int contextStart,
                    int contextEnd, float x, float y, boolean rtl, android.graphics.Paint p) {
                text.append(s, start, end).append('\n');
            }
            @Override public void drawTextRun(char[] s, int index, int count, int contextIndex,
                    int contextCount, float x, float y, boolean rtl, android.graphics.Paint p) {
                text.append(s, index, count).append('\n');
            }
        });
        return text.toString();
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Counted, not timed: Robolectric's clock stands still in this package.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            // About 1000 rounds of 20 ms, some 20 seconds of real time, before giving up.
            if (wait > 1000) throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs what the last change posted to the main thread.
        ShadowLooper.idleMainLooper();
    }
}

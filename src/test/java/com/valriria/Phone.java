package com.valriria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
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
        File root = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        return root;
    }

    static File write(File file, String text) throws Exception {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static View content(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    static SetupView setupView(Activity activity) {
        return (SetupView) content(activity);
    }

    static String said(Activity activity) {
        return String.valueOf(content(activity).getContentDescription());
    }

    /** Lays the view out at 1280x720 and draws it, so that its hit areas are recorded. */
    static void draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
    }

    /** A hit area that the view recorded while drawing, by field name and optional index. */
    static RectF area(Object view, String field, int... index) throws Exception {
        Field f = view.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(view);
        return index.length == 0 ? (RectF) value : ((RectF[]) value)[index[0]];
    }

    /** Draws the view, then taps the middle of the named hit area. */
    static void tap(View view, String field, int... index) throws Exception {
        draw(view);
        RectF r = area(view, field, index);
        if (r.isEmpty()) throw new AssertionError(field + " is not drawn");
        tap(view, r.centerX(), r.centerY());
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Counted, not timed: Robolectric's clock stands still in this package.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait > 1000) throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        if (Looper.myLooper() != null) ShadowLooper.idleMainLooper();
    }
}

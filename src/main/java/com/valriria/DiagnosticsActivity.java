/*
 * Builds a black, scrollable, selectable monospace page that lists the log sections in LOGS order.
 * onCreate only sets up the view with a placeholder text. Each onResume calls reload, which reads
 * every log on its own thread and posts the finished report back, so returning to the screen
 * refreshes it. Immersive mode is applied again on create, on resume and whenever the window
 * regains focus. finish plays the exit transition that pairs with the one started in onCreate.
 */
package com.valriria;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the tail of each diagnostic log that LauncherLog knows, in its order.
 */
public final class DiagnosticsActivity extends Activity {
    /**
     * The array order fixes the order of sections in the report. Each id is passed unchanged to
     * LauncherLog.read.
     */
    private static final String[] LOGS = {"native", "prev", "dxvk", "tour", "journal", "result"};

    /**
     * Written only on the UI thread: once in onCreate, then from the runnable that reload posts.
     */
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        ImmersiveMode.apply(this);
        window.setStatusBarColor(0xff000000);
        window.setNavigationBarColor(0xff000000);
        text = new TextView(this);
        text.setTextColor(0xffe8e8e8);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        text.setPadding(32, 32, 32, 32);
        text.setText("Reading logs...");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff000000);
        scroll.addView(text);
        setContentView(scroll);
        LauncherMotion.transition(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveMode.apply(this);
        reload();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveMode.apply(this);
    }

    @Override public void finish() { super.finish(); LauncherMotion.finishTransition(this); }

    /** Reads the logs off the UI thread; the result is dropped if the activity is gone. */
    private void reload() {
        new Thread(() -> {
            // A fresh builder on every call, so each resume replaces the whole text rather than
            // appending to it.
            StringBuilder report = new StringBuilder("DIAGNOSTICS\n");
            for (String id : LOGS) {
                LauncherLog.Entry entry = LauncherLog.read(getFilesDir(), getExternalFilesDir(null), id);
                report.append("\n== ").append(entry.name).append(" ==\n");
                if (!entry.path.isEmpty()) report.append(entry.path).append('\n');
                if (entry.truncated) report.append("(only the last 512 KiB shown)\n");
                // When an entry has an error, its message replaces the content. The header and
                // path lines above are still written first.
                report.append(entry.error.isEmpty() ? entry.content : entry.error).append('\n');
            }
            runOnUiThread(() -> {
                // The read can outlast the activity, so a report that arrives after destruction is
                // dropped rather than set on a dead view.
                if (!isDestroyed()) text.setText(report);
            });
        }, "diagnostics-read").start();
    }
}

/*
 * Fills the native log with more than LauncherLog.MAX_BYTES, resumes the diagnostics page and
 * checks the report it shows. The report must show that log's name and path, the truncation note
 * and its newest line, and it must report a log that has never been written.
 */
package com.valriria;

import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Test public void showsLogTailsAndAbsentLogs() throws Exception {
        Phone.addStorage();
        ActivityController<DiagnosticsActivity> controller =
                Robolectric.buildActivity(DiagnosticsActivity.class).create();
        DiagnosticsActivity activity = controller.get();
        StringBuilder big = new StringBuilder();
        while (big.length() <= LauncherLog.MAX_BYTES) big.append("old line\n");
        Phone.write(new File(activity.getFilesDir(), "proto-native.log"), big + "engine started\n");
        controller.start().resume();
        TextView text = (TextView) ((ScrollView) Phone.content(activity)).getChildAt(0);
        // reload works on a background thread and sets the whole report at once, so seeing the
        // journal section means every section, including result, is present.
        Phone.waitFor(() -> text.getText().toString().contains("journal.log"));
        String shown = text.getText().toString();
        assertTrue(shown.contains("proto-native.log ==\n" + activity.getFilesDir()));
        assertTrue(shown.contains("(only the last 512 KiB shown)\n"));
        assertTrue(shown.contains("engine started"));
        assertTrue(shown.contains("tour/result.txt ==\nLog has not been created yet"));
    }
}

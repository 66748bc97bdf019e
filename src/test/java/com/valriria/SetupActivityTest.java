package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Before public void phone() throws Exception { Phone.addStorage(); }

    @Test public void reportsReadyOnlyWithBothGameFiles() throws Exception {
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity activity = controller.get();
        File game = new File(activity.getExternalFilesDir(null), "game");
        Phone.write(new File(game, GameFiles.DLL), "dll");
        controller.pause().resume();
        assertTrue(Phone.setupView(activity).getContentDescription().toString().contains("Missing proto_uv.dat"));
        Phone.write(new File(game, GameFiles.UV), "uv");
        controller.pause().resume();
        assertTrue(Phone.setupView(activity).getContentDescription().toString().contains("Ready to play"));
    }
}

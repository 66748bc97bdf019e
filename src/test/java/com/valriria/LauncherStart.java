/*
 * Starts SetupActivity on Robolectric with native graphics, using an external storage folder under
 * target. It lays the decor view out at exactly 1280x720, draws it into one PNG and prints the
 * image path and the setup view's accessibility description. Nothing is asserted.
 */
package com.valriria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the launcher on Robolectric as a phone would. Device storage is
 * target/phone-storage (game files go in its Prototype folder); the screen lands in
 * target/start/setup.png. Run it with: mvn test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LauncherStart {
    @Test public void start() throws Exception {
        File storage = new File("target/phone-storage").getAbsoluteFile();
        // Created before the activity is built, so the folder is already present when the launcher
        // starts.
        new File(storage, "Prototype").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Measured and laid out by hand with EXACTLY specs, so the view fills the 1280x720 bitmap
        // whatever size the window reports.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1280, 720);
        Bitmap picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/start/setup.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        System.out.println("Accessibility: " + Phone.setupView(activity).getContentDescription());
    }
}

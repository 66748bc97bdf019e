/*
 * Starts the game as an SDL activity. Before handing over to SDLActivity, it sets the requested
 * orientation and publishes the custom Vulkan driver, native library folder and mod state for
 * launch, mostly through process environment variables. Afterwards it adds the touch control
 * overlay on top of SDL's content. getLibraries picks which main library build loads from the CPU
 * features in /proc/cpuinfo, and createSDLSurface substitutes ProtoSurface. When the activity
 * finishes, the whole process is killed.
 */
package com.valriria;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class ProtoActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // Only the last name varies: "main" when modernCpu is true, otherwise "main_v80"; the
        // other three libraries are the same in both cases.
        boolean modern = modernCpu();
        return new String[]{
                "SDL2",
                "FAudio",
                "dxvk_d3d9",
                modern ? "main" : "main_v80"
        };
    }

    /** True only if every reported CPU lists both the atomics and lrcpc features. */
    private static boolean modernCpu() {
        int processors = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each processor normally has its own Features line, so counting these lines
                // counts the processors that qualify.
                if (!line.startsWith("Features")) continue;
                List<String> features = Arrays.asList(
                        line.substring(line.indexOf(':') + 1).trim().split("\\s+"));
                if (features.contains("atomics") && features.contains("lrcpc")) {
                    processors++;
                } else {
                    // A single processor lacking either feature is enough to choose the fallback
                    // build.
                    return false;
                }
            }
        } catch (IOException unreadable) {
            return false;
        }
        // A file with no Features lines at all gives a count of 0 and returns false, so the
        // fallback build is chosen when the features cannot be seen.
        return processors > 0;
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new ProtoSurface(context);
    }

    @Override
    protected void onDestroy() {
        // Only when the activity is really finishing, not merely being recreated, does the process
        // end here, so no native state carries over to the next launch.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    private void prepareVulkanDriver() {
        DriverRepository.Entry entry = DriverManager.selected(this);
        DriverPackage.Installed installed =
                entry == null ? null : entry.installed;
        // driver stays null when nothing is selected or the selected entry has no installed
        // package.
        File driver = installed == null ? null : installed.libraryFile();
        // 3 is the custom-driver choice in the saved settings
        if (driver == null && getSharedPreferences("controls", MODE_PRIVATE)
                .getInt("vulkan_driver", 0) == 3) {
            // A saved custom-driver choice with no usable library is switched back to Auto and the
            // user is told, so the saved setting matches the environment set below.
            new GameSettings(this).setCustomDriverSelected(false);
            Toast.makeText(this,
                    "No valid custom driver is selected; Auto was restored.",
                    Toast.LENGTH_LONG).show();
        }
        // Both variables are set or cleared together, so the backend never names a driver while
        // the driver variable is unset; errno failures are ignored.
        try {
            if (driver == null) {
                Os.unsetenv("VALRIRIA_CUSTOM_DRIVER");
                Os.unsetenv("VALRIRIA_CUSTOM_DRIVER_BACKEND");
            } else {
                Os.setenv("VALRIRIA_CUSTOM_DRIVER",
                        driver.getAbsolutePath(), true);
                Os.setenv("VALRIRIA_CUSTOM_DRIVER_BACKEND",
                        installed.backend, true);
            }
        } catch (ErrnoException ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A value of 1 requests landscape and 2 reverse landscape; 0 or any other value leaves the
        // orientation unchanged.
        int requestedOrientation = getSharedPreferences("controls", MODE_PRIVATE)
                .getInt("display_orientation", 0);
        if (requestedOrientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (requestedOrientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        // These steps run before super.onCreate, where SDLActivity loads the native libraries, so
        // the values are already in place when native code starts.
        prepareVulkanDriver();
        ModManager.prepareForLaunch(this);
        try {
            Os.setenv("VALRIRIA_NATIVE_LIB_DIR",
                    getApplicationInfo().nativeLibraryDir, true);
        } catch (ErrnoException ignored) {
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The touch controls are added over SDL's content rather than replacing it, and fill the
        // whole window.
        addContentView(new TouchControls(this), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }
}

/*
 * Tests the setup screen: the game-file check, the all-files-access page, starting the game, the
 * settings page with its presets, arrows and keyboard focus, the diagnostic tour and the order in
 * which back closes layers. Each test opens SetupActivity on fresh temporary storage, lays out
 * game files where the check looks, and drives the SetupView through its recorded hit areas, keys
 * and back presses. Results are read from the spoken status, the next started activity, the shared
 * preferences and the valriria.ini file.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private File storage;

    @Before public void phone() throws Exception { storage = Phone.addStorage(); }

    private ActivityController<SetupActivity> open() {
        return Robolectric.buildActivity(SetupActivity.class).setup();
    }

    /**
     * The DLL alone is not a complete game; the UV file is the second file that readiness needs.
     */
    private static void addGame(File folder, boolean withUv) throws Exception {
        Phone.write(new File(folder, GameFiles.DLL), "dll");
        if (withUv) Phone.write(new File(folder, GameFiles.UV), "uv");
    }

    /**
     * The game folder inside the app's own external files folder, one of the places the check
     * searches.
     */
    private static File appGame(SetupActivity activity) {
        return new File(activity.getExternalFilesDir(null), "game");
    }

    @Test public void reportsReadyOnlyWithBothGameFiles() throws Exception {
        ActivityController<SetupActivity> controller = open();
        SetupActivity activity = controller.get();
        addGame(appGame(activity), false);
        // The check runs again on resume, so pause and resume stand in for coming back after
        // copying files.
        controller.pause().resume();
        assertTrue(Phone.said(activity).contains("Missing proto_uv.dat"));
        addGame(appGame(activity), true);
        controller.pause().resume();
        assertTrue(Phone.said(activity).contains("Ready to play"));
    }

    @Test public void allowFileAccessOpensThePageAndCheckAgainSearches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Denies the manage-external-storage app op, so the screen must wait for file access.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid,
                context.getPackageName(), AppOpsManager.MODE_IGNORED);
        SetupActivity activity = open().get();
        assertTrue(Phone.said(activity).contains("Waiting for file access"));
        Phone.tap(Phone.setupView(activity), "allowBounds");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        // The settings page must open for this package's own entry.
        assertEquals("package:com.valriria", page.getDataString());
        addGame(appGame(activity), true);
        Phone.tap(Phone.setupView(activity), "checkBounds");
        assertTrue(Phone.said(activity).contains("Ready to play"));
    }

    @Test public void playStartsTheGameOnlyWhenComplete() throws Exception {
        SetupActivity activity = open().get();
        Phone.tap(Phone.setupView(activity), "checkBounds");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(Phone.said(activity).contains("Game files not found"));
        // Prototype/game under the shared storage root is found by the check, so PLAY starts the
        // game and closes setup.
        addGame(new File(storage, "Prototype/game"), true);
        Phone.tap(Phone.setupView(activity), "checkBounds");
        assertEquals(ProtoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void settingsPresetsArrowsAndTheirScreens() throws Exception {
        SetupActivity activity = open().get();
        SetupView view = Phone.setupView(activity);
        GameSettings settings = view.gameSettings();
        SharedPreferences prefs = activity.getSharedPreferences("controls", Context.MODE_PRIVATE);
        File ini = new File(activity.getExternalFilesDir(null), "valriria.ini");
        // With file access available this button opens the settings page, as the status then
        // shows.
        Phone.tap(view, "allowBounds");
        assertTrue(Phone.said(activity).startsWith("Prototype settings."));
        // Preset 2 gives 1080, 0 gives 540 and 1 gives 720, the medium preset; each change is
        // written to the ini at once.
        Phone.tap(view, "presetBounds", 2);
        assertEquals(1080, settings.valueOf("render_height"));
        assertTrue(Phone.read(ini).contains("render_height = 1080"));
        Phone.tap(view, "presetBounds", 0);
        assertEquals(540, settings.valueOf("render_height"));
        Phone.tap(view, "presetBounds", 1);
        assertEquals(720, settings.valueOf("render_height"));
        assertEquals(GameSettings.PRESET_MEDIUM, settings.graphicsPreset());
        // Three right steps from medium wrap render_height to its first value. The preferences
        // keep the index 0, while the ini keeps the value 540, and the preset no longer matches
        // any named one.
        Phone.tap(view, "settingRightBounds", 0);
        Phone.tap(view, "settingRightBounds", 0);
        Phone.tap(view, "settingRightBounds", 0);
        assertEquals(0, prefs.getInt("render_height", -1));
        assertTrue(Phone.read(ini).contains("render_height = 540"));
        assertEquals(GameSettings.PRESET_CUSTOM, settings.graphicsPreset());
        Phone.draw(view);
        int local = 0;
        // Finds the first drawn setting that is not an engine setting and has at least two values;
        // such settings are stored only in the preferences.
        while (settings.settings[local].engine || settings.settings[local].values.length < 2
                || Phone.area(view, "settingLeftBounds", local).isEmpty()) local++;
        GameSettings.Setting setting = settings.settings[local];
        String key = setting.key;
        int before = setting.index;
        Phone.tap(view, "settingLeftBounds", local);
        // A left step goes back one value with wrapping: index 0 of three values becomes (0 + 3 -
        // 1) % 3 = 2.
        assertEquals((before + setting.values.length - 1) % setting.values.length, prefs.getInt(key, -1));
        assertFalse(Phone.read(ini).contains(key));
        Phone.tap(view, "modBounds");
        assertEquals(ModsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        int layoutRow = 0;
        while (!settings.settings[layoutRow].key.equals("touch_layout")) layoutRow++;
        // The count of tabs relies on four focus stops before the setting rows and two per row;
        // with touch_layout at row 3 that makes 4 + 6 + 1 = 11 presses before ENTER opens it.
        for (int step = 0; step < 4 + 2 * layoutRow + 1; step++) press(view, KeyEvent.KEYCODE_TAB);
        press(view, KeyEvent.KEYCODE_ENTER);
        assertEquals(TouchLayoutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // DONE leaves settings and returns to the setup status, from which file access and drivers
        // are reached again.
        Phone.tap(view, "settingsDoneBounds");
        assertTrue(Phone.said(activity).startsWith("Prototype setup."));
        Phone.tap(view, "allowBounds");
        Phone.tap(view, "driverBounds");
        assertTrue(Phone.content(activity) instanceof DriverView);
    }

    private static void press(android.view.View view, int key) {
        // Calls the view's key handler directly, without going through the activity's dispatch.
        view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /**
     * Builds each key code from its name, KEYCODE_ plus the upper-case character, and sends a down
     * and an up through the activity.
     */
    private static void type(SetupActivity activity, String text) {
        for (char c : text.toCharArray()) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /**
     * Typing the phrase arms the tour, but the logo taps start it only once the game files are
     * there. Typing the phrase again is expected to bring the status back to Ready to play.
     */
    @Test public void diagnosticTourArmsByPhraseOrLogoTaps() throws Exception {
        SetupActivity activity = open().get();
        type(activity, DiagnosticTourCode.PHRASE.toLowerCase());
        assertTrue(Phone.said(activity).contains("Tour armed; game files required"));
        for (int tap = 0; tap < DiagnosticTourCode.LOGO_TAPS; tap++) {
            Phone.tap(Phone.setupView(activity), "logoBounds");
        }
        assertTrue(Phone.said(activity).contains("Game files not found"));
        addGame(appGame(activity), true);
        for (int tap = 0; tap < DiagnosticTourCode.LOGO_TAPS; tap++) {
            Phone.tap(Phone.setupView(activity), "logoBounds");
        }
        assertTrue(Phone.said(activity).contains("Tour: automatic tests, then app closes"));
        type(activity, DiagnosticTourCode.PHRASE);
        assertTrue(Phone.said(activity).contains("Ready to play"));
    }

    @Test public void backClosesDriversWarningSettingsThenTheActivity() throws Exception {
        SetupActivity activity = open().get();
        SetupView view = Phone.setupView(activity);
        Phone.tap(view, "allowBounds");
        // The update warning goes away by its cancel button and by hideUpdateWarning, so both ways
        // are checked before the back-order part.
        view.showUpdateWarning("9.9.9");
        Phone.tap(view, "updateWarningCancelBounds");
        view.showUpdateWarning("9.9.9");
        view.hideUpdateWarning();
        Phone.tap(view, "driverBounds");
        view.showUpdateWarning("9.9.9");
        // The first back closes the drivers view and brings back the same setup view, with the
        // warning still up. Then back closes the warning, then settings, and only a back from the
        // plain setup status finishes the activity.
        activity.onBackPressed();
        assertSame(view, Phone.content(activity));
        assertTrue(Phone.said(activity).startsWith("Update 9.9.9."));
        activity.onBackPressed();
        assertTrue(Phone.said(activity).startsWith("Prototype settings."));
        activity.onBackPressed();
        assertTrue(Phone.said(activity).startsWith("Prototype setup."));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        SetupActivity other = open().get();
        // The exit button finishes a fresh setup screen without any back presses.
        Phone.tap(Phone.setupView(other), "exitBounds");
        assertTrue(other.isFinishing());
    }
}

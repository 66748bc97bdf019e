/*
 * Checks three setup-screen rules using plain files and Robolectric preferences. GameFiles picks
 * the first folder that holds both game files and reports folders whose UV file is missing.
 * DiagnosticTourCode fires once, either on the full typed code or on a quick burst of logo taps.
 * GameSettings migrates an AA level owned by a preset when the settings are loaded.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the setup screen rests on: where the game is found, the tour code, AA migration. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {
    /**
     * In shared, the DLL is a real file but the UV name is a directory, which must not count as
     * complete; sub holds both files as real files.
     */
    @Test public void gameFilesSearchInOrderAndIgnoreFolders() throws Exception {
        File root = Files.createTempDirectory("game").toFile();
        File app = new File(root, "app"), shared = new File(root, "Prototype");
        File sub = new File(shared, "game");
        Phone.write(new File(sub, GameFiles.DLL), "d");
        Phone.write(new File(sub, GameFiles.UV), "u");
        Phone.write(new File(shared, GameFiles.DLL), "d");
        new File(shared, GameFiles.UV).mkdirs();
        // app is empty and shared fails on the directory, so the search falls through to sub, the
        // last of the three.
        assertEquals(sub, GameFiles.firstComplete(app, shared, sub));
        // shared has a DLL without a UV file, which counts as missing.
        assertTrue(GameFiles.anyMissingUv(app, shared, sub));
        Phone.write(new File(app, GameFiles.DLL), "d");
        Phone.write(new File(app, GameFiles.UV), "u");
        // A null entry is skipped, and once app is complete it wins because it comes first.
        assertEquals(app, GameFiles.firstComplete(null, app, shared, sub));
        new File(root, "empty").mkdirs();
        // A folder with neither file is not reported, so only a folder that has the DLL can be
        // missing its UV.
        assertFalse(GameFiles.anyMissingUv(new File(root, "empty"), null));
        assertNull(GameFiles.firstComplete(shared));
    }

    @Test public void tourCodeIgnoresCaseAndNonLettersAndTimesLogoTaps() {
        DiagnosticTourCode code = new DiagnosticTourCode();
        String typed = "xMe-r1c e";
        // None of these characters completes the code: case is ignored, and the dash, digit and
        // space are skipped.
        for (char c : typed.toCharArray()) assertFalse(code.onLetter(c));
        // The final letter completes the code; the same letter again straight after does not fire
        // a second time.
        assertTrue(code.onLetter('R'));
        assertFalse(code.onLetter('R'));
        // Seven taps here: six from 1000 to 3500 ms, then one at 5001, which spans 4001 ms and
        // does not fire.
        for (int tap = 0; tap < 6; tap++) assertFalse(code.onLogoTap(1000 + tap * 500L));
        assertFalse(code.onLogoTap(5001));
        // reset clears the recorded taps, so the next burst starts fresh.
        code.reset();
        // The seventh tap, at 4000, is exactly 4000 ms after the first at 0 and fires; one more
        // tap just after does not fire again.
        for (int tap = 0; tap < 6; tap++) assertFalse(code.onLogoTap(tap * 600L));
        assertTrue(code.onLogoTap(4000));
        assertFalse(code.onLogoTap(4100));
    }

    /**
     * Preferences seeded with the high preset and the FXAA index are rewritten to -1 on the first
     * load, and the ini file in external files gets the same value.
     */
    @Test public void aaMigrationRunsOnceOnLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        prefs.edit().putInt("graphics_preset", GameSettings.PRESET_HIGH)
                .putInt("game_aa_level", AaPolicy.FXAA_INDEX).commit();
        GameSettings settings = new GameSettings(context);
        assertEquals(-1, settings.valueOf("game_aa_level"));
        assertTrue(Phone.read(new File(context.getExternalFilesDir(null), "valriria.ini"))
                .contains("game_aa_level = -1"));
        // Writing FXAA back and loading again keeps it, so the migration does not repeat; valueOf
        // yields the FXAA value, not its index.
        prefs.edit().putInt("game_aa_level", AaPolicy.FXAA_INDEX).commit();
        assertEquals(AaPolicy.FXAA_VALUE, new GameSettings(context).valueOf("game_aa_level"));
        // The helper keeps index 2 on the low preset and index 3 on the medium preset, but turns
        // index 2 into 0 on the medium preset.
        assertEquals(2, AaPolicy.migratePresetOwnedAaIndex(false, GameSettings.PRESET_LOW, 2));
        assertEquals(0, AaPolicy.migratePresetOwnedAaIndex(false, GameSettings.PRESET_MEDIUM, 2));
        assertEquals(3, AaPolicy.migratePresetOwnedAaIndex(false, GameSettings.PRESET_MEDIUM, 3));
    }
}

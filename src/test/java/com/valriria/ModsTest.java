/*
 * Tests the mods screen: importing packages, enabling and removing mods, editing a mod's options
 * and staging enabled plugins when the game starts. Each test reaches the mods screen the way a
 * player does, by tapping the mod header on the setup screen and starting the activity it
 * launches. Taps go through hit areas that the view records while drawing, read by reflection
 * through Phone. Mods are either imported through the document picker or written straight into the
 * mods folder with install. Background work is awaited by polling the spoken status until the
 * progress message goes away.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ModsTest {
    // ModsView's action ids.
    private static final int BACK = 1, IMPORT = 2, TOGGLE = 1000, REMOVE = 2000, CONFIGURE = 4000;
    /**
     * Option sections in the mod manifest, one of each kind: toggle, slider, choice and text.
     * Their defaults (off, 5, easy, hero) are what RESET must bring back in the configure test.
     */
    static final String OPTIONS = "[setting.fast]\ntype = toggle\nlabel = Fast\ndefault = off\n"
            + "[setting.volume]\ntype = slider\nlabel = Volume\nmin = 0\nmax = 10\nstep = 1\ndefault = 5\n"
            + "[setting.mode]\ntype = choice\nlabel = Mode\noptions = easy|hard|insane\ndefault = easy\n"
            + "[setting.nick]\ntype = text\nlabel = Nick\ndefault = hero\n";

    private ModsActivity activity;

    /**
     * Every test gets a fresh temporary external storage, so mods and settings never carry over
     * between tests.
     */
    @Before public void phone() throws Exception { Phone.addStorage(); }

    /**
     * Builds a manifest with a [mod] section and a [content] section; content holds the content
     * lines, such as "files = files\n", and may also hold setting sections.
     */
    static String manifest(String id, String name, String content) {
        return "[mod]\nid = " + id + "\nname = " + name + "\n[content]\n" + content;
    }

    /**
     * Reaches ModsActivity through the setup screen's mod header and keeps it in the field, which
     * the other helpers read.
     */
    private ModsActivity openMods() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Phone.tap(Phone.setupView(setup), "headerModBounds");
        Intent intent = shadowOf(setup).getNextStartedActivity();
        activity = Robolectric.buildActivity(ModsActivity.class, intent).setup().get();
        return activity;
    }

    private ModsView view() { return (ModsView) Phone.content(activity); }

    /**
     * Actions below TOGGLE are header buttons that are always shown; the per-mod ones sit in the
     * scrolling list, so they are first dragged into view. Either way the tap waits for background
     * work to finish.
     */
    private void tap(int action) throws Exception {
        if (action < TOGGLE) Phone.tap(view(), "actionBounds", action);
        else Phone.tapInContent(view(), "actionBounds", action);
        waitIdle();
    }

    private void waitIdle() throws InterruptedException {
        // The status text stays on the progress message while a mod operation runs, so its absence
        // means the work is done.
        Phone.waitFor(() -> !Phone.said(activity).contains("Mod operation in progress."));
    }

    /**
     * Taps IMPORT, checks that an open-document picker was asked for, then hands back a content
     * URI whose stream serves the given bytes, as a picker would. Returns the status text once the
     * import has finished.
     */
    private String importFile(String name, byte[] bytes) throws Exception {
        tap(IMPORT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Uri uri = Uri.parse("content://picker/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        activity.onActivityResult(71, Activity.RESULT_OK, new Intent().setData(uri));
        waitIdle();
        return Phone.said(activity);
    }

    private List<ModManifest> mods() {
        return ModManager.list(activity);
    }

    /**
     * One import of each kind: a ZIP with a manifest, a ZIP without one (named after the file), a
     * native library and a plain file. Every kind must come in disabled and without an error.
     */
    @Test public void importsEachKindDisabledAndRefusesInvalidPackages() throws Exception {
        openMods();
        assertTrue(importFile("alpha.zip", Packages.zip("Alpha/valriria-mod.ini",
                manifest("test.alpha", "Alpha", "files = files\n"), "Alpha/files/data.txt", "x"))
                .contains("Installed 'Alpha' disabled."));
        // The ZIP has no manifest, so the mod takes the file name, extension included, as its
        // name.
        assertTrue(importFile("Loose Pack.zip", Packages.zip("pack/files/a.txt", "a", "pack/files/b.txt", "b"))
                .contains("Installed 'Loose Pack.zip' disabled."));
        importFile("libplug.so", Packages.elf(Packages.AARCH64));
        importFile("notes.txt", "text".getBytes());
        List<ModManifest> mods = mods();
        assertEquals(4, mods.size());
        for (ModManifest mod : mods) {
            assertFalse(mod.enabled);
            assertEquals("", mod.error);
        }
        File modsDir = ModManager.modsDir(activity);
        assertTrue(new File(modsDir, "test.alpha/files/data.txt").isFile());
        // The bare .so is wrapped as a plugin mod and filed under the ABI folder that matches its
        // AArch64 machine type.
        ModManifest plugin = mods.stream().filter(m -> !m.plugin.isEmpty()).findFirst().get();
        assertEquals("lib/arm64-v8a/libplug.so", plugin.plugin);

        // Three refused imports: a Windows binary, a manifest whose id has a space and a ZIP entry
        // that climbs out of the mod folder. None of them may leave a mod or a folder behind, so
        // both counts stay at 4.
        assertTrue(importFile("hack.dll", "MZ".getBytes()).contains("Import failed: Windows ASI/DLL/EXE"));
        assertTrue(importFile("bad.zip", Packages.zip("valriria-mod.ini", "[mod]\nid = Bad Id\n"))
                .contains("Import failed: "));
        assertTrue(importFile("escape.zip", Packages.zip("../evil.txt", "x"))
                .contains("Import failed: ZIP path traversal is not allowed"));
        assertEquals(4, mods().size());
        assertEquals(4, modsDir.list().length);
    }

    /**
     * Writes a mod straight into the mods folder without the import path. files alternates
     * relative path and content, where content is a String or a byte[], so its length must be
     * even.
     */
    private void install(String id, String name, String content, Object... files) throws Exception {
        File dir = new File(ModManager.modsDir(activity), id);
        Phone.write(new File(dir, "valriria-mod.ini"), manifest(id, name, content));
        for (int i = 0; i < files.length; i += 2) {
            Object body = files[i + 1];
            Phone.write(new File(dir, (String) files[i]), body instanceof String
                    ? ((String) body).getBytes() : (byte[]) body);
        }
    }

    /**
     * The test relies on the list showing a.files first and b.plugin second. A plain files mod
     * enables on one tap, while a plugin needs a second tap within the confirm window before it
     * turns on.
     */
    @Test public void enableDisableConfirmsExecutableContentAndRemoves() throws Exception {
        openMods();
        install("a.files", "A files", "files = files\n", "files/x.txt", "x");
        install("b.plugin", "B plugin", "plugin = lib/arm64-v8a/libb.so\n",
                "lib/arm64-v8a/libb.so", Packages.elf(Packages.AARCH64));
        // Mods written behind the screen's back only show up once the activity reloads them on
        // resume.
        activity.onResume();
        tap(TOGGLE);
        assertTrue(mods().get(0).enabled);
        tap(TOGGLE + 1);
        assertTrue(Phone.said(activity).contains("Tap CONFIRM ARM64 within 8 seconds."));
        assertFalse(mods().get(1).enabled);
        tap(TOGGLE + 1);
        assertTrue(mods().get(1).enabled);
        assertTrue(Phone.said(activity).contains("2 active next Play"));
        tap(TOGGLE);
        assertFalse(mods().get(0).enabled);
        // The first remove tap only asks and leaves both mods in place; the second tap removes the
        // mod and deletes its folder.
        tap(REMOVE + 1);
        assertEquals(2, mods().size());
        tap(REMOVE + 1);
        assertTrue(Phone.said(activity).contains("Removed 'B plugin'."));
        assertEquals(1, mods().size());
        assertFalse(new File(ModManager.modsDir(activity), "b.plugin").exists());
    }

    /**
     * Collects matching views depth first, the root before its children, so get(0) is the first
     * matching view in layout order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Matches on the start of the label, so "OFF" finds a button whose text only begins with OFF;
     * the first such button in layout order wins.
     */
    private static Button button(Activity activity, String text) {
        for (Button button : find(activity.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().startsWith(text)) return button;
        }
        throw new AssertionError("no button " + text);
    }

    private ModConfigActivity openConfig(Intent intent) {
        return Robolectric.buildActivity(ModConfigActivity.class, intent).setup().get();
    }

    /** Opens the mods screen with one mod that has options, and taps its CONFIGURE. */
    private Intent configure() throws Exception {
        // The mod's manifest carries the four OPTIONS settings, which makes CONFIGURE appear on
        // its card; returns the intent that the tap started.
        openMods();
        install("c.options", "C options", "files = files\n" + OPTIONS, "files/x.txt", "x");
        activity.onResume();
        tap(CONFIGURE);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Flips the toggle to ON, moves the choice from easy to hard, sets the slider to 8 and types a
     * new nick, then DONE writes each value as a key=value line. Reopening shows the saved values;
     * RESET brings the screen back to the defaults without saving, and backing out must ask first,
     * then keep the file as it was.
     */
    @Test public void configureEditsSavesResetsAndAsksBeforeDiscarding() throws Exception {
        Intent intent = configure();
        assertEquals(ModConfigActivity.class.getName(), intent.getComponent().getClassName());
        ModConfigActivity config = openConfig(intent);
        button(config, "OFF").performClick();
        button(config, "easy").performClick();
        find(config.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(8);
        find(config.getWindow().getDecorView(), EditText.class).get(0).setText("ace");
        button(config, "DONE").performClick();
        // Saving may finish on another thread, so the test waits for the screen to close before it
        // reads the file.
        Phone.waitFor(config::isFinishing);
        File saved = new File(ModManager.modsDir(activity), "c.options/" + ModConfig.FILE_NAME);
        String text = Phone.read(saved);
        assertTrue(text, text.contains("fast=1\n") && text.contains("mode=hard\n")
                && text.contains("volume=8\n") && text.contains("nick=ace\n"));

        ModConfigActivity again = openConfig(intent);
        assertNotNull(button(again, "ON"));
        assertNotNull(button(again, "hard"));
        assertEquals(8, find(again.getWindow().getDecorView(), SeekBar.class).get(0).getProgress());
        button(again, "RESET").performClick();
        assertNotNull(button(again, "OFF"));
        assertEquals("hero", find(again.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        again.onBackPressed();
        // Back with unsaved changes only opens the dialog; the activity keeps running until its
        // positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(again.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(again.isFinishing());
        assertEquals(text, Phone.read(saved));
    }

    /**
     * At hdpi the density is 1.5, so a DONE button 48 dp tall must measure 72 px; this fails if
     * sizes are rounded to whole density steps.
     */
    @Test @Config(qualifiers = "w1280dp-h720dp-land-hdpi")
    public void optionsScreenSizesFollowTheFractionalDensity() throws Exception {
        ModConfigActivity config = openConfig(configure());
        assertEquals(1.5f, config.getResources().getDisplayMetrics().density, 0f);
        assertEquals(72, button(config, "DONE").getHeight());
    }

    /**
     * Both plugins are valid when enabled, then e.bad's library is swapped for an x86-64 build.
     * Creating the game activity must copy only d.good's library into one mod-native- folder, skip
     * e.bad and write its reason to launch-error.txt, which the mods screen then shows.
     */
    @Test public void launchStagesEnabledPluginsAndRecordsFailures() throws Exception {
        openMods();
        install("d.good", "D good", "plugin = lib/arm64-v8a/libd.so\n",
                "lib/arm64-v8a/libd.so", Packages.elf(Packages.AARCH64));
        install("e.bad", "E bad", "plugin = lib/arm64-v8a/libe.so\n",
                "lib/arm64-v8a/libe.so", Packages.elf(Packages.AARCH64));
        File modsDir = ModManager.modsDir(activity);
        ModManager.setEnabled(modsDir, "d.good", true);
        ModManager.setEnabled(modsDir, "e.bad", true);
        Phone.write(new File(modsDir, "e.bad/lib/arm64-v8a/libe.so"), Packages.elf(Packages.X86_64));
        ActivityController<ProtoActivity> game = Robolectric.buildActivity(ProtoActivity.class).create();
        File[] launch = game.get().getNoBackupFilesDir().listFiles((dir, name) -> name.startsWith("mod-native-"));
        assertEquals(1, launch.length);
        assertTrue(new File(launch[0], "d.good/libd.so").isFile());
        assertFalse(new File(launch[0], "e.bad").exists());
        assertTrue(Phone.read(new File(modsDir, "e.bad/launch-error.txt")).startsWith("Windows/x86"));
        activity.onResume();
        assertTrue(Phone.drawnText(view()).contains("Last launch: Windows/x86"));
    }

    /** Opens the mods screen with four plain mods, more than it shows at once, and draws it. */
    private ModsView fourMods() throws Exception {
        openMods();
        for (String id : new String[]{"f.one", "g.two", "h.three", "i.four"}) {
            install(id, id, "files = files\n", "files/x.txt", "x");
        }
        activity.onResume();
        ModsView view = view();
        Phone.draw(view);
        return view;
    }

    /**
     * One mouse-wheel notch down (-1 on the vertical scroll axis) must move scrollY by 48 of the
     * view's lastUnit at once, with no further drawing or waiting.
     */
    @Test public void mouseWheelTurnedDownScrollsTheListDown() throws Exception {
        ModsView view = fourMods();
        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{mouse}, new MotionEvent.PointerCoords[]{wheel},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertEquals(48f * Phone.number(view, "lastUnit"), Phone.number(view, "scrollY"), 0f);
    }

    /**
     * Drags the list so that the second card's remove button lies under the BACK button, then taps
     * their shared area twice. Two taps would remove the mod if the card took them, so four
     * remaining mods and a finishing activity show that the header took the tap.
     */
    @Test public void headerButtonsWinOverACardScrolledUnderThem() throws Exception {
        ModsView view = fourMods();
        RectF back = new RectF(Phone.area(view, "actionBounds", BACK));
        RectF remove = Phone.area(view, "actionBounds", REMOVE + 1);
        Phone.drag(view, back.centerY() - remove.centerY());
        Phone.draw(view);
        remove = Phone.area(view, "actionBounds", REMOVE + 1);
        assertTrue(remove.contains(remove.centerX(), back.centerY()));
        // Two pixels inside the right-hand one of the two left edges, which falls inside both
        // areas as long as they overlap across.
        float x = Math.max(back.left, remove.left) + 2;
        Phone.tap(view, x, back.centerY());
        Phone.tap(view, x, back.centerY());
        assertEquals(4, mods().size());
        assertTrue(activity.isFinishing());
    }
}

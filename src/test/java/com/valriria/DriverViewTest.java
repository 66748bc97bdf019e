/*
 * Drives the driver screen that SetupActivity opens from its setup header, by tapping action ids,
 * and checks the saved preferences, installed packages and messages. Imports go through the
 * open-document picker result. Catalog downloads reach LocalServer through its https route, after
 * the first catalog entry has been swapped for one whose size and SHA-256 match a test body. Every
 * background job is awaited with DriverManager.isBusy before anything is checked. After each test
 * the real catalog entry is put back and the server is closed.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed landscape size gives a stable layout for the bounds that taps and drags are computed
 * from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DriverViewTest {
    // DriverView's action ids.
    private static final int BACK = 1, CANCEL = 2, IMPORT = 3, MODE = 10, TAB = 20;
    /**
     * Card actions start at these bases, and the tests use them only at the base value itself.
     */
    private static final int SELECT = 1_000, REMOVE = 2_000, DOWNLOAD = 3_000, DETAILS = 3_500;

    private SetupActivity activity;
    private DriverManager manager;
    private SharedPreferences prefs;
    private LocalServer server;
    /**
     * Kept so that restore can undo pinCatalogEntry. ENTRIES is a shared static array, so the swap
     * would otherwise carry over into later tests.
     */
    private final DriverCatalog.Entry pinned = DriverCatalog.ENTRIES[0];

    @Before public void openDrivers() throws Exception {
        // Storage is added before the activity is built, so it exists when the activity starts.
        Phone.addStorage();
        server = new LocalServer();
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        prefs = activity.getSharedPreferences("controls", Context.MODE_PRIVATE);
        // Reads the activity's private driverManager field by name, so the tests check the same
        // instance the screen uses.
        manager = (DriverManager) Phone.field(activity, "driverManager");
        // Opens the driver screen by tapping the setup view's header driver area.
        Phone.tap(Phone.setupView(activity), "headerDriverBounds");
    }

    @After public void restore() {
        DriverCatalog.ENTRIES[0] = pinned;
        // Closing also releases any stalled body, so no server handler stays parked for its
        // 20-second wait.
        server.close();
    }

    private DriverView view() { return (DriverView) Phone.content(activity); }

    private void tap(int action) throws Exception {
        Phone.tapInContent(view(), "actionBounds", action);
    }

    private String said() { return Phone.said(activity); }

    /**
     * Order matters. Tap import, confirm that an open-document intent was started, register the
     * bytes under a content uri, deliver the result with REQUEST_IMPORT, then wait for the
     * background install. The last uri segment becomes the imported file name, as the bare .so
     * case below shows.
     */
    private void importFile(String name, byte[] bytes) throws Exception {
        tap(IMPORT);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://picker/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        activity.onActivityResult(DriverManager.REQUEST_IMPORT, Activity.RESULT_OK, new Intent().setData(uri));
        Phone.waitFor(() -> !manager.isBusy());
    }

    private void openInstalled() throws Exception {
        // Mode 3 is the custom-driver mode, and its first tab lists the installed drivers.
        tap(MODE + 3);
        tap(TAB);
    }

    @Test public void modeCardsSaveTheChoice() throws Exception {
        tap(MODE + 1);
        // A mode card saves its index at once. Mode 2 is also written to valriria.ini as turnip.
        assertEquals(1, prefs.getInt("vulkan_driver", -1));
        tap(MODE + 2);
        assertEquals(2, prefs.getInt("vulkan_driver", -1));
        assertTrue(Phone.read(new File(activity.getExternalFilesDir(null), "valriria.ini"))
                .contains("vulkan_driver = turnip"));
        assertTrue(said().contains("Current choice: "));
    }

    @Test public void importInstallsValidPackagesAndRefusesBadOnes() throws Exception {
        openInstalled();
        byte[] library = Packages.elf(Packages.AARCH64, "libc.so", "libm.so");
        importFile("libvulkan_plain.so", library);
        assertTrue(said(), said().contains("Driver installed"));
        // A bare .so is stored under driver-library/import-<SHA-256 of its bytes>/package with its
        // own name.
        File plain = new File(activity.getFilesDir(), "driver-library/import-"
                + Packages.sha256(library) + "/package/libvulkan_plain.so");
        assertTrue(plain.isFile());
        byte[] zipped = Packages.elf(Packages.AARCH64, "libdl.so");
        // This zip holds two libraries. meta.json names the one to use, and its SHA256SUMS line,
        // given with a lib/ prefix, must match those bytes.
        importFile("Turnip.zip", Packages.zip(
                "meta.json", "{\"name\":\"Zipped Turnip\",\"libraryName\":\"libvulkan_freedreno.so\"}",
                "SHA256SUMS", Packages.sha256(zipped) + "  lib/libvulkan_freedreno.so\n",
                "lib/libvulkan_freedreno.so", zipped,
                "lib/libhelper.so", Packages.elf(Packages.AARCH64)));
        List<DriverRepository.Entry> installed = manager.installed();
        assertEquals(2, installed.size());
        assertEquals("Zipped Turnip", installed.get(1).installed.name);
        assertEquals("libvulkan_freedreno.so", installed.get(1).installed.library);

        // Four failing imports follow. Each must leave its own message and must not add an entry,
        // so the count stays at 2.
        importFile("libx86.so", Packages.elf(Packages.X86_64));
        assertTrue(said().contains("Import failed. The driver is not an ARM64 (AArch64) shared library"));
        importFile("libglibc.so", Packages.elf(Packages.AARCH64, "libc.so.6"));
        assertTrue(said().contains("This is a Linux/glibc driver"));
        importFile("two.zip", Packages.zip("liba.so", Packages.elf(Packages.AARCH64, "a"),
                "libb.so", Packages.elf(Packages.AARCH64, "b")));
        assertTrue(said().contains("does not identify one Vulkan driver"));
        importFile("sums.zip", Packages.zip("libvulkan_x.so", Packages.elf(Packages.AARCH64, "x"),
                "SHA256SUMS.txt", "ab".repeat(32) + " *libvulkan_x.so\n"));
        assertTrue(said().contains("does not match SHA256SUMS.txt"));
        assertEquals(2, manager.installed().size());
    }

    private void pinCatalogEntry(byte[] body) throws Exception {
        DriverCatalog.ENTRIES[0] = new DriverCatalog.Entry(pinned.id, pinned.title, pinned.description,
                pinned.compatibility, pinned.source, pinned.url, body.length, Packages.sha256(body),
                pinned.minApi, pinned.backend);
    }

    private String path() {
        return Uri.parse(pinned.url).getPath();
    }

    @Test public void catalogDownloadChecksAndInstallsOrStops() throws Exception {
        byte[] body = Packages.zip("libvulkan_freedreno.so", Packages.elf(Packages.AARCH64, "libc.so"));
        pinCatalogEntry(body);
        tap(MODE + 3);
        tap(TAB + 1);
        byte[] other = body.clone();
        // Flipping the low bit of the last byte keeps the length, so the size check passes and
        // only the SHA-256 check fails.
        other[other.length - 1] ^= 1;
        server.bodies.put(path(), other);
        tap(DOWNLOAD);
        Phone.waitFor(() -> !manager.isBusy());
        assertTrue(said().contains("Download failed. The driver's SHA-256 checksum does not match"));
        server.bodies.put(path(), body);
        tap(DOWNLOAD);
        Phone.waitFor(() -> !manager.isBusy());
        assertTrue(said(), said().contains("Driver installed"));
        assertNotNull(DriverRepository.find(activity.getFilesDir(), "catalog-" + pinned.id));

        // The stalled path sends half the body and then holds. Waiting on stalling makes sure the
        // download is underway before CANCEL is tapped.
        server.stalled.add(path());
        tap(DOWNLOAD);
        assertTrue(server.stalling.await(20, java.util.concurrent.TimeUnit.SECONDS));
        tap(CANCEL);
        // The JDK's connection, unlike Android's, stays blocked in its read after disconnect().
        server.release();
        // The read returns once the server releases, and only then does the manager stop being
        // busy and report the cancellation.
        Phone.waitFor(() -> !manager.isBusy());
        assertTrue(said().contains("Download cancelled"));
    }

    @Test public void selectDetailsRemoveAndLaunchTheSelection() throws Exception {
        File filesDir = activity.getFilesDir();
        // Installed directly through DriverRepository, so the screen has to pick up a package it
        // did not import itself.
        DriverRepository.Entry entry = DriverRepository.install(filesDir, "",
                new ByteArrayInputStream(Packages.elf(Packages.AARCH64)), "libvulkan_mine.so", 35);
        openInstalled();
        tap(SELECT);
        // Selecting stores mode 3 and the entry id, and launch resolves to that entry's library
        // file.
        assertEquals(3, prefs.getInt("vulkan_driver", -1));
        assertEquals(entry.id, prefs.getString("custom_driver_id", ""));
        assertEquals(entry.installed.libraryFile(), manager.driverForLaunch());
        assertEquals(entry.id, DriverManager.selected(activity).id);
        tap(DETAILS);
        assertTrue(Phone.drawnText(view()).contains("Source: libvulkan_mine.so"));
        tap(REMOVE);
        // The first REMOVE tap leaves the package in place. Only the second tap deletes it, and
        // deleting the selected driver resets the mode to 0.
        assertTrue(DriverRepository.find(filesDir, entry.id) != null);
        tap(REMOVE);
        assertNull(DriverRepository.find(filesDir, entry.id));
        assertEquals(0, prefs.getInt("vulkan_driver", -1));

        // Points the selection at an id with no package. driverForLaunch then returns null,
        // restores mode 0 and shows a toast explaining this.
        prefs.edit().putInt("vulkan_driver", 3).putString("custom_driver_id", "gone").commit();
        assertNull(manager.driverForLaunch());
        assertEquals(0, prefs.getInt("vulkan_driver", -1));
        assertEquals("No valid custom driver is selected; Auto was restored.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test public void headerBackWinsOverACardScrolledUnderIt() throws Exception {
        // Five drivers make the list long enough to scroll.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            DriverRepository.install(activity.getFilesDir(), "",
                    new ByteArrayInputStream(Packages.elf(Packages.AARCH64, name)), "libvulkan_" + name + ".so", 35);
        }
        openInstalled();
        DriverView view = view();
        Phone.draw(view);
        RectF back = new RectF(Phone.area(view, "actionBounds", BACK));
        RectF remove = Phone.area(view, "actionBounds", REMOVE);
        // Drags by the vertical gap between the first REMOVE button and BACK, so the button ends
        // up under the header's back button.
        Phone.drag(view, back.centerY() - remove.centerY());
        Phone.draw(view);
        remove = Phone.area(view, "actionBounds", REMOVE);
        assertTrue(remove.contains(remove.centerX(), back.centerY()));
        // The larger left edge plus 2 lies inside both rectangles, and the assert above shows that
        // they overlap vertically. The tap must therefore go to BACK: the setup view returns and
        // no driver is removed.
        float x = Math.max(back.left, remove.left) + 2;
        Phone.tap(view, x, back.centerY());
        assertTrue(Phone.content(activity) instanceof SetupView);
        assertEquals(5, manager.installed().size());
    }
}

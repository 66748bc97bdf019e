/*
 * Manages custom driver packages for one activity. It lists the installed entries, stores the
 * chosen one in the "controls" preferences, and resolves the library to launch with, first
 * importing a leftover driver when the repository says migration is due. Imports from the document
 * picker and catalog downloads run one at a time on a single worker thread. The busy flag is set
 * in beginOperation and cleared in endOperation on the UI thread. The worker writes status and
 * progress into volatile fields that the getters expose, and notifyObserver reports each change on
 * the main thread until close.
 */
package com.valriria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Coordinates installation and selection of custom drivers. Imports and
 * downloads run on a worker thread; private files are managed through
 * DriverRepository.
 */
final class DriverManager {
    /**
     * openPicker passes this request code, and onActivityResult handles only results that carry
     * it.
     */
    static final int REQUEST_IMPORT = 410;

    /**
     * Preference key for the chosen entry id; when nothing is stored, selected falls back to the
     * "legacy" entry.
     */
    private static final String ACTIVE_ID = "custom_driver_id";
    /**
     * Once true, migrateLegacyIfNeeded stops scanning the external driver directory; migrateLegacy
     * and installSucceeded set it.
     */
    private static final String LEGACY_IGNORED = "legacy_driver_ignored";

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * With one thread, jobs run in submission order; busy also makes a second request return early
     * instead of queueing.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * These fields are written by the worker or the UI thread and read by the other, so each is
     * volatile.
     */
    private volatile boolean busy;
    private volatile String operationTitle = "";
    private volatile long progressDone;
    private volatile long progressTotal;
    /**
     * The running download is kept so cancel and close can stop it; it is null between downloads
     * and during the install step.
     */
    private volatile DriverCatalog.Download activeDownload;
    private volatile String statusTitle = "";
    private volatile String statusMessage = "";
    /**
     * Once set, setStatus, endOperation and notifyObserver return without touching state or
     * calling the observer.
     */
    private volatile boolean closed;
    private volatile Observer observer;

    interface Observer {
        void onDriverStateChanged();
    }

    DriverManager(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("controls", Activity.MODE_PRIVATE);
    }

    void setObserver(Observer observer) { this.observer = observer; }

    /** App-private storage holding the installed drivers. */
    private File files() { return activity.getFilesDir(); }

    List<DriverRepository.Entry> installed() { return DriverRepository.list(files()); }

    DriverRepository.Entry selected() { return selected(activity); }

    /**
     * Static so code holding only a Context can resolve the choice. It returns null unless
     * vulkan_driver is 3; for example, a stored id "a1" with no matching entry gives null, not the
     * legacy one.
     */
    static DriverRepository.Entry selected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("controls", Activity.MODE_PRIVATE);
        if (prefs.getInt("vulkan_driver", 0) != 3) return null;
        String id = prefs.getString(ACTIVE_ID, "");
        DriverRepository.Entry known = DriverRepository.find(context.getFilesDir(), id);
        if (known != null) return known;
        if (!id.isEmpty()) return null;
        // No ID stored yet: fall back to the migrated legacy driver.
        return DriverRepository.find(context.getFilesDir(), "legacy");
    }

    /**
     * Refused while busy or closed, and the entry must exist before its id is stored; the
     * turnip_failed file is deleted so a stale marker does not outlive the change.
     */
    void select(String id) {
        if (closed || busy) return;
        DriverRepository.Entry entry = DriverRepository.find(files(), id);
        if (entry == null) {
            setStatus("Driver unavailable", "That package is no longer valid. Choose another installed driver or Auto.");
            return;
        }
        preferences.edit().putString(ACTIVE_ID, id).apply();
        clearFailureMarker();
        setStatus("Custom driver selected", entry.installed.name + " will be tried in ValriRia's isolated probe on the next Play. If it cannot initialize safely, the system driver is used and the reason is logged.");
    }

    /** Returns the driver library to launch with, or null for the system driver. */
    File driverForLaunch() {
        // Migration runs first so a leftover driver can become the selection before selected()
        // reads it.
        migrateLegacyIfNeeded();
        DriverRepository.Entry selected = selected();
        if (selected != null) return selected.installed.libraryFile();
        return noDriverForLaunch();
    }

    private File noDriverForLaunch() {
        // Custom was chosen but no valid driver is selected: restore Auto.
        if (preferences.getInt("vulkan_driver", 0) == 3) {
            // Removing the id and turning the custom setting off through GameSettings means the
            // toast shows only on the launch where this happens.
            preferences.edit().remove(ACTIVE_ID).apply();
            new GameSettings(activity).setCustomDriverSelected(false);
            Toast.makeText(activity, "No valid custom driver is selected; Auto was restored.", Toast.LENGTH_LONG).show();
        }
        return null;
    }

    private void migrateLegacyIfNeeded() {
        // Whether to migrate depends on the stored vulkan_driver value and on whether that key
        // exists at all; nothing happens when a driver already resolves.
        if (!DriverRepository.shouldMigrateLegacy(preferences.getInt("vulkan_driver", 0),
                preferences.contains("vulkan_driver"))) return;
        if (selected() != null) return;

        // A driver in the repository's legacy root takes priority over one in the external
        // directory.
        File legacy = new File(DriverRepository.legacyRoot(files()), "libvulkan_custom.so");
        if (legacy.isFile()) {
            migrateLegacy(legacy);
            return;
        }

        // Import a .so left in the external "driver" directory, unless that
        // location has already been marked as ignored.
        if (preferences.getBoolean(LEGACY_IGNORED, false)) return;
        File old = activity.getExternalFilesDir(null);
        // listFiles returns null when the directory is missing or unreadable, and the filter keeps
        // only names ending in .so.
        File[] files = old == null ? null : new File(old, "driver").listFiles((dir, name) -> name.endsWith(".so"));
        if (files != null && files.length > 0) {
            // Sorting makes the choice among several files the first by path, so it is the same on
            // every launch.
            Arrays.sort(files);
            migrateLegacy(files[0]);
        }
    }

    private void migrateLegacy(File source) {
        // On failure nothing is stored and LEGACY_IGNORED stays unset, so the next launch tries
        // again.
        try (InputStream in = new FileInputStream(source)) {
            DriverRepository.Entry migrated = DriverRepository.install(files(), "",
                    in, source.getName(), Build.VERSION.SDK_INT);
            preferences.edit().putString(ACTIVE_ID, migrated.id).putBoolean(LEGACY_IGNORED, true).apply();
            // Custom mode is switched on only when the user never stored any vulkan_driver value.
            if (!preferences.contains("vulkan_driver")) new GameSettings(activity).setCustomDriverSelected(true);
        } catch (Exception e) {
            Log.w("ValriRia", "Could not migrate the previous custom driver", e);
        }
    }

    void openPicker() {
        if (closed || busy) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            setStatus("Android version too old", "Custom drivers need Android 10 (API 29) or newer. Auto and System remain available.");
            return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted; the file is validated by DriverRepository.install on the
        // worker.
        picker.setType("*/*");
        activity.startActivityForResult(picker, REQUEST_IMPORT);
    }

    /**
     * Returns true for its own request code even when the picker was cancelled, so the caller
     * knows the result was consumed.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_IMPORT) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            startImport(data.getData());
        }
        return true;
    }

    void download(DriverCatalog.Entry entry) {
        if (closed || busy) return;
        // The API check runs before beginOperation, so a rejected entry leaves busy and progress
        // untouched.
        if (Build.VERSION.SDK_INT < entry.minApi) {
            setStatus("Android version too old", entry.title + " needs Android API " + entry.minApi + " or newer.");
            return;
        }
        startDownload(entry);
    }

    private void startImport(Uri uri) {
        // beginOperation runs on the calling thread, so busy is already true before the job is
        // queued.
        if (!beginOperation("Importing driver")) return;
        // The display name is looked up before the job is queued, not on the worker.
        final String name = displayName(uri);
        worker.execute(() -> {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // openInputStream can return null, which would otherwise surface as a
                // NullPointerException.
                if (in == null) throw new IOException("The selected file could not be opened");
                DriverRepository.Entry installed = DriverRepository.install(files(), "",
                        in, name, Build.VERSION.SDK_INT);
                installSucceeded(installed);
            } catch (Exception e) {
                operationFailed("Import failed", e);
            } finally {
                // endOperation runs in finally, so busy clears after success, failure or an
                // unexpected exception.
                endOperation();
            }
        });
    }

    private void startDownload(DriverCatalog.Entry entry) {
        if (!beginOperation("Downloading " + entry.title)) return;
        // One fixed cache path works because only one operation runs at a time; it is deleted
        // before the download and in finally.
        final File partial = new File(activity.getCacheDir(), "driver-download.part");
        partial.delete();
        final DriverCatalog.Download download = new DriverCatalog.Download();
        activeDownload = download;
        worker.execute(() -> {
            try {
                // The progress callback runs on the worker; notifyObserver posts the update to the
                // UI thread.
                download.run(entry, partial, (done, total) -> {
                    progressDone = done;
                    progressTotal = total;
                    notifyObserver();
                });
                // Throwing here sends a cancelled download to the "Download cancelled" branch of
                // operationFailed.
                if (download.isCancelled()) throw new CancellationException();
                // Cleared before installing, so cancel has no effect once the install step begins.
                activeDownload = null;
                setStatus("Verifying and installing", entry.title + " passed its pinned SHA-256 check. Validating the Android package…");
                DriverRepository.Entry installed;
                try (InputStream in = new FileInputStream(partial)) {
                    installed = DriverRepository.install(files(), entry.id,
                            in, entry.title + ".zip", Build.VERSION.SDK_INT);
                }
                installSucceeded(installed);
            } catch (Exception e) {
                operationFailed("Download failed", e);
            } finally {
                partial.delete();
                activeDownload = null;
                endOperation();
            }
        });
    }

    /**
     * Progress starts at 0 of 0 for each operation, and the status text explains that nothing
     * changes until validation succeeds.
     */
    private boolean beginOperation(String title) {
        if (busy || closed) return false;
        busy = true;
        operationTitle = title;
        progressDone = 0;
        progressTotal = 0;
        statusTitle = title;
        statusMessage = "Keep ValriRia open. Your installed drivers and current selection are not changed until validation succeeds.";
        notifyObserver();
        return true;
    }

    /**
     * Only downloads can be cancelled; during an import activeDownload is null, so this does
     * nothing.
     */
    void cancel() {
        DriverCatalog.Download download = activeDownload;
        if (download != null) download.cancel();
    }

    /**
     * The selection is left unchanged; only LEGACY_IGNORED and the failure marker are updated.
     */
    private void installSucceeded(DriverRepository.Entry entry) {
        preferences.edit().putBoolean(LEGACY_IGNORED, true).apply();
        clearFailureMarker();
        setStatus("Driver installed", entry.installed.name + " is ready in your library. Auto remains unchanged; choose Custom, then Select on this card when you want to use it. No system driver was modified.");
    }

    private void operationFailed(String title, Exception e) {
        if (e instanceof CancellationException) {
            setStatus("Download cancelled", "The partial file was discarded. Your installed drivers and selection were not changed.");
            return;
        }
        String detail = e.getMessage();
        // A blank or null message falls back to the class name, so a bare IOException reads
        // "IOException The previous installation…".
        if (detail == null || detail.trim().isEmpty()) detail = e.getClass().getSimpleName();
        setStatus(title, detail + " The previous installation and current selection were not changed.");
    }

    private void endOperation() {
        activity.runOnUiThread(() -> {
            // After close, busy stays true, so the other entry points keep refusing work.
            if (closed) return;
            busy = false;
            operationTitle = "";
            progressDone = 0;
            progressTotal = 0;
            notifyObserver();
        });
    }

    boolean remove(String id) {
        if (closed || busy) return false;
        try {
            // The selection is captured before deletion because afterwards find no longer resolves
            // it.
            DriverRepository.Entry previouslySelected = selected();
            if (!DriverRepository.remove(files(), id)) {
                setStatus("Driver not found", "The package may already have been removed. Your other drivers were not changed.");
                return false;
            }
            // The stored id is cleared when it names this entry or when this entry was the
            // resolved selection, as with the legacy fallback. Custom mode is turned off only in
            // the second case.
            if (preferences.getString(ACTIVE_ID, "").equals(id)
                    || previouslySelected != null && previouslySelected.id.equals(id)) {
                preferences.edit().remove(ACTIVE_ID).apply();
                if (previouslySelected != null && previouslySelected.id.equals(id)) {
                    new GameSettings(activity).setCustomDriverSelected(false);
                }
            }
            clearFailureMarker();
            setStatus("Driver removed", "Only ValriRia's private copy was removed. Auto is available, and your original ZIP/.so, saves, and system driver are unchanged.");
            return true;
        } catch (IOException e) {
            setStatus("Could not remove driver", e.getMessage() == null ? "The private package could not be deleted." : e.getMessage());
            return false;
        }
    }

    void clearStatus() {
        // Ignored during an operation so its progress message stays visible.
        if (busy) return;
        statusTitle = "";
        statusMessage = "";
        notifyObserver();
    }

    private void clearFailureMarker() {
        new File(files(), "turnip_failed").delete();
    }

    /**
     * Uses the provider's DISPLAY_NAME, ignoring query errors, and falls back to the last path
     * segment and then a fixed label.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        String name = uri.getLastPathSegment();
        return name == null ? "Imported driver" : name;
    }

    private void setStatus(String title, String message) {
        // The fields change on the UI thread, so code that reads statusTitle right after this call
        // may still see the old value.
        activity.runOnUiThread(() -> {
            if (closed) return;
            statusTitle = title;
            statusMessage = message;
            notifyObserver();
        });
    }

    private void notifyObserver() {
        // The observer is read once. Off the main thread the call is posted, and closed and the
        // observer are checked again when it runs, because close may happen in between.
        Observer current = observer;
        if (current != null && !closed) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                current.onDriverStateChanged();
            } else {
                activity.runOnUiThread(() -> {
                    Observer live = observer;
                    if (!closed && live != null) live.onDriverStateChanged();
                });
            }
        }
    }

    boolean isBusy() { return busy; }
    String statusTitle() { return statusTitle; }
    String statusMessage() { return statusMessage; }
    String operationTitle() { return operationTitle; }
    long progressDone() { return progressDone; }
    long progressTotal() { return progressTotal; }

    void close() {
        closed = true;
        observer = null;
        DriverCatalog.Download download = activeDownload;
        if (download != null) download.cancel();
        // shutdownNow interrupts the running job and drops any queued ones; together with the
        // download cancel, this stops work without waiting for it.
        worker.shutdownNow();
    }
}

/*
 * Runs an in-app self-update flow from the main thread. It fetches the latest GitHub release
 * metadata on a single background worker and enqueues the APK with the system DownloadManager.
 * While the activity is resumed it polls that download once a second. Off the main thread it
 * checks the file's size, SHA-256, package name, version and signing certificate, then hands the
 * file to the package installer, asking for the unknown-sources permission or an uninstall first
 * when needed. Worker code touches no mutable field and returns its results through main.post, and
 * every state change reaches the Callback as an immutable State through publish. The download id
 * and release metadata are saved in SharedPreferences so a later first onResume can pick the
 * download up again.
 */
package com.valriria;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Small main-thread state facade over verified background update work. */
final class UpdateManager {
    private static final String TAG = "ValriRiaUpdate";
    /**
     * Release endpoint that fetchLatest reads. Only the first MAX_METADATA_BYTES of its body are
     * accepted before parsing.
     */
    private static final String API_URL =
            "https://api.github.com/repos/example-dev/ValriRia/releases/latest";
    private static final String RELEASES_URL =
            "https://github.com/example-dev/ValriRia/releases";
    /**
     * Private preferences file holding the last check time and at most one saved download: its id
     * plus the release metadata needed to verify it after a restart.
     */
    private static final String PREFS = "launcher_updates";
    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_URL = "url";
    private static final String KEY_RELEASE_URL = "release_url";
    private static final String KEY_SIZE = "size";
    private static final String KEY_APK_SHA256 = "apk_sha256";
    private static final String KEY_CERTIFICATE_SHA256 = "certificate_sha256";
    private static final String KEY_LAST_CHECK = "last_check";
    /**
     * 15 * 60 * 1000 = 900000 ms. An automatic check that comes sooner than this after the stored
     * last check is skipped.
     */
    private static final long CHECK_INTERVAL_MS = 15L * 60L * 1000L;
    /**
     * 2 * 1024 * 1024 = 2097152 bytes. A metadata response longer than this makes readLimited
     * throw.
     */
    private static final int MAX_METADATA_BYTES = 2 * 1024 * 1024;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match on, so they must
     * not clash with other codes the hosting activity uses.
     */
    static final int REQUEST_INSTALL = 40;
    static final int REQUEST_UNINSTALL = 41;
    static final int REQUEST_UNKNOWN_SOURCES = 42;
    static final int REQUEST_DOWNLOAD_STORAGE = 43;

    /**
     * onStateChanged receives every published State. onUninstallRequired is raised when a ready
     * APK has a different signer than the installed app, and confirmUninstall continues that path.
     */
    interface Callback {
        void onStateChanged(State state);
        void onUninstallRequired(String versionName);
    }

    /**
     * Immutable snapshot handed to the UI. A progress of -1 means indeterminate, and
     * requiresUninstall is set only by publishReady when the signers differ.
     */
    static final class State {
        static final int HIDDEN = 0;
        static final int CHECKING = 1;
        static final int AVAILABLE = 2;
        static final int DOWNLOADING = 3;
        static final int VERIFYING = 4;
        static final int READY = 5;
        static final int ERROR = 6;

        final int status;
        final String versionName;
        final int progress;
        final long downloadedBytes;
        final long totalBytes;
        final String detail;
        final boolean requiresUninstall;

        /**
         * A null release yields an empty versionName and a null detail yields an empty detail, so
         * the UI never sees null strings.
         */
        private State(int status, UpdateRelease release, int progress, long downloadedBytes,
                      long totalBytes, String detail, boolean requiresUninstall) {
            this.status = status;
            this.versionName = release == null ? "" : release.versionName;
            this.progress = progress;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.detail = detail == null ? "" : detail;
            this.requiresUninstall = requiresUninstall;
        }

        static State hidden() {
            return new State(HIDDEN, null, -1, 0, 0, "", false);
        }

        boolean visible() { return status != HIDDEN; }
        /**
         * Only these statuses react to onUpdatePressed. Presses during CHECKING, DOWNLOADING or
         * VERIFYING are ignored.
         */
        boolean canPress() {
            return status == AVAILABLE || status == READY || status == ERROR;
        }
    }

    /**
     * One DownloadManager row as read by queryDownload. path stays null when the local filename
     * column is missing or null.
     */
    private static final class DownloadInfo {
        int status;
        int reason;
        long downloaded;
        long total;
        String path;
    }

    /**
     * The outcome uses the codes of queryDownload, and info is set only when the outcome is ROW.
     */
    private static final class DownloadQuery {
        final int outcome;
        final DownloadInfo info;

        DownloadQuery(int outcome, DownloadInfo info) {
            this.outcome = outcome;
            this.info = info;
        }
    }

    /**
     * Lets worker-side verification carry a non-ROW query outcome back to the main thread, so it
     * is handled as an unknown query rather than as a failed verification that deletes the file.
     */
    private static final class DownloadQueryException extends IOException {
        final int outcome;

        DownloadQueryException(int outcome) {
            super(outcome == UpdateDownloadPolicy.EMPTY
                    ? "download query returned no row" : "download query failed");
            this.outcome = outcome;
        }
    }

    private final Activity activity;
    /**
     * Application context, used for system services, preferences and package lookups. The activity
     * is kept for starting intents and requesting permissions.
     */
    private final Context context;
    private final Callback callback;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * Main-thread handler: worker results are posted here, and the one-second poll runs here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so an update check and a verification queue one after the other and never run
     * at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read once at construction. It is 0 when the package lookup fails.
     */
    private final long installedVersionCode;
    private State state = State.hidden();
    private UpdateRelease release;
    /**
     * -1 means no download is owned. Any value of 0 or above is a DownloadManager id that is also
     * saved in prefs.
     */
    private long downloadId = -1L;
    /**
     * -1 after a query returned a row. Otherwise it holds what
     * UpdateDownloadPolicy.nextUnknownSince returned, and that value is passed back on the next
     * unknown query to judge the grace period.
     */
    private long queryUnknownSince = -1L;
    /**
     * Remembers whether the unknown-sources permission screen was opened on the way to an
     * uninstall rather than a direct install.
     */
    private boolean pendingUninstall;
    /**
     * checking and verifying stop a second check or verification from starting while one is
     * already queued on the worker.
     */
    private boolean checking;
    private boolean verifying;
    /**
     * True when the current download failed or the policy allowed replacing it after repeated
     * unknown queries. retryDownload then removes and re-enqueues it instead of just re-querying.
     */
    private boolean downloadCanBeReplaced;
    /**
     * Once set by close, entry points return early and publish drops every further state.
     */
    private boolean closed;
    /**
     * The poll runs only while this is true, and onPause clears it.
     */
    private boolean resumed;
    /**
     * The saved download is restored only on the first onResume.
     */
    private boolean restored;

    UpdateManager(Activity activity, Callback callback) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.callback = callback;
        // The downloader may be null. beginDownload, queryDownload, removeDownload and
        // launchInstaller each test for that.
        this.downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.installedVersionCode = installedVersionCode();
    }

    State currentState() { return state; }

    /**
     * The first call adopts a saved download. Later calls re-query an active download immediately
     * instead of waiting for the poll. Both then arm the poll and run a throttled automatic check.
     */
    void onResume() {
        if (closed) return;
        resumed = true;
        if (!restored) {
            restored = true;
            restoreDownload();
        } else if (isDownloadActive(state.status)) {
            refreshDownload();
        }
        schedulePoll();
        checkForUpdates(false);
    }

    /**
     * Only the poll stops here. Queued worker tasks keep running, and their posted results are
     * still applied.
     */
    void onPause() {
        resumed = false;
        main.removeCallbacks(poll);
    }

    /**
     * shutdownNow interrupts running worker tasks and rejects new ones. Results already posted see
     * closed and do nothing.
     */
    void close() {
        closed = true;
        resumed = false;
        main.removeCallbacks(poll);
        worker.shutdownNow();
    }

    void onCheckUpdatesPressed() {
        checkForUpdates(true);
    }

    /**
     * Falls back to the generic latest-release page when no release is known or its page URL is
     * empty.
     */
    private void onLatestReleasePressed() {
        if (closed) return;
        openRelease(release == null || release.htmlUrl.isEmpty()
                ? "https://github.com/example-dev/ValriRia/releases/latest" : release.htmlUrl);
    }

    void onReleasesPressed() {
        if (closed) return;
        openRelease(RELEASES_URL);
    }

    /**
     * Goes through the same permission gate as a normal install, but marked so that an uninstall
     * prompt comes before the installer.
     */
    void confirmUninstall() {
        installWithPermission(true);
    }

    /**
     * AVAILABLE starts a download and ERROR retries. READY either asks the callback to confirm an
     * uninstall when the signer differs, or goes straight to the installer.
     */
    void onUpdatePressed() {
        if (closed || !state.canPress()) return;
        if (state.status == State.AVAILABLE) {
            beginDownload();
        } else if (state.status == State.ERROR) {
            retryDownload();
        } else if (state.requiresUninstall) {
            callback.onUninstallRequired(release.versionName);
        } else {
            installWithPermission(false);
        }
    }

    /**
     * Continues the pending flow after each external screen. After the permission screen it
     * resumes the recorded uninstall or install. A finished uninstall, or a package that is no
     * longer installed, leads on to the installer. A successful install forgets the download and
     * hides the banner.
     */
    void onActivityResult(int requestCode, int resultCode) {
        if (closed) return;
        if (requestCode == REQUEST_UNKNOWN_SOURCES) {
            if (canRequestPackageInstalls()) {
                if (pendingUninstall) startUninstall();
                else launchInstaller();
            } else {
                pendingUninstall = false;
                publishReady("Allow app installation to continue; the verified APK remains in Downloads");
            }
            return;
        }
        if (requestCode == REQUEST_UNINSTALL) {
            if (resultCode == Activity.RESULT_OK || !isPackageInstalled()) {
                pendingUninstall = false;
                launchInstaller();
            } else {
                pendingUninstall = false;
                publishReady("Uninstall cancelled; nothing was removed");
            }
            return;
        }
        if (requestCode == REQUEST_INSTALL) {
            pendingUninstall = false;
            if (resultCode == Activity.RESULT_OK) {
                clearDownloadPrefs();
                downloadId = -1L;
                release = null;
                publish(State.hidden());
            } else if (release != null) {
                publishReady("Installation was not completed; the verified APK remains in Downloads");
            }
        }
    }

    /**
     * Only one permission is requested, so only the first result is checked. An empty result array
     * counts as denied.
     */
    void onRequestPermissionsResult(int requestCode, int[] results) {
        if (requestCode != REQUEST_DOWNLOAD_STORAGE || closed) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            beginDownload();
        } else {
            publishError("Storage permission is needed to keep the APK in Downloads", true);
        }
    }

    /**
     * An automatic check is skipped inside the interval, while a download is active, or when an
     * APK is ready. Example: last check at t and now t+600000 ms gives elapsed 600000 < 900000, so
     * it is skipped. A negative elapsed value, from a clock set back, does not block a check.
     * Manual checks skip only while another check or a verification is running.
     */
    private void checkForUpdates(boolean manual) {
        if (checking || verifying || closed) return;
        long elapsed = System.currentTimeMillis() - prefs.getLong(KEY_LAST_CHECK, 0L);
        if (!manual && ((elapsed >= 0L && elapsed < CHECK_INTERVAL_MS)
                || isDownloadActive(state.status) || state.status == State.READY)) {
            return;
        }
        checking = true;
        // Shows the CHECKING state only for manual checks or when nothing else is on screen, so a
        // background check does not hide a visible error or offer.
        boolean visibleFeedback = manual || !state.visible();
        // Stored before the request, so a failing network still throttles automatic checks.
        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
        if (visibleFeedback) publish(new State(State.CHECKING, null, -1, 0L, 0L,
                "Checking GitHub releases", false));
        try {
            worker.execute(() -> {
                try {
                    UpdateRelease latest = fetchLatest();
                    // Back on the main thread, checking is cleared before the closed test so a
                    // later manager state stays consistent.
                    main.post(() -> {
                        checking = false;
                        if (closed) return;
                        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
                        // An automatic result that arrives during an active download is ignored,
                        // so the download's release is not swapped mid-transfer.
                        if (latest != null && latest.isNewerThan(installedVersionCode)) {
                            if (!manual && isDownloadActive(state.status)) return;
                            release = latest;
                            // May adopt the saved download for this same release. AVAILABLE is
                            // offered only when nothing was adopted.
                            restoreMatchingDownload();
                            if (downloadId < 0) publishAvailable();
                        } else if (downloadId < 0 && !isDownloadActive(state.status)
                                && state.status != State.READY) {
                            release = null;
                            publish(State.hidden());
                        }
                    });
                } catch (Exception error) {
                    Log.w(TAG, "Update check failed", error);
                    main.post(() -> {
                        checking = false;
                        if (!closed && (manual || visibleFeedback)) {
                            publishError("Could not check GitHub; tap retry or open Releases", false);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException error) {
            checking = false;
            if (!closed && visibleFeedback) {
                publishError("Could not check GitHub; tap retry or open Releases", false);
            }
        }
    }

    /**
     * Blocking call for the worker. It waits at most 8 s to connect and 12 s per read, and any
     * status other than 200 throws. The parser's result may be null, and the caller treats null as
     * no update.
     */
    private UpdateRelease fetchLatest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API_URL).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            connection.setRequestProperty("User-Agent", "ValriRia-Android-Updater");
            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("GitHub returned HTTP " + response);
            }
            try (InputStream stream = connection.getInputStream()) {
                return UpdateRelease.parse(readLimited(stream, MAX_METADATA_BYTES));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The running total is checked before each write, so a body of 2097152 + 1 bytes throws as
     * soon as that chunk arrives instead of being buffered in full. The bytes are decoded as UTF-8
     * once, at the end.
     */
    private static String readLimited(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = stream.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) throw new IOException("release metadata is too large");
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * On API 28 and below, writing to the public Downloads folder needs the storage permission.
     * The request returns here through onRequestPermissionsResult. An owned download is replaced
     * only when its row says FAILED; running, successful, empty or errored queries are refreshed
     * instead, so a second copy is never enqueued.
     */
    private void beginDownload() {
        if (release == null || closed || verifying) return;
        if (downloads == null) {
            publishError("Android downloader is unavailable; open Releases", true);
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_DOWNLOAD_STORAGE);
            return;
        }
        if (downloadId >= 0) {
            DownloadQuery existing = queryDownload(downloadId);
            if (existing.outcome == UpdateDownloadPolicy.ROW
                    && existing.info.status == DownloadManager.STATUS_FAILED) {
                downloadCanBeReplaced = true;
                removeDownload();
            } else {
                refreshDownload();
                return;
            }
        }
        try {
            // The timestamp makes each enqueue a fresh file. Example: version 1.4 with code 14
            // gives valriria-1.4-14-<millis>.apk, so a retry does not collide with an older file
            // of the same version.
            String fileName = "valriria-" + release.versionName + "-" + release.versionCode
                    + "-" + System.currentTimeMillis() + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.downloadUrl));
            request.setTitle("ValriRia " + release.versionName);
            request.setDescription("Verified update; shared game files remain in Prototype");
            request.setMimeType(UpdateRelease.APK_MIME);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // The id is saved together with the release metadata right after enqueue, so a restart
            // can restore and still verify against the same hashes.
            downloadId = downloads.enqueue(request);
            queryUnknownSince = -1L;
            downloadCanBeReplaced = false;
            saveDownloadPrefs();
            publishDownloading(0, release.sizeBytes, "Starting download");
            schedulePoll();
        } catch (Exception error) {
            Log.w(TAG, "Unable to enqueue update", error);
            publishError("Could not start the download; tap retry", true);
        }
    }

    /**
     * With no release it falls back to a manual check. A download not marked replaceable is only
     * re-queried with its last byte counts. Otherwise the old download is removed and a new one is
     * started.
     */
    private void retryDownload() {
        if (release == null) {
            checkForUpdates(true);
            return;
        }
        if (downloadId >= 0 && !downloadCanBeReplaced) {
            queryUnknownSince = -1L;
            publishDownloading(state.downloadedBytes, state.totalBytes > 0
                    ? state.totalBytes : release.sizeBytes, "Rechecking system download");
            refreshDownload();
            schedulePoll();
            return;
        }
        if (downloadId >= 0) {
            removeDownload();
        }
        beginDownload();
    }

    /**
     * Saved data is discarded when it is incomplete or when isNewerThan rejects it against the
     * installed version, for example after the update was already installed.
     */
    private void restoreDownload() {
        long stored = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        UpdateRelease storedRelease = readSavedRelease();
        if (stored < 0 || storedRelease == null
                || !storedRelease.isNewerThan(installedVersionCode)) {
            clearDownloadPrefs();
            return;
        }
        release = storedRelease;
        downloadId = stored;
        queryUnknownSince = -1L;
        downloadCanBeReplaced = false;
        refreshDownload();
    }

    /**
     * The saved download is adopted only when its version code and download URL equal the fetched
     * release. The saved release then replaces the fetched one, so verification uses the metadata
     * stored at enqueue time. Any mismatch forgets the saved download.
     */
    private void restoreMatchingDownload() {
        long stored = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        UpdateRelease storedRelease = readSavedRelease();
        if (stored >= 0 && storedRelease != null && release != null
                && storedRelease.versionCode == release.versionCode
                && storedRelease.downloadUrl.equals(release.downloadUrl)) {
            downloadId = stored;
            release = storedRelease;
            refreshDownload();
        } else {
            clearDownloadPrefs();
            downloadId = -1L;
            queryUnknownSince = -1L;
            downloadCanBeReplaced = false;
        }
    }

    /**
     * Re-arms itself through schedulePoll, which stops once the state is no longer downloading or
     * verifying.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!resumed || closed) return;
            refreshDownload();
            schedulePoll();
        }
    };

    /**
     * Any row resets the unknown-query timer. A successful row starts verification. A failed row
     * shows the system reason code and marks the download replaceable. Pending, running and paused
     * rows show progress, using the release size when the downloader reports no positive total.
     */
    private void applyDownloadInfo(DownloadInfo info) {
        queryUnknownSince = -1L;
        if (info.status == DownloadManager.STATUS_SUCCESSFUL) {
            downloadCanBeReplaced = false;
            verifyDownload();
        } else if (info.status == DownloadManager.STATUS_FAILED) {
            downloadCanBeReplaced = true;
            publishError("Download failed (" + info.reason + "); tap retry or open Releases", true);
        } else {
            downloadCanBeReplaced = false;
            String message = info.status == DownloadManager.STATUS_PAUSED
                    ? "Paused; waiting for network" : "Downloading official APK";
            publishDownloading(info.downloaded, info.total > 0 ? info.total : release.sizeBytes, message);
        }
    }

    /**
     * EMPTY means no row came back and ERROR means the query failed. Within the grace period the
     * DOWNLOADING state is republished with the previous byte counts. After it, an error is shown,
     * and UpdateDownloadPolicy decides whether retry may replace the download.
     */
    private void handleUnknownQuery(int outcome) {
        long now = SystemClock.elapsedRealtime();
        queryUnknownSince = UpdateDownloadPolicy.nextUnknownSince(outcome, queryUnknownSince, now);
        if (!UpdateDownloadPolicy.graceExpired(outcome, queryUnknownSince, now)) {
            publishDownloading(state.downloadedBytes, state.totalBytes > 0
                    ? state.totalBytes : release.sizeBytes, outcome == UpdateDownloadPolicy.EMPTY
                    ? "Download query was empty; rechecking"
                    : "Android downloader unavailable; rechecking");
            return;
        }
        downloadCanBeReplaced = UpdateDownloadPolicy.mayReplaceAfterUnknown(
                outcome, queryUnknownSince, now);
        publishError(outcome == UpdateDownloadPolicy.EMPTY
                ? "Download is no longer available; tap retry or open Releases"
                : "Android downloader is not responding; tap retry or open Releases", true);
    }

    private void refreshDownload() {
        // Skipped while verifying, so the poll cannot start a second verification of the same
        // successful row.
        if (downloadId < 0 || release == null || verifying || closed) return;
        DownloadQuery query = queryDownload(downloadId);
        if (query.outcome != UpdateDownloadPolicy.ROW) {
            handleUnknownQuery(query.outcome);
            return;
        }
        applyDownloadInfo(query.info);
    }

    /**
     * The id and release are captured so a result that arrives after the download or release
     * changed is discarded on the main thread. The size is known here, so progress is shown as
     * 100.
     */
    private void verifyDownload() {
        if (verifying || downloadId < 0 || release == null || closed) return;
        verifying = true;
        final long targetId = downloadId;
        final UpdateRelease target = release;
        publish(new State(State.VERIFYING, target, 100, target.sizeBytes, target.sizeBytes,
                "Verifying APK and package identity", false));
        try {
            worker.execute(() -> {
                Exception failure;
                try {
                    verifyBytes(targetId, target);
                    verifyPackage(targetId, target);
                    failure = null;
                } catch (Exception error) {
                    failure = error;
                    Log.w(TAG, "Downloaded update failed verification", error);
                }
                Exception verificationFailure = failure;
                // Query problems during verification keep polling through the unknown-query path.
                // Every other failure deletes the downloaded file and its saved record before the
                // error is shown.
                main.post(() -> {
                    if (closed || targetId != downloadId || release == null
                            || release.versionCode != target.versionCode) return;
                    verifying = false;
                    if (verificationFailure == null) {
                        publishReady("Verified official APK; ready to install");
                    } else if (verificationFailure instanceof DownloadQueryException) {
                        handleUnknownQuery(((DownloadQueryException) verificationFailure).outcome);
                        schedulePoll();
                    } else {
                        removeDownload();
                        publishError("APK verification failed; tap retry or open Releases", true);
                    }
                });
            });
        } catch (RejectedExecutionException error) {
            verifying = false;
        }
    }

    /**
     * A reported total that is known must equal the release size. The whole file is then hashed in
     * 64 KiB chunks, and both the byte count and the lowercase hex SHA-256 must match the
     * metadata, compared ignoring case.
     */
    private void verifyBytes(long id, UpdateRelease target) throws Exception {
        DownloadQuery query = queryDownload(id);
        if (query.outcome != UpdateDownloadPolicy.ROW) {
            throw new DownloadQueryException(query.outcome);
        }
        DownloadInfo current = query.info;
        if (current.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw new IOException("download is incomplete");
        }
        if (current.total > 0 && current.total != target.sizeBytes) {
            throw new IOException("APK size differs");
        }
        ParcelFileDescriptor descriptor = downloads.openDownloadedFile(id);
        if (descriptor == null) throw new IOException("downloaded APK is unavailable");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long bytesRead = 0;
        try (InputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                bytesRead += read;
            }
        } finally {
            descriptor.close();
        }
        if (bytesRead != target.sizeBytes) throw new IOException("APK size differs");
        String actualSha256 = hex(digest.digest());
        if (!target.apkSha256.equalsIgnoreCase(actualSha256)) {
            throw new IOException("APK SHA-256 differs");
        }
    }

    /**
     * Parses the archive at the downloader's local path. The package name must equal this app's,
     * the version code and name must equal the metadata, and there must be exactly one signer
     * whose certificate SHA-256 matches.
     */
    private void verifyPackage(long id, UpdateRelease target) throws Exception {
        DownloadQuery query = queryDownload(id);
        if (query.outcome != UpdateDownloadPolicy.ROW) {
            throw new DownloadQueryException(query.outcome);
        }
        DownloadInfo current = query.info;
        if (current.path == null || current.path.isEmpty()) {
            throw new IOException("APK path is unavailable for package verification");
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(current.path, flags);
        if (info == null) throw new IOException("Android cannot read the APK");
        if (!context.getPackageName().equals(info.packageName)) {
            throw new IOException("wrong Android package");
        }
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        if (versionCode != target.versionCode || !target.versionName.equals(info.versionName)) {
            throw new IOException("APK version differs from release metadata");
        }
        String actual = certificate(info);
        if (actual == null || !target.certificateSha256.equalsIgnoreCase(actual)) {
            throw new IOException("APK signing certificate differs");
        }
    }

    /** The outcome is ROW, EMPTY for no row, or ERROR for a downloader failure (UpdateDownloadPolicy). */
    private DownloadQuery queryDownload(long id) {
        if (downloads == null) {
            return new DownloadQuery(UpdateDownloadPolicy.ERROR, null);
        }
        Cursor cursor = null;
        try {
            cursor = downloads.query(new DownloadManager.Query().setFilterById(id));
            if (cursor == null || !cursor.moveToFirst()) {
                return new DownloadQuery(UpdateDownloadPolicy.EMPTY, null);
            }
            DownloadInfo info = new DownloadInfo();
            info.status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            info.reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            info.downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            info.total = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // The local filename column is optional, so getColumnIndex is used here. verifyPackage
            // rejects a missing path.
            int pathColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            if (pathColumn >= 0 && !cursor.isNull(pathColumn)) {
                info.path = cursor.getString(pathColumn);
            }
            return new DownloadQuery(UpdateDownloadPolicy.ROW, info);
        } catch (Exception error) {
            Log.w(TAG, "Unable to query download " + id, error);
            return new DownloadQuery(UpdateDownloadPolicy.ERROR, null);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception closeError) {
                    Log.w(TAG, "Unable to close download query " + id, closeError);
                }
            }
        }
    }

    /**
     * Records which action is pending before opening the permission screen, so onActivityResult
     * can resume it. If the screen cannot open, the pending flag is cleared and an error is shown.
     */
    private void installWithPermission(boolean uninstallFirst) {
        if (release == null || downloadId < 0 || closed) return;
        pendingUninstall = uninstallFirst;
        if (!canRequestPackageInstalls()) {
            try {
                Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                activity.startActivityForResult(permission, REQUEST_UNKNOWN_SOURCES);
            } catch (Exception error) {
                pendingUninstall = false;
                publishError("Android could not open the app-install permission screen", true);
            }
            return;
        }
        if (uninstallFirst) startUninstall();
        else launchInstaller();
    }

    private boolean canRequestPackageInstalls() {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * EXTRA_RETURN_RESULT asks for a result code, which onActivityResult uses together with a
     * fresh installed check.
     */
    private void startUninstall() {
        if (release == null || downloadId < 0 || closed) return;
        pendingUninstall = true;
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    Uri.parse("package:" + context.getPackageName()));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(intent, REQUEST_UNINSTALL);
        } catch (Exception error) {
            pendingUninstall = false;
            publishError("Android could not open the uninstall prompt", true);
        }
    }

    /**
     * Installs from the downloader's content URI with a read grant. If no activity handles
     * ACTION_INSTALL_PACKAGE, the same intent is retried as ACTION_VIEW before giving up.
     */
    private void launchInstaller() {
        if (release == null || downloadId < 0 || closed || downloads == null) return;
        Uri source = downloads.getUriForDownloadedFile(downloadId);
        if (source == null) {
            publishError("The downloaded APK is unavailable; tap retry", true);
            return;
        }
        pendingUninstall = false;
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setDataAndType(source, UpdateRelease.APK_MIME);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        install.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
        install.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
        try {
            activity.startActivityForResult(install, REQUEST_INSTALL);
        } catch (ActivityNotFoundException error) {
            install.setAction(Intent.ACTION_VIEW);
            try {
                activity.startActivityForResult(install, REQUEST_INSTALL);
            } catch (Exception ignored) {
                publishError("No Android package installer is available; open Downloads", true);
            }
        } catch (Exception error) {
            publishError("Could not open the installer; open Downloads", true);
        }
    }

    /**
     * Used after the uninstall screen to tell a real removal apart from a cancel when the result
     * code is not RESULT_OK.
     */
    private boolean isPackageInstalled() {
        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * CATEGORY_BROWSABLE limits the match to browser-capable handlers. A toast replaces the error
     * state because no update step failed.
     */
    private void openRelease(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (Exception error) {
            Log.w(TAG, "Unable to open GitHub releases", error);
            Toast.makeText(context, "No browser is available for GitHub Releases",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example detail: 12582912 bytes is shown as "12.0 MB • official GitHub release".
     */
    private void publishAvailable() {
        if (release == null) return;
        publish(new State(State.AVAILABLE, release, -1, 0, release.sizeBytes,
                formatSize(release.sizeBytes) + " • official GitHub release", false));
    }

    /**
     * Progress is -1 when the total is unknown or the byte count is negative, otherwise clamped to
     * 0..100. Example: 5242880 of 20971520 bytes gives 25.
     */
    private void publishDownloading(long downloaded, long total, String detail) {
        if (release == null) return;
        int progress = total <= 0 || downloaded < 0 ? -1
                : (int) Math.max(0, Math.min(100, downloaded * 100 / total));
        publish(new State(State.DOWNLOADING, release, progress, downloaded, total, detail, false));
    }

    /**
     * A release certificate that differs from the installed one, including an installed
     * certificate that cannot be read and comes back empty, marks the state as needing an
     * uninstall before install.
     */
    private void publishReady(String detail) {
        if (release == null) return;
        boolean sameSigner = release.certificateSha256.equalsIgnoreCase(installedCertificate());
        publish(new State(State.READY, release, 100, release.sizeBytes, release.sizeBytes,
                detail + (sameSigner ? " • in-place update" : " • uninstall first"), !sameSigner));
    }

    /**
     * Without keepRelease the release is dropped, so the next press of retry runs a fresh manual
     * check instead of a download.
     */
    private void publishError(String detail, boolean keepRelease) {
        if (!keepRelease) release = null;
        publish(new State(State.ERROR, keepRelease ? release : null, -1, 0,
                release == null ? 0 : release.sizeBytes, detail, false));
    }

    private void publish(State next) {
        if (closed) return;
        state = next;
        callback.onStateChanged(next);
    }

    /**
     * Removing first keeps at most one poll pending however often this is called.
     */
    private void schedulePoll() {
        main.removeCallbacks(poll);
        if (resumed && isDownloadActive(state.status)) {
            main.postDelayed(poll, 1000L);
        }
    }

    /**
     * Needs a non-null release. Every field verification needs is written in one batch.
     */
    private void saveDownloadPrefs() {
        prefs.edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putString(KEY_VERSION_NAME, release.versionName)
                .putLong(KEY_VERSION_CODE, release.versionCode)
                .putString(KEY_URL, release.downloadUrl)
                .putString(KEY_RELEASE_URL, release.htmlUrl)
                .putLong(KEY_SIZE, release.sizeBytes)
                .putString(KEY_APK_SHA256, release.apkSha256)
                .putString(KEY_CERTIFICATE_SHA256, release.certificateSha256)
                .apply();
    }

    /**
     * Returns null when any verification field is missing or the code or size is not positive.
     * Only the release page URL has a default.
     */
    private UpdateRelease readSavedRelease() {
        String versionName = prefs.getString(KEY_VERSION_NAME, null);
        String url = prefs.getString(KEY_URL, null);
        String apkSha256 = prefs.getString(KEY_APK_SHA256, null);
        String certificate = prefs.getString(KEY_CERTIFICATE_SHA256, null);
        long code = prefs.getLong(KEY_VERSION_CODE, -1L);
        long size = prefs.getLong(KEY_SIZE, -1L);
        if (versionName == null || url == null || apkSha256 == null
                || certificate == null || code <= 0 || size <= 0) {
            return null;
        }
        String htmlUrl = prefs.getString(KEY_RELEASE_URL, RELEASES_URL + "/latest");
        return new UpdateRelease(versionName, code, htmlUrl, url, size, apkSha256, certificate);
    }

    /**
     * DownloadManager.remove also deletes a downloaded file. Local state and prefs are cleared
     * even if that call throws.
     */
    private void removeDownload() {
        if (downloadId >= 0 && downloads != null) {
            try {
                downloads.remove(downloadId);
            } catch (Exception error) {
                Log.w(TAG, "Unable to remove owned download", error);
            }
        }
        downloadId = -1L;
        queryUnknownSince = -1L;
        downloadCanBeReplaced = false;
        clearDownloadPrefs();
    }

    private void clearDownloadPrefs() {
        prefs.edit()
                .remove(KEY_DOWNLOAD_ID)
                .remove(KEY_VERSION_NAME)
                .remove(KEY_VERSION_CODE)
                .remove(KEY_URL)
                .remove(KEY_RELEASE_URL)
                .remove(KEY_SIZE)
                .remove(KEY_APK_SHA256)
                .remove(KEY_CERTIFICATE_SHA256)
                .apply();
    }

    /**
     * Falls back to 0 when the lookup fails, so any positive release code can still be offered.
     */
    private long installedVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            return 0L;
        }
    }

    /**
     * Any failure gives an empty string, which never matches a release certificate hash.
     */
    private String installedCertificate() {
        try {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            return certificate(info);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns null unless exactly one signer is present; on API 28 and above a signing lineage
     * with several signers is also refused. The hash is SHA-256 over that signer's encoded bytes,
     * rendered as hex.
     */
    private static String certificate(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return null;
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) return null;
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * Two lowercase digits per byte, high nibble first. Example: 0x3A becomes "3a".
     */
    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xFF;
            chars[index * 2] = digits[value >>> 4];
            chars[index * 2 + 1] = digits[value & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Divides by 1048576, so the figures are binary megabytes. Locale.ROOT always uses '.' as the
     * decimal separator.
     */
    private static String formatSize(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * VERIFYING counts as active, so polling and the check guards stay in force until verification
     * ends.
     */
    private boolean isDownloadActive(int status) {
        return status == State.DOWNLOADING
                || status == State.VERIFYING;
    }
}

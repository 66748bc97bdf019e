/*
 * Checks SetupActivity's update flow against a LocalServer that answers in place of the GitHub
 * releases API. The launcher fetches the latest release when it opens and shows a status text. On
 * a press it queues the APK in DownloadManager, retries a failed check, or warns before
 * uninstalling. UpdateRelease.parse and UpdateDownloadPolicy are tested directly for which
 * releases and download states they accept.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Path the server answers for the latest release; codes forces an HTTP status for it, and
     * bodies gives its JSON.
     */
    private static final String LATEST = "/repos/example-dev/ValriRia/releases/latest";
    /**
     * Download URL the queued request must carry for release 1.5.
     */
    private static final String APK =
            "https://github.com/example-dev/ValriRia/releases/download/valriria-v1.5/prototype.apk";
    private LocalServer server;

    @Before public void start() throws Exception {
        // A phone's clock is far past the epoch, where the last check (none) is stored as 0.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Phone.addStorage();
        server = new LocalServer();
    }

    @After public void stop() { server.close(); }

    /**
     * Builds a release that parse accepts. The tag and URLs use the given version. The body
     * carries the version, the versionCode, an APK hash of 64 hex digits in backticks and a
     * 64-digit certificate hash. The only asset is prototype.apk of 3 MiB, shown as 3.0 MB.
     */
    static JSONObject release(String version, long code) throws JSONException {
        return new JSONObject()
                .put("tag_name", "valriria-v" + version)
                .put("html_url", "https://github.com/example-dev/ValriRia/releases/tag/valriria-v" + version)
                .put("body", "Version " + version + " (versionCode " + code + ")\n"
                        + "APK SHA-256: `" + "ab".repeat(32) + "`\n"
                        + "Signing certificate SHA-256: " + "CD".repeat(32))
                .put("assets", new JSONArray().put(new JSONObject().put("name", "prototype.apk")
                        .put("browser_download_url", "https://github.com/example-dev/ValriRia/releases/download/valriria-v"
                                + version + "/prototype.apk")
                        .put("size", 3L * 1024 * 1024)));
    }

    private void serve(JSONObject release) {
        // Drops any forced status so the body is served on the next check.
        server.codes.remove(LATEST);
        server.bodies.put(LATEST, release.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The check starts when the activity opens; waitFor polls until the screen's text includes the
     * given words.
     */
    private static SetupActivity openAndWaitFor(String text) throws Exception {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Phone.waitFor(() -> Phone.said(activity).contains(text));
        return activity;
    }

    private static void pressUpdate(SetupActivity activity) throws Exception {
        // Taps the update control at the bounds the setup view keeps under updateBounds.
        Phone.tap(Phone.setupView(activity), "updateBounds");
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test public void newerReleaseIsOfferedThenDownloadedWithProgress() throws Exception {
        serve(release("1.5", 2));
        SetupActivity activity = openAndWaitFor("Update status: 3.0 MB");
        pressUpdate(activity);
        ShadowDownloadManager downloads = downloads(activity);
        // Exactly one download is queued, and its id is kept in the launcher_updates preferences.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(activity
                .getSharedPreferences("launcher_updates", Context.MODE_PRIVATE).getLong("download_id", -1));
        assertEquals(APK, shadowOf(request).getUri().toString());
        // Robolectric's download cursor can't be polled (it lacks isNull), so this is the first step.
        UpdateManager.State state = stateOf(activity);
        // Right after queueing, the state is DOWNLOADING at 0 progress, with the asset's size as
        // the total.
        assertEquals(UpdateManager.State.DOWNLOADING, state.status);
        assertEquals(0, state.progress);
        assertEquals(3L * 1024 * 1024, state.totalBytes);
        assertTrue(Phone.said(activity).contains("Update status: Starting download"));
    }

    private static UpdateManager.State stateOf(SetupActivity activity) throws Exception {
        return ((UpdateManager) Phone.field(activity, "updateManager")).currentState();
    }

    @Test public void failedCheckShowsTheErrorAndPressRetries() throws Exception {
        // A 503 on the latest-release path makes the opening check fail. Once a good release is
        // served, the next press runs the check again and ends at AVAILABLE.
        server.codes.put(LATEST, 503);
        SetupActivity activity = openAndWaitFor("Could not check GitHub");
        serve(release("1.5", 2));
        pressUpdate(activity);
        Phone.waitFor(() -> Phone.said(activity).contains("official GitHub release"));
        assertEquals(UpdateManager.State.AVAILABLE, stateOf(activity).status);
    }

    @Test public void readyWithAnotherSignerWarnsThenUninstallsFirst() throws Exception {
        serve(release("1.5", 2));
        SetupActivity activity = openAndWaitFor("official GitHub release");
        pressUpdate(activity);
        // The first press opens a screen asking to allow unknown sources; it is taken off the
        // queue and answered with result 0.
        shadowOf(activity).getNextStartedActivity();
        activity.onActivityResult(UpdateManager.REQUEST_UNKNOWN_SOURCES, 0, null);
        // The release names a signing certificate other than the package's, so the state requires
        // uninstalling first, and the next press shows a warning that starts with the version.
        assertTrue(stateOf(activity).requiresUninstall);
        pressUpdate(activity);
        assertTrue(Phone.said(activity).startsWith("Update 1.5."));
        // Once installs are allowed, confirming the warning starts the system uninstall of
        // com.valriria, expecting a result.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Phone.tap(Phone.setupView(activity), "updateWarningConfirmBounds");
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, prompt.getAction());
        assertEquals("package:com.valriria", prompt.getDataString());
    }

    @Test public void parseRefusesAnythingButTheOfficialRelease() throws Exception {
        // The version name comes from the tag, the certificate hash is kept in lower case, and
        // isNewerThan compares against the body's versionCode, 2.
        UpdateRelease parsed = UpdateRelease.parse(release("1.5", 2).toString());
        assertEquals("1.5", parsed.versionName);
        assertEquals("cd".repeat(32), parsed.certificateSha256);
        assertTrue(parsed.isNewerThan(1));
        assertFalse(parsed.isNewerThan(2));
        // Each of these must be refused: a draft, a prerelease, a tag that disagrees with the
        // body's version, a page under another owner, or an asset on another host, under another
        // name, of size 0 or of 513 MiB. The same goes for a body lacking the certificate line and
        // the backticks, and a body whose version doesn't match the tag and has no hashes.
        refuse(release("1.5", 2).put("draft", true));
        refuse(release("1.5", 2).put("prerelease", true));
        refuse(release("1.5", 2).put("tag_name", "valriria-v1.5.1"));
        refuse(release("1.5", 2).put("html_url", "https://github.com/someone/ValriRia/releases/tag/valriria-v1.5"));
        JSONObject asset = release("1.5", 2).getJSONArray("assets").getJSONObject(0);
        refuse(release("1.5", 2).put("assets", new JSONArray().put(new JSONObject(asset.toString())
                .put("browser_download_url", "https://example.org/example-dev/ValriRia/releases/download/x.apk"))));
        refuse(release("1.5", 2).put("assets", new JSONArray().put(new JSONObject(asset.toString())
                .put("name", "other.apk"))));
        refuse(release("1.5", 2).put("assets", new JSONArray().put(new JSONObject(asset.toString())
                .put("size", 0))));
        refuse(release("1.5", 2).put("assets", new JSONArray().put(new JSONObject(asset.toString())
                .put("size", 513L * 1024 * 1024))));
        refuse(release("1.5", 2).put("body", "Version 1.5 (versionCode 2)\nAPK SHA-256: " + "ab".repeat(32)));
        refuse(release("1.5", 2).put("body", "Version 1.6 (versionCode 2)"));
    }

    private static void refuse(JSONObject json) {
        // Only a JSONException passes. A parse that succeeds fails the test, and any other
        // exception escapes and fails it too.
        try {
            UpdateRelease.parse(json.toString());
            fail("accepted " + json);
        } catch (JSONException expected) {
        }
    }

    @Test public void unknownDownloadQueriesGetAGracePeriod() {
        // An empty query starts the unknown period at the current time, 5000; an error keeps that
        // start, and a found row clears it to -1.
        long since = UpdateDownloadPolicy.nextUnknownSince(UpdateDownloadPolicy.EMPTY, -1L, 5000);
        assertEquals(5000, since);
        assertEquals(5000, UpdateDownloadPolicy.nextUnknownSince(UpdateDownloadPolicy.ERROR, since, 9000));
        assertEquals(-1, UpdateDownloadPolicy.nextUnknownSince(UpdateDownloadPolicy.ROW, since, 9000));
        // The grace lasts 10000 ms from the start: 14999 has not expired and 15000 has. A time
        // before the start, such as 4000, is not expired.
        assertFalse(UpdateDownloadPolicy.graceExpired(UpdateDownloadPolicy.EMPTY, since, 14_999));
        assertTrue(UpdateDownloadPolicy.graceExpired(UpdateDownloadPolicy.EMPTY, since, 15_000));
        assertFalse(UpdateDownloadPolicy.graceExpired(UpdateDownloadPolicy.EMPTY, since, 4000));
        // After the grace, an empty result allows replacing the download, while an error result
        // does not.
        assertTrue(UpdateDownloadPolicy.mayReplaceAfterUnknown(UpdateDownloadPolicy.EMPTY, since, 15_000));
        assertFalse(UpdateDownloadPolicy.mayReplaceAfterUnknown(UpdateDownloadPolicy.ERROR, since, 15_000));
        try {
            // A status outside the known constants, here 7, is rejected with
            // IllegalArgumentException.
            UpdateDownloadPolicy.nextUnknownSince(7, -1L, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

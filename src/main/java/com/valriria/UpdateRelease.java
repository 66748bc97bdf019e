/*
 * Turns a GitHub release JSON response into an UpdateRelease, throwing JSONException as soon as
 * any check fails. parse rejects drafts and prereleases, then checks the tag and release page URL.
 * It then reads the version, versionCode and both SHA-256 hashes from the release body, and
 * finally locates the prototype.apk asset and checks its URL and size. Callers compare the result
 * against the installed build through isNewerThan.
 */
package com.valriria;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateRelease {
    /**
     * 512 MiB (536,870,912 bytes); an asset size must fall in 1..this.
     */
    private static final long MAX_APK_BYTES = 512L * 1024L * 1024L;
    /**
     * Used with matches(), so the whole tag must fit: "valriria-v1.4" passes,
     * "valriria-v1.4.1" fails.
     */
    private static final Pattern TAG = Pattern.compile("valriria-v([0-9]+\\.[0-9]+)");
    /**
     * Matches body text such as "Version 1.4 (versionCode 14)"; group 1 must equal the tag's
     * version and group 2 becomes versionCode.
     */
    private static final Pattern RELEASE_VERSION =
            Pattern.compile("(?i)\\bVersion\\s+([0-9]+\\.[0-9]+)\\s*\\(versionCode\\s+([0-9]+)\\)");
    /**
     * The backticks are optional and the hex is case-insensitive, so uppercase digits pass and are
     * lowercased by hash().
     */
    private static final Pattern APK_SHA256 =
            Pattern.compile("(?i)APK SHA-256:\\s*`?([0-9a-f]{64})`?");
    private static final Pattern CERTIFICATE_SHA256 =
            Pattern.compile("(?i)Signing certificate SHA-256:\\s*`?([0-9a-f]{64})`?");

    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Holds the major.minor taken from the tag, e.g. "1.4", not from the body.
     */
    final String versionName;
    final long versionCode;
    final String htmlUrl;
    final String downloadUrl;
    final long sizeBytes;
    final String apkSha256;
    final String certificateSha256;

    UpdateRelease(
            String versionName,
            long versionCode,
            String htmlUrl,
            String downloadUrl,
            long sizeBytes,
            String apkSha256,
            String certificateSha256) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.htmlUrl = htmlUrl;
        this.downloadUrl = downloadUrl;
        this.sizeBytes = sizeBytes;
        this.apkSha256 = apkSha256;
        this.certificateSha256 = certificateSha256;
    }

    /**
     * Uses a strict comparison, so a release with the same versionCode as the installed build is
     * not offered.
     */
    boolean isNewerThan(long installedVersionCode) {
        return versionCode > installedVersionCode;
    }

    static UpdateRelease parse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A missing flag counts as false, so only an explicit true is rejected.
        if (json.optBoolean("draft", false) || json.optBoolean("prerelease", false)) {
            throw new JSONException("draft or prerelease is not an update channel");
        }

        // A missing tag_name becomes "" and fails matches().
        Matcher tag = TAG.matcher(json.optString("tag_name", ""));
        if (!tag.matches()) {
            throw new JSONException("unexpected release tag");
        }
        String reviewedVersion = tag.group(1);
        String htmlUrl = json.optString("html_url", "");
        validateReleasePageUrl(htmlUrl, reviewedVersion);

        String body = json.optString("body", "");
        Matcher versionMatch = RELEASE_VERSION.matcher(body);
        if (!versionMatch.find()) {
            throw new JSONException("release has no verified versionCode");
        }
        // This is a string comparison, so "1.4" and "1.40" count as different.
        if (!reviewedVersion.equals(versionMatch.group(1))) {
            throw new JSONException("release tag and verification version differ");
        }
        // Group 2 holds only digits, but a value too large for a long still fails parsing and
        // surfaces as JSONException.
        long versionCode = positiveNumber(versionMatch.group(2));
        String apkSha256 = hash(APK_SHA256, body, "APK SHA-256");
        String certificateSha256 = hash(
                CERTIFICATE_SHA256, body, "signing certificate SHA-256");

        JSONArray assets = json.optJSONArray("assets");
        if (assets == null) {
            throw new JSONException("release has no assets");
        }
        JSONObject apkAsset = null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject candidate = assets.optJSONObject(i);
            // The first object named exactly "prototype.apk" wins; null or non-object entries are
            // skipped.
            if (candidate != null && "prototype.apk".equals(candidate.optString("name", ""))) {
                apkAsset = candidate;
                break;
            }
        }
        if (apkAsset == null) {
            throw new JSONException("release has no prototype.apk");
        }
        String downloadUrl = apkAsset.optString("browser_download_url", "");
        validateDownloadUrl(downloadUrl);
        // A missing size defaults to -1 and is rejected along with 0 and anything over
        // MAX_APK_BYTES.
        long sizeBytes = apkAsset.optLong("size", -1L);
        if (sizeBytes <= 0L || sizeBytes > MAX_APK_BYTES) {
            throw new JSONException("invalid APK size");
        }
        return new UpdateRelease(
                reviewedVersion,
                versionCode,
                htmlUrl,
                downloadUrl,
                sizeBytes,
                apkSha256,
                certificateSha256);
    }

    /**
     * Converts both a parse failure and a value of zero or less into JSONException, so parse
     * callers handle one exception type.
     */
    private static long positiveNumber(String value) throws JSONException {
        try {
            long result = Long.parseLong(value);
            if (result <= 0L) {
                throw new JSONException("invalid versionCode");
            }
            return result;
        } catch (NumberFormatException ignored) {
            throw new JSONException("invalid versionCode");
        }
    }

    /**
     * Takes the first match in the body; Locale.ROOT keeps lowercasing independent of the device
     * locale.
     */
    private static String hash(Pattern pattern, String body, String label) throws JSONException {
        Matcher matcher = pattern.matcher(body);
        if (!matcher.find()) {
            throw new JSONException("release has no " + label);
        }
        return matcher.group(1).toLowerCase(Locale.ROOT);
    }

    private static void validateReleasePageUrl(String value, String reviewedVersion)
            throws JSONException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            String expectedPath =
                    "/example-dev/ValriRia/releases/tag/valriria-v" + reviewedVersion;
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || (!"github.com".equalsIgnoreCase(host) && !"www.github.com".equalsIgnoreCase(host))
                    || uri.getUserInfo() != null
                    || !expectedPath.equals(uri.getPath())) {
                throw new JSONException("release page is not the official ValriRia release");
            }
        } catch (URISyntaxException ignored) {
            throw new JSONException("invalid release page URL");
        }
    }

    /**
     * Applies the same scheme, host and user-info checks, but the path only has to start with the
     * repository's releases/download/ prefix, so any file under it is accepted.
     */
    private static void validateDownloadUrl(String value) throws JSONException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || (!"github.com".equalsIgnoreCase(host) && !"www.github.com".equalsIgnoreCase(host))
                    || uri.getUserInfo() != null
                    || uri.getPath() == null
                    || !uri.getPath().startsWith("/example-dev/ValriRia/releases/download/")) {
                throw new JSONException("APK URL is not the official ValriRia release");
            }
        } catch (URISyntaxException ignored) {
            throw new JSONException("invalid APK URL");
        }
    }
}

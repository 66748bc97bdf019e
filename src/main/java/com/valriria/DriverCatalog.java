/*
 * Holds a fixed list of pinned driver packages and downloads one of them to a file while verifying
 * it. Download.run opens an HTTP connection to the entry's URL, streams the body into the
 * destination while feeding a SHA-256 digest, throttles progress callbacks, and then requires the
 * exact pinned byte count and checksum. cancel can be called from another thread: it sets a
 * volatile flag and disconnects the connection that run publishes in a shared field, and run turns
 * any later I/O error into a CancellationException. The field is cleared when run exits, whether
 * it succeeds or fails.
 */
package com.valriria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * Catalogue of drivers ValriRia knows how to fetch. Entries identify
 * an exact release asset and its checksum.
 */
final class DriverCatalog {
    /**
     * Called with the bytes received so far and the entry's pinned total size.
     */
    interface Progress { void update(long received, long total); }

    /**
     * The size field is the exact expected byte count, and sha256 is compared with the lowercase
     * hex digest of the downloaded bytes.
     */
    static final class Entry {
        final String id, title, description, compatibility, source, url, sha256, backend;
        final long size; final int minApi;
        Entry(String id, String title, String description, String compatibility, String source,
              String url, long size, String sha256, int minApi, String backend) {
            this.id = id; this.title = title; this.description = description;
            this.compatibility = compatibility; this.source = source; this.url = url;
            this.size = size; this.sha256 = sha256; this.minApi = minApi; this.backend = backend;
        }
    }

    static final String TURNIP = "turnip", PANVK = "panvk-kbase";
    /**
     * All four entries pin a specific release asset, its byte size and its checksum, and all
     * require minApi 29.
     */
    static final Entry[] ENTRIES = new Entry[] {
        new Entry("turnip-27-standard", "Turnip 27.0.0 R1",
            "Mesa's open-source Vulkan driver for Qualcomm Adreno. Useful for A/B testing against the bundled Auto driver; it does not replace Android's system driver.",
            "Adreno 6xx / 7xx  •  Android 10+", "turnip-packager / Adreno-Tools-Drivers",
            "https://github.com/turnip-packager/Adreno-Tools-Drivers/releases/download/v27.0.0-R1/Turnip_v27.0.0-R1.zip",
            2765466L, "07938ef843a73dd47ebb88ba9c2d3bca011667bd2b657e3b4a75d9ba8ed591a0", 29, TURNIP),
        new Entry("turnip-27-oneui", "Turnip 27.0.0 R1 · One UI",
            "Community One UI variant for Samsung's Adreno 740 tearing issue. Try standard Turnip first on other devices; this is not a universal performance or black-screen fix.",
            "Adreno 740 / Samsung One UI  •  Android 10+", "turnip-packager / Adreno-Tools-Drivers",
            "https://github.com/turnip-packager/Adreno-Tools-Drivers/releases/download/v27.0.0-R1/Turnip_v27.0.0-R1-Oneui.zip",
            2764954L, "e5b6ac03977cfbfb26608eefcbfc5117ed2189db1ddc1687aa98ea84a3429784", 29, TURNIP),
        new Entry("turnip-gen8-v38", "Turnip Gen8 V38",
            "Experimental Gen8 Turnip for newer Qualcomm GPUs. Auto already includes ValriRia's pinned A825 build; download this only when you want to compare a custom package explicitly.",
            "Adreno 810 / 825 / 829 / 830 / 840  •  Android 10+", "turnip-packager / Adreno-Tools-Drivers",
            "https://github.com/turnip-packager/Adreno-Tools-Drivers/releases/download/v27.0.0-R1/Turnip_Gen8_V38.zip",
            2765405L, "642cb514534dc6b712ce0fb16aa76db566359b6c8542f0577f8ba6dd3aff8674", 29, TURNIP),
        new Entry("panvk-kbase-26.3.1", "PanVK-kbase 26.3.1",
            "Experimental Mesa Vulkan for Mali on the phone's mali_kbase kernel interface. ValriRia loads it directly as a Vulkan ICD and keeps exact BC texture decoding. Panthor/Linux packages are not interchangeable with this Android build.",
            "Mali v6–v14 (v15 incomplete)  •  Android 10+  •  ARM64", "panvk-packager / panvk-kbase-android",
            "https://github.com/panvk-packager/panvk-kbase-android/releases/download/panvk-kbase-v26.3.1/Mesa-PanVK-Android-v26.3.1-795ca7ff-adrenotools.zip",
            9482291L, "7e2e9987bbebefb06f52b2570e61e6208503d4d3a10a395b97aea9b6e1fad9e4", 29, PANVK)
    };

    private DriverCatalog() {}

    static final class Download {
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The flag is set before the connection is read, so a run that has not yet published a
         * connection still sees the cancel at its next check. Copying the field into a local
         * guards against run's finally block nulling it between the check and the disconnect.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        }

        boolean isCancelled() { return cancelled; }

        void run(Entry entry, File destination, Progress progress) throws IOException {
            // Rejects an entry with a non-positive size or a checksum that is not exactly 64
            // lowercase hex digits, because the final comparison is against the lowercase output
            // of hex.
            if (entry == null || entry.size <= 0 || !entry.sha256.matches("[0-9a-f]{64}"))
                throw new IOException("The driver catalog entry is invalid");
            HttpURLConnection opened = (HttpURLConnection) new URL(entry.url).openConnection();
            // Published before the request is made, so that cancel can interrupt a blocking
            // connect or read.
            connection = opened;
            opened.setConnectTimeout(20_000);
            opened.setReadTimeout(45_000);
            opened.setInstanceFollowRedirects(true);
            opened.setRequestProperty("User-Agent", "ValriRia driver manager");
            opened.setRequestProperty("Accept", "application/octet-stream");
            try {
                // Catches a cancel that arrived between publishing the connection and sending the
                // request.
                if (cancelled) throw new CancellationException();
                int status = opened.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Download failed (HTTP " + status + ")");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[64 * 1024]; long received = 0, lastReportNs = 0;
                try (InputStream input = opened.getInputStream();
                     FileOutputStream output = new FileOutputStream(destination)) {
                    for (int count; (count = input.read(buffer)) >= 0; ) {
                        if (cancelled) throw new CancellationException();
                        if (count == 0) continue;
                        received += count;
                        // The check comes before the write, so the chunk that goes past the size
                        // is never written. For example, with a size of 2765466, reaching 2765467
                        // bytes throws.
                        if (received > entry.size) throw new IOException("Download is larger than the pinned package");
                        output.write(buffer, 0, count);
                        digest.update(buffer, 0, count);
                        long nowNs = System.nanoTime();
                        // Limits callbacks to at most one every 200 ms, however small the chunks
                        // are.
                        if (nowNs - lastReportNs >= 200_000_000L) { progress.update(received, entry.size); lastReportNs = nowNs; }
                    }
                    // Forces the written bytes to storage before the stream closes, so a file that
                    // passes verification is durable.
                    output.getFD().sync();
                }
                if (cancelled) throw new CancellationException();
                // A body that ends early, such as from a dropped connection, fails here rather
                // than at the checksum. run never deletes the destination on any failure.
                if (received != entry.size)
                    throw new IOException("Incomplete download: " + received + " of " + entry.size + " bytes");
                if (!hex(digest.digest()).equals(entry.sha256)) throw new IOException("The driver's SHA-256 checksum does not match");
                // Reports the final total even if the last throttled update was skipped.
                progress.update(received, entry.size);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("SHA-256 is unavailable", e);
            } catch (IOException e) {
                // A cancel disconnects the connection, so I/O errors after it are reported as cancellation.
                if (cancelled) throw new CancellationException();
                throw e;
            } finally {
                // Runs on every exit path, so that a later cancel cannot disconnect a connection
                // that has already finished.
                opened.disconnect(); connection = null;
            }
        }
    }

    /**
     * Masking with 0xff gives a value from 0 to 255, so byte -1 prints as ff, and each byte yields
     * exactly two lowercase digits, 64 in total for SHA-256.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }
}

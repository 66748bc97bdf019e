/*
 * Shows the tail of one named diagnostic log. The caller passes an id, and read looks it up in a
 * fixed table of sources. It builds up to two candidate files, one under the internal files
 * directory and one under the external directory, and keeps the readable one modified most
 * recently. The result is an Entry with that file's last bytes and a truncation flag. No failure
 * is thrown to the caller: an unknown id, a missing file or a read error comes back as a message
 * in Entry.error, which is empty on success.
 */
package com.valriria;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class LauncherLog {
    /**
     * Largest tail read, 524288 bytes; a longer file is shown from its last 512 KiB only.
     */
    static final int MAX_BYTES = 512 * 1024;

    /**
     * read uses relativePaths index 0 under filesDir and index 1 under externalDir.
     */
    private static final Source[] SOURCES = {
        new Source("native", "proto-native.log", "proto-native.log", "logs/proto-native.log"),
        new Source("prev", "proto-native.prev.log", "proto-native.prev.log", "logs/proto-native.prev.log"),
        new Source("dxvk", "app_process64_d3d9.log", "app_process64_d3d9.log", "logs/app_process64_d3d9.log"),
        new Source("tour", "tour/proto-native.log", "diagnostic-tour-logs/proto-native.log", "diagnostic-tour/logs/proto-native.log"),
        new Source("journal", "tour/journal.log", "diagnostic-tour-logs/journal.log", "diagnostic-tour/logs/journal.log"),
        new Source("result", "tour/result.txt", "diagnostic-tour-logs/result.txt", "diagnostic-tour/logs/result.txt")
    };

    private LauncherLog() {}

    /**
     * Result of read: on success error is empty, and on failure content is empty and truncated is
     * false.
     */
    static final class Entry {
        final String name;
        final String path;
        final String content;
        final boolean truncated;
        final String error;

        Entry(String name, String path, String content, boolean truncated, String error) {
            this.name = name;
            this.path = path;
            this.content = content;
            this.truncated = truncated;
            this.error = error;
        }
    }

    static Entry read(File filesDir, File externalDir, String id) {
        Source source = null;
        for (Source candidate : SOURCES) {
            if (candidate.id.equals(id)) {
                source = candidate;
                break;
            }
        }
        // An unknown id yields an entry with empty name and path instead of an exception.
        if (source == null) return new Entry("", "", "", false, "Unknown log");

        List<File> candidates = new ArrayList<>();
        if (filesDir != null) candidates.add(new File(filesDir, source.relativePaths[0]));
        if (externalDir != null) candidates.add(new File(externalDir, source.relativePaths[1]));
        File selected = null;
        for (File candidate : candidates) {
            if (!candidate.isFile() || !candidate.canRead()) continue;
            // With >= the external file wins a tie, since it is checked second: if both report
            // lastModified 1000, the external one is kept.
            if (selected == null || candidate.lastModified() >= selected.lastModified()) {
                selected = candidate;
            }
        }

        if (selected == null) {
            return new Entry(source.name, "", "", false, "Log has not been created yet");
        }

        try {
            // wasTruncated measures the file length again in its own call, after readTail has
            // finished.
            return new Entry(source.name, selected.getAbsolutePath(), readTail(selected),
                wasTruncated(selected), "");
        } catch (IOException | SecurityException exception) {
            String message = exception.getMessage();
            // Some exceptions carry no message, so a generic one keeps error non-empty and marks
            // the entry as failed.
            if (message == null || message.isEmpty()) message = "Could not read log";
            return new Entry(source.name, selected.getAbsolutePath(), "", false, message);
        }
    }

    private static String readTail(File file) throws IOException {
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            long length = reader.length();
            // For a 600000-byte file start is 600000 - 524288 = 75712, and the last 524288 bytes
            // are read; for a 1000-byte file start is 0. A cut inside a multi-byte UTF-8 character
            // decodes to a replacement character.
            long start = Math.max(0, length - MAX_BYTES);
            reader.seek(start);
            // The cast cannot overflow, because length - start is at most MAX_BYTES.
            byte[] bytes = new byte[(int) (length - start)];
            reader.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static boolean wasTruncated(File file) {
        // A null file counts as not truncated.
        return file != null && file.length() > MAX_BYTES;
    }

    private static final class Source {
        final String id;
        final String name;
        final String[] relativePaths;

        Source(String id, String name, String... relativePaths) {
            this.id = id;
            this.name = name;
            this.relativePaths = relativePaths;
        }
    }
}

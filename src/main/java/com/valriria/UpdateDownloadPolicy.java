package com.valriria;

/**
 * Pure timing rules for update download queries whose outcome is not a row.
 */
final class UpdateDownloadPolicy {
    static final int ROW = 0;
    static final int EMPTY = 1;
    static final int ERROR = 2;

    /** Time an unknown query outcome must persist before the grace period ends. */
    static final long QUERY_GRACE_MS = 10_000L;

    static final long NO_UNKNOWN_QUERY = -1L;

    private UpdateDownloadPolicy() {}

    /**
     * A row clears the marker. The first EMPTY or ERROR records the start time, and later ones
     * keep it.
     */
    static long nextUnknownSince(int kind, long current, long elapsedMs) {
        if (kind == ROW) return NO_UNKNOWN_QUERY;
        if (kind != EMPTY && kind != ERROR) {
            throw new IllegalArgumentException("unknown query outcome");
        }
        if (elapsedMs < 0L) throw new IllegalArgumentException("negative elapsed time");
        return current >= 0L ? current : elapsedMs;
    }

    /**
     * Requires now >= since. For example, since 5000 and now 15000 gives exactly 10000, which
     * counts as expired.
     */
    static boolean graceExpired(int kind, long unknownSince, long nowMs) {
        return kind != ROW && unknownSince >= 0L && nowMs >= unknownSince
                && nowMs - unknownSince >= QUERY_GRACE_MS;
    }

    static boolean mayReplaceAfterUnknown(int kind, long unknownSince, long nowMs) {
        // Only an empty result may lead to replacement; an error never does.
        return kind == EMPTY && graceExpired(kind, unknownSince, nowMs);
    }
}

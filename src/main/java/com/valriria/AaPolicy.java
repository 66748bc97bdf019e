/*
 * Decides which anti-aliasing index a saved setting keeps when it is migrated. Callers pass
 * whether the preset owned the AA choice, the preset number, and the stored index. Only preset
 * numbers 1 and 2 are ever reset.
 */
package com.valriria;

final class AaPolicy {
    static final int GAME_DEFAULT_INDEX = 0;
    static final int FXAA_INDEX = 4;
    static final int FXAA_VALUE = 3;

    private static final int MEDIUM_PRESET = 1;
    private static final int HIGH_PRESET = 2;
    private static final int OLD_MEDIUM_AA_INDEX = 2;
    private static final int OLD_HIGH_AA_INDEX = 3;

    private AaPolicy() {}

    static int migratePresetOwnedAaIndex(boolean aaWasPresetOwned,
                                         int preset,
                                         int aaIndex) {
        // The stored index is passed through unchanged whenever this flag is true.
        if (aaWasPresetOwned) return aaIndex;

        // AA indices that the old Medium and High presets stored are reset
        // to the game default.
        if (preset == MEDIUM_PRESET
                && (aaIndex == OLD_MEDIUM_AA_INDEX || aaIndex == FXAA_INDEX)) {
            // For example, preset 1 with index 4 returns 0, while preset 1 with index 3 falls
            // through and stays 3.
            return GAME_DEFAULT_INDEX;
        }
        if (preset == HIGH_PRESET
                && (aaIndex == OLD_HIGH_AA_INDEX || aaIndex == FXAA_INDEX)) {
            // For example, preset 2 with index 2 matches neither test and is returned as 2.
            return GAME_DEFAULT_INDEX;
        }
        return aaIndex;
    }
}

/*
 * Watches two hidden input gestures and reports when either completes: typing the letters of
 * PHRASE in sequence, or tapping the logo LOGO_TAPS times within LOGO_WINDOW_MS. Each instance
 * keeps its own letter buffer and tap window, and a completed gesture clears both through reset().
 */
package com.valriria;

final class DiagnosticTourCode {
    static final String PHRASE = "MERCER";
    static final long LOGO_WINDOW_MS = 4_000L;
    static final int LOGO_TAPS = 7;

    private String trailingLetters = "";
    private int logoTaps;
    private long logoWindowStart;

    /**
     * Non-letters are ignored without clearing the buffer, so "MER-CER" still completes the
     * phrase; the comparison is case-insensitive because letters are uppercased.
     */
    boolean onLetter(char character) {
        if (!Character.isLetter(character)) return false;
        trailingLetters += Character.toUpperCase(character);
        // Only the last six letters are kept, so any prefix before the phrase is dropped.
        if (trailingLetters.length() > PHRASE.length()) {
            trailingLetters = trailingLetters.substring(
                    trailingLetters.length() - PHRASE.length());
        }
        if (!trailingLetters.equals(PHRASE)) return false;
        reset();
        return true;
    }

    boolean onLogoTap(long elapsedMs) {
        // A new window starts on the first tap, on a tap more than 4000 ms after the window began,
        // or when time appears to go backwards. For example, a tap at 4001 ms after a start at 0
        // restarts the count at 1, because the window runs from the first tap and not the latest
        // one.
        if (logoTaps == 0 || elapsedMs - logoWindowStart > LOGO_WINDOW_MS
                || elapsedMs < logoWindowStart) {
            logoTaps = 1;
            logoWindowStart = elapsedMs;
        } else {
            logoTaps++;
        }
        if (logoTaps < LOGO_TAPS) return false;
        reset();
        return true;
    }

    void reset() {
        trailingLetters = "";
        logoTaps = 0;
        logoWindowStart = 0L;
    }
}

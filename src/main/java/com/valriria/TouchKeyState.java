/*
 * Merges overlapping presses of the same keycode from several touch sources into one down and one
 * up for the Sink. counts holds the number of current owners per keycode, and acquisitionOrder
 * lists held keys in the order they first went down. set keeps both in step, and releaseAll uses
 * the order to release everything at once.
 */
package com.valriria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference-counts held keys so a key is released only after its last
 * owner lets go.
 */
final class TouchKeyState {
    interface Sink { void send(int keycode, boolean down); }

    private final Map<Integer, Integer> counts = new HashMap<>();
    private final List<Integer> acquisitionOrder = new ArrayList<>();
    private final Sink sink;

    TouchKeyState(Sink sink) { this.sink = sink; }

    void set(int keycode, boolean down) {
        // Keycodes of zero or below are ignored entirely.
        if (keycode <= 0) return;
        // For example, set(K, true) twice sends one down and leaves a count of 2. The first set(K,
        // false) only lowers the count to 1; the second removes K and sends the up.
        int current = counts.containsKey(keycode) ? counts.get(keycode) : 0;
        if (down) {
            counts.put(keycode, current + 1);
            if (current == 0) {
                acquisitionOrder.add(keycode);
                sink.send(keycode, true);
            }
        } else if (current == 0) {
            // A release with no current owner is ignored, so unmatched releases never send an up.
            return;
        } else if (current == 1) {
            counts.remove(keycode);
            acquisitionOrder.remove(Integer.valueOf(keycode));
            sink.send(keycode, false);
        } else counts.put(keycode, current - 1);
    }

    boolean isDown(int keycode) { return counts.containsKey(keycode); }

    int owners(int keycode) {
        return counts.containsKey(keycode) ? counts.get(keycode) : 0;
    }

    void releaseAll() {
        // Releases go out newest first, then both structures are emptied, so later calls to set
        // start again from a count of zero.
        for (int index = acquisitionOrder.size() - 1; index >= 0; --index) {
            sink.send(acquisitionOrder.get(index), false);
        }
        acquisitionOrder.clear();
        counts.clear();
    }
}

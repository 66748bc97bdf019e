/*
 * Serializes user-defined on-screen buttons to and from a JSON array, validating each one against
 * the key catalog. decode and encode apply the same filters: positive unique ids, a valid key or
 * mouse binding, and at most 24 entries. Coordinates are kept in [0, 1], with -1 marking an unset
 * position, and size is clamped to [0.6, 2.0]. Bad records are skipped and not reported, so a
 * round trip through encode and decode drops them.
 */
package com.valriria;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CustomButtonStore {
    /**
     * Cap applied on both read and write; extra valid entries past this count are dropped.
     */
    static final int MAX_BUTTONS = 24;

    static final String PREFERENCE = "custom_buttons_v1";

    private CustomButtonStore() {
    }

    /**
     * Mutable record for one button; x and y start at -1, the same value the readers and writers
     * use for an unset or out-of-range position.
     */
    static final class Entry {
        long id;
        int key1;
        int key2;
        int mouseButton;
        float x = -1f;
        float y = -1f;
        float size = 1f;
        boolean hidden;
        String label = "";

        Entry(long id, int key1, int key2) {
            this.id = id;
            this.key1 = key1;
            this.key2 = key2;
        }

        /**
         * Field-by-field copy; label is a String, so sharing it between the copies is harmless.
         */
        Entry copy() {
            Entry out = new Entry(id, key1, key2);
            out.mouseButton = mouseButton;
            out.x = x;
            out.y = y;
            out.size = size;
            out.hidden = hidden;
            out.label = label;
            return out;
        }
    }

    /**
     * A key binding needs a registered key1. key2 is either UNKNOWN or a different registered key,
     * so (A, A) is rejected while (A, UNKNOWN) is accepted.
     */
    static boolean validBinding(int key1, int key2) {
        return ControlKeys.isSupported(key1)
                && (key2 == ControlKeys.UNKNOWN
                || (ControlKeys.isSupported(key2) && key2 != key1));
    }

    /**
     * Mouse and key bindings are exclusive: a mouse button is accepted only with both key codes at
     * UNKNOWN.
     */
    static boolean validBinding(int key1, int key2, int mouseButton) {
        if (mouseButton != ControlKeys.UNKNOWN) {
            return key1 == ControlKeys.UNKNOWN
                    && key2 == ControlKeys.UNKNOWN
                    && validMouseButton(mouseButton);
        }
        return validBinding(key1, key2);
    }

    private static float coordinate(JSONObject item, String name) {
        // A missing or non-numeric field reads as -1, which the range test below turns into the
        // unset marker.
        double value = item.optDouble(name, -1.0);
        if (Double.isNaN(value)
                || Double.isInfinite(value)
                || value < 0.0 || value > 1.0) return -1f;
        return (float) value;
    }

    private static float size(JSONObject item) {
        double value = item.optDouble("size", 1.0);
        if (Double.isNaN(value) || Double.isInfinite(value)) return 1f;
        // Clamps into [0.6, 2.0], for example 3.5 becomes 2.0 and 0.1 becomes 0.6; a missing field
        // reads as 1.0.
        return (float) Math.max(0.6, Math.min(2.0, value));
    }

    static List<Entry> decode(String value) {
        List<Entry> out = new ArrayList<>();
        // Null or blank input yields an empty list without attempting to parse.
        if (value == null || value.trim().isEmpty()) return out;
        Set<Long> seen = new HashSet<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int index = 0;
                 index < array.length() && out.size() < MAX_BUTTONS;
                 index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) continue;
                long id = item.optLong("id", 0L);
                int key1 = item.optInt("key1", ControlKeys.UNKNOWN);
                int key2 = item.optInt("key2", ControlKeys.UNKNOWN);
                int mouseButton = item.optInt("mouse", ControlKeys.UNKNOWN);
                // The id is added to seen before the binding is checked, so an invalid record
                // still claims its id, and a later valid record with the same id is skipped.
                if (id <= 0L || !seen.add(id)
                        || !validBinding(key1, key2, mouseButton)) continue;
                Entry entry = new Entry(id, key1, key2);
                entry.mouseButton = mouseButton;
                entry.x = coordinate(item, "x");
                entry.y = coordinate(item, "y");
                entry.size = size(item);
                entry.hidden = item.optBoolean("hidden", false);
                entry.label = ControlKeys.cleanLabel(item.optString("label", ""));
                out.add(entry);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static String encode(List<Entry> entries) {
        JSONArray array = new JSONArray();
        // A null list encodes as an empty JSON array, "[]".
        if (entries == null) return array.toString();
        Set<Long> seen = new HashSet<>();
        int count = 0;
        for (Entry source : entries) {
            if (source == null || source.id <= 0L || !seen.add(source.id)
                    || !validBinding(
                    source.key1, source.key2, source.mouseButton)) continue;
            // count rises only for entries that passed the filter, so the loop stops at the 25th
            // accepted entry, not the 25th input element.
            if (++count > MAX_BUTTONS) break;
            Entry entry = source.copy();
            try {
                JSONObject item = new JSONObject();
                item.put("id", entry.id);
                item.put("key1", entry.key1);
                item.put("key2", entry.key2);
                item.put("mouse", entry.mouseButton);
                item.put("x", saneCoordinate(entry.x));
                item.put("y", saneCoordinate(entry.y));
                item.put("size", saneSize(entry.size));
                item.put("hidden", entry.hidden);
                item.put("label", ControlKeys.cleanLabel(entry.label));
                array.put(item);
            } catch (JSONException ignored) {
            }
        }
        return array.toString();
    }

    /**
     * Float counterpart of coordinate(): out-of-range or non-finite values are stored as -1.
     */
    private static float saneCoordinate(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)
                || value < 0f || value > 1f) return -1f;
        return value;
    }

    /**
     * Float counterpart of size(): non-finite becomes 1, and other values are clamped to [0.6,
     * 2.0].
     */
    private static float saneSize(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 1f;
        return Math.max(0.6f, Math.min(2f, value));
    }

    static boolean validMouseButton(int mouseButton) {
        return mouseButton == MotionEvent.BUTTON_PRIMARY
                || mouseButton == MotionEvent.BUTTON_SECONDARY
                || mouseButton == MotionEvent.BUTTON_TERTIARY;
    }
}

/*
 * Turns metadata entries named setting.<id>.<field> into validated Option objects sorted for
 * display. It also loads and writes the per-mod key=value settings file. Option.normalize is the
 * one check every value goes through: parseOption uses it to canonicalise defaults, Option.value
 * uses it when reading saved values, and saveValues uses it before writing. The slider helpers
 * convert between a value and an integer progress position on the grid minimum + k * step.
 * saveValues always loads the current file first, so keys that no option declares survive a save.
 */
package com.valriria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Parses the simple mod metadata into a bounded typed schema and persists values safely. */
final class ModConfig {
    /**
     * Name of the settings file inside each mod folder; the temporary copy adds ".tmp".
     */
    static final String FILE_NAME = "valriria-settings.ini";
    static final String TOGGLE = "toggle";
    static final String SLIDER = "slider";
    static final String CHOICE = "choice";
    static final String TEXT = "text";

    /**
     * Bounds on the settings file: at most 256 entries and 128 KiB.
     */
    private static final int MAX_VALUES = 256;
    private static final int MAX_VALUE_FILE_BYTES = 128 * 1024;
    private static final int MAX_OPTIONS = 64;
    private static final String TEMP_NAME = FILE_NAME + ".tmp";

    /**
     * One declared setting. Only the fields for its type carry meaning; the others stay 0 or hold
     * an empty list.
     */
    static final class Option {
        final String id;
        final String type;
        final String label;
        final String description;
        final String group;
        final String defaultValue;
        final int order;
        final double minimum;
        final double maximum;
        final double step;
        final int maxLength;
        final List<String> choices;

        Option(String id, String type, String label, String description, String group,
               String defaultValue, int order, double minimum, double maximum, double step,
               int maxLength, List<String> choices) {
            this.id = id;
            this.type = type;
            this.label = label;
            this.description = description;
            this.group = group;
            this.defaultValue = defaultValue;
            this.order = order;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.maxLength = maxLength;
            this.choices = choices;
        }

        /**
         * A null raw value stands for the default. The result is the canonical string, such as
         * "1"/"0" for toggles or the snapped decimal for sliders. Anything else throws an
         * IOException that names the label.
         */
        String normalize(String raw) throws IOException {
            String value = raw == null ? defaultValue : raw.trim();
            switch (type) {
                case TOGGLE:
                    return parseBoolean(value) ? "1" : "0";
                case SLIDER:
                    double number;
                    try { number = Double.parseDouble(value); }
                    catch (NumberFormatException missing) { throw new IOException(label + " must be a number"); }
                    if (!finite(number) || number < minimum || number > maximum) {
                        throw new IOException(label + " is outside its allowed range");
                    }
                    // With min 0, max 1 and step 0.1, "0.30" gives steps = 3 and snapped 0.3, well
                    // inside the tolerance of max(1e-9, 1e-8), so it returns "0.3". "0.34" also
                    // snaps to 0.3, but differs by 0.04 and is rejected.
                    double steps = Math.rint((number - minimum) / step);
                    double snapped = gridValue(steps);
                    // If the nearest grid point lies just past a bound, the snapped value is
                    // pulled back inside the range.
                    snapped = Math.max(minimum, Math.min(maximum, snapped));
                    if (Math.abs(snapped - number) > Math.max(1.0e-9, step * 1.0e-7)) {
                        throw new IOException(label + " does not match its step");
                    }
                    return decimal(snapped);
                // Matching is exact and case-sensitive, although parseOption rejects choices that
                // differ only in case.
                case CHOICE:
                    for (String choice : choices) {
                        if (choice.equals(value)) return value;
                    }
                    throw new IOException(label + " has an unknown choice");
                case TEXT:
                    // The length is counted in UTF-16 chars, not bytes.
                    if (value.length() > maxLength || hasControl(value)) {
                        throw new IOException(label + " is too long or contains control characters");
                    }
                    return value;
                default:
                    throw new IOException("Unsupported option type");
            }
        }

        /**
         * A saved value that is missing or fails normalize falls back to the default, so display
         * code never sees an exception.
         */
        String value(Map<String, String> values) {
            String raw = values.get(id);
            if (raw == null) return defaultValue;
            try { return normalize(raw); }
            catch (IOException ignored) { return defaultValue; }
        }

        /**
         * Counts intervals, not values: 0..1 with step 0.1 gives 10, so progress runs from 0 to
         * 10.
         */
        int sliderSteps() { return (int) Math.round((maximum - minimum) / step); }

        int sliderProgress(String value) {
            try {
                // Any value that cannot be normalized maps to progress 0.
                double number = Double.parseDouble(normalize(value));
                int progress = (int) Math.rint((number - minimum) / step);
                return Math.max(0, Math.min(sliderSteps(), progress));
            } catch (IOException | NumberFormatException ignored) {
                return 0;
            }
        }

        String sliderValue(int progress) {
            // Progress outside 0..sliderSteps is clamped first. With min 0 and step 0.1, progress
            // 3 gives "0.3".
            int clamped = Math.max(0, Math.min(sliderSteps(), progress));
            return decimal(gridValue(clamped));
        }

        /** minimum + steps * step in decimal, so that with a step of 0.1 the third is 0.3. */
        private double gridValue(double steps) {
            return BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(steps))
                    .add(BigDecimal.valueOf(minimum)).doubleValue();
        }
    }

    private ModConfig() {}

    /**
     * Keys are split at the last dot, so ids may contain dots: "setting.ui.scale.min" gives id
     * "ui.scale" and field "min". One bad entry fails the whole parse.
     */
    static List<Option> parseOptions(Map<String, String> metadata) throws IOException {
        Map<String, Map<String, String>> optionFields = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if (!entry.getKey().startsWith("setting.")) continue;
            String key = entry.getKey().substring("setting.".length());
            int dot = key.lastIndexOf('.');
            if (dot < 1 || dot + 1 >= key.length()) {
                throw new IOException("Invalid mod option key");
            }
            String id = key.substring(0, dot);
            String field = key.substring(dot + 1);
            if (!safeId(id)) throw new IOException("Invalid mod option ID " + id);
            Map<String, String> fields = optionFields.computeIfAbsent(id, ignored -> new LinkedHashMap<>());
            if (fields.put(field, entry.getValue()) != null) {
                throw new IOException("Duplicate mod option field");
            }
        }
        // The count is checked only after all entries are grouped, so it limits distinct ids, not
        // metadata keys.
        if (optionFields.size() > MAX_OPTIONS) throw new IOException("Mod declares too many options");
        List<Option> options = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : optionFields.entrySet()) {
            options.add(parseOption(entry.getKey(), entry.getValue()));
        }
        // Sorted by order, then by lower-cased label, then by id as the final tiebreak, so equal
        // orders and labels still give a stable result.
        options.sort(Comparator.comparingInt((Option option) -> option.order)
                .thenComparing(option -> option.label.toLowerCase(Locale.ROOT))
                .thenComparing(option -> option.id));
        return options;
    }

    private static Option parseOption(String id, Map<String, String> fields) throws IOException {
        for (String field : fields.keySet()) {
            // The whole field name must match one of these words; any other field rejects the
            // option.
            if (!field.matches("type|label|description|group|default|order|min|max|step|options|max_length")) {
                throw new IOException("Unknown field '" + field + "' for mod option " + id);
            }
        }
        // "boolean" is accepted as an alias for toggle.
        String type = required(fields, "type", id).toLowerCase(Locale.ROOT);
        if (type.equals("boolean")) type = TOGGLE;
        if (!type.equals(TOGGLE) && !type.equals(SLIDER) && !type.equals(CHOICE) && !type.equals(TEXT)) {
            throw new IOException("Unsupported type for mod option " + id);
        }
        String label = required(fields, "label", id);
        if (label.length() > 80 || hasControl(label)) throw new IOException("Invalid label for mod option " + id);
        String description = optional(fields, "description", "Applies the next time you play.").trim();
        if (description.length() > 300 || hasControl(description)) {
            throw new IOException("Invalid description for mod option " + id);
        }
        String group = optional(fields, "group", "Options").trim();
        if (group.isEmpty() || group.length() > 60 || hasControl(group)) {
            throw new IOException("Invalid group for mod option " + id);
        }
        // order defaults to 100 and must lie in -10000..10000.
        int order = integer(optional(fields, "order", "100"), -10000, 10000, "option order");

        double minimum = 0.0;
        double maximum = 0.0;
        double step = 0.0;
        int maxLength = 0;
        List<String> choices = new ArrayList<>();
        if (type.equals(SLIDER)) {
            minimum = number(required(fields, "min", id), "minimum");
            maximum = number(required(fields, "max", id), "maximum");
            step = number(required(fields, "step", id), "step");
            double steps = (maximum - minimum) / step;
            // The negated comparisons also reject NaN. Example: min 0, max 1, step 0.3 gives 3.33
            // steps, which is not a whole number, so it is rejected. At most 10000 steps are
            // allowed.
            if (!(maximum > minimum) || !(step > 0.0) || steps > 10000.0 || Math.abs(steps - Math.rint(steps)) > 1.0e-7) {
                throw new IOException("Invalid slider bounds for mod option " + id);
            }
        } else if (type.equals(CHOICE)) {
            // The -1 limit keeps trailing empty parts, so "a|b|" produces an empty third choice
            // and is rejected. 2 to 32 choices are allowed.
            String[] parts = required(fields, "options", id).split("\\|", -1);
            if (parts.length < 2 || parts.length > 32) throw new IOException("Choice count is invalid for " + id);
            Set<String> seen = new HashSet<>();
            for (String part : parts) {
                String choice = part.trim();
                if (choice.isEmpty() || choice.length() > 64 || hasControl(choice) || !seen.add(choice.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Invalid or duplicate choice for " + id);
                }
                choices.add(choice);
            }
        } else if (type.equals(TEXT)) {
            // Text length defaults to 256 and must lie in 1..1024.
            maxLength = integer(optional(fields, "max_length", "256"), 1, 1024, "text length");
        }
        // The draft carries the final bounds and choices so that normalize can check the declared
        // default against them. The returned Option stores the canonical default, so a slider
        // default "0.50" becomes "0.5".
        Option draft = new Option(id, type, label, description, group, "", order, minimum, maximum, step,
                maxLength, Collections.unmodifiableList(choices));
        String defaultValue = draft.normalize(required(fields, "default", id));
        return new Option(id, type, label, description, group, defaultValue, order, minimum, maximum, step,
                maxLength, draft.choices);
    }

    /**
     * Returns an empty map when the file does not exist. Values stay raw strings here and are
     * normalized later by Option.value.
     */
    static LinkedHashMap<String, String> loadValues(File modDir) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (Files.isSymbolicLink(modDir.toPath())) {
            throw new IOException("Mod folder must not be a symbolic link");
        }
        File file = new File(modDir, FILE_NAME);
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Mod settings must not be a symbolic link");
        }
        if (!file.exists()) return values;
        if (!file.isFile() || file.length() > MAX_VALUE_FILE_BYTES) {
            throw new IOException("Invalid mod settings file");
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // A UTF-8 byte order mark is stripped only from the first line.
                if (lineNumber == 1 && line.startsWith("\uFEFF")) line = line.substring(1);
                line = line.trim();
                // Blank lines and lines starting with '#' or ';' are treated as comments.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                int equals = line.indexOf('=');
                // An index below 1 rejects lines without '=' and lines that start with '='.
                if (equals < 1) throw new IOException("Invalid mod settings line " + lineNumber);
                // Ids are lower-cased before the check, so "Volume=1" is stored as "volume".
                String id = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(equals + 1).trim();
                if (!safeId(id) || value.length() > 4096 || hasControl(value)) {
                    throw new IOException("Invalid mod settings line " + lineNumber);
                }
                // After lower-casing, "Volume" and "volume" count as the same key, and the second
                // one fails.
                if (values.put(id, value) != null) throw new IOException("Duplicate mod setting " + id);
                // The check runs after put, so the 257th entry is the one that fails.
                if (values.size() > MAX_VALUES) throw new IOException("Too many saved mod settings");
            }
        }
        return values;
    }

    /** Writes the whole bounded file to a temporary and moves it over the original, atomically where supported. */
    static synchronized void saveValues(File modDir, List<Option> options, Map<String, String> updates)
            throws IOException {
        // An option missing from updates is written as its default, which overwrites any value
        // already saved for it. Keys that no option declares are kept from the loaded file.
        LinkedHashMap<String, String> values = loadValues(modDir);
        for (Option option : options) {
            String incoming = updates.containsKey(option.id) ? updates.get(option.id) : option.defaultValue;
            // An invalid update throws here, before anything is written, so the settings file
            // stays unchanged.
            values.put(option.id, option.normalize(incoming));
        }
        File file = new File(modDir, FILE_NAME);
        File temporary = new File(modDir, TEMP_NAME);
        if (Files.isSymbolicLink(file.toPath()) || Files.isSymbolicLink(temporary.toPath())) {
            throw new IOException("Mod settings must not be symbolic links");
        }
        // A temporary file left over from an earlier interrupted save is removed first.
        if (temporary.exists() || Files.isSymbolicLink(temporary.toPath())) {
            if (!temporary.delete()) throw new IOException("Could not replace temporary mod settings");
        }
        // Unless the move completes, the finally block deletes the partial temporary file.
        boolean committed = false;
        try {
            StringBuilder content = new StringBuilder("# Written by ValriRia. Values apply on the next Play.\n");
            for (Map.Entry<String, String> value : values.entrySet()) {
                // A newline or other control character in a key or value would split into extra
                // lines, so every entry is checked again just before writing.
                if (!safeId(value.getKey()) || hasControl(value.getValue())) {
                    throw new IOException("Unsafe saved mod setting");
                }
                content.append(value.getKey()).append('=').append(value.getValue()).append('\n');
            }
            String text = content.toString();
            // The limit is counted in UTF-8 bytes, the same bound loadValues enforces, so a saved
            // file can always be loaded again.
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_VALUE_FILE_BYTES) {
                throw new IOException("Mod settings exceed the 128 KiB limit");
            }
            try (FileOutputStream stream = new FileOutputStream(temporary);
                 OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                writer.write(text);
                writer.flush();
                // Syncing before the move ensures the bytes reach storage before the temporary
                // file replaces the original.
                stream.getFD().sync();
            }
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // The fallback still replaces the file, but without the atomic guarantee.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            committed = true;
        } finally {
            // After a successful move the temporary path no longer exists, so nothing needs
            // deleting.
            if (!committed) temporary.delete();
        }
    }

    private static String required(Map<String, String> fields, String key, String id) throws IOException {
        if (!fields.containsKey(key)) throw new IOException("Missing '" + key + "' for mod option " + id);
        // Values are trimmed, but a key that is present with an empty value returns "".
        return fields.get(key).trim();
    }

    private static String optional(Map<String, String> fields, String key, String fallback) {
        String value = fields.get(key);
        // The fallback and the value are returned untrimmed, so " 5" for order fails
        // Integer.parseInt and is reported as invalid.
        return value == null ? fallback : value;
    }

    private static int integer(String raw, int minimum, int maximum, String name) throws IOException {
        try {
            int value = Integer.parseInt(raw);
            // An out-of-range value is thrown as NumberFormatException, so one catch reports both
            // bad syntax and a bad range.
            if (value < minimum || value > maximum) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException ignored) {
            throw new IOException("Invalid " + name);
        }
    }

    private static double number(String raw, String name) throws IOException {
        try {
            double value = Double.parseDouble(raw);
            // Double.parseDouble accepts "NaN" and "Infinity", so they are rejected here.
            if (!finite(value)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException ignored) {
            throw new IOException("Invalid slider " + name);
        }
    }

    private static boolean parseBoolean(String raw) throws IOException {
        // Accepted words are case-insensitive after lower-casing with Locale.ROOT; anything else
        // is an error, not false.
        switch (raw.toLowerCase(Locale.ROOT)) {
            case "1": case "true": case "yes": case "on": return true;
            case "0": case "false": case "no": case "off": return false;
            default: throw new IOException("Expected an On/Off value");
        }
    }

    private static String decimal(double value) {
        if (!finite(value)) throw new IllegalArgumentException("Non-finite mod option");
        // stripTrailingZeros with toPlainString turns 0.50 into "0.5" and 100.0 into "100" rather
        // than "1E+2".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean safeId(String value) {
        // An id starts with a lowercase letter or digit, followed by up to 47 letters, digits,
        // dots, underscores or hyphens, so it is at most 48 chars.
        return value != null && value.matches("[a-z0-9][a-z0-9._-]{0,47}");
    }

    private static boolean hasControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and line breaks
            // are rejected too.
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }
}

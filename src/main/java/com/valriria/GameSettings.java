/*
 * Keeps the launcher's option list, loads each option's chosen index from the "controls"
 * preferences, and mirrors options flagged as engine into valriria.ini as "key = value" lines. The
 * constructor, setIndex, applyPreset and resetToDefaults each change indexes, save them with a
 * preferences editor, and then rewrite the ini entries for just the keys they touched. A graphics
 * preset sets the six PRESET_KEYS together, and changing any one of those keys directly relabels
 * the preset as Custom. Every ini write holds one static lock, keeps unrelated lines, replaces the
 * lines it owns, and swaps in a temp file by rename.
 */
package com.valriria;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Holds every launcher option. Indexes persist in the "controls" preferences, and options marked
 * engine are also mirrored into valriria.ini in app-specific external storage.
 */
final class GameSettings {

    /**
     * One option. names and values are parallel arrays that index selects from. When engineValues
     * is present it is parallel to them too. Callers keep index within 0..values.length-1.
     */
    static final class Setting {
        final String label, key;
        final String[] names;
        final int[] values; // value for each option
        final boolean engine; // true = written to valriria.ini
        final String[] engineValues; // optional ini text for each option, instead of the numeric value
        int index;

        /**
         * With no engineValues, the ini text is the numeric value.
         */
        Setting(String label, String key, String[] names, int[] values, boolean engine) {
            this(label, key, names, values, engine, null);
        }

        Setting(String label, String key, String[] names, int[] values, boolean engine, String[] engineValues) {
            this.label = label;
            this.key = key;
            this.names = names;
            this.values = values;
            this.engine = engine;
            this.engineValues = engineValues;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException if index has left the range of values.
         */
        int value() { return values[index]; }

        /**
         * Example: vulkan_driver at index 2 writes "turnip" rather than "2", while fps_limit at
         * index 3 writes "60".
         */
        String engineValue() {
            if (engineValues == null) return Integer.toString(value());
            return engineValues[index];
        }

        /**
         * Defaults are chosen by key, not stored per setting. For example, render_height gets 1
         * (720p), ui_cam gets 2 (100%), fov_offset gets 2 (Original, value 0), and ui_opacity gets
         * 2 (80%). Any other key gets 0, which for touch_layout is its only option.
         */
        int defaultIndex() {
            if (key.equals("render_height")
                    || key.equals("texture_skip_mips")
                    || key.equals("decode_16bit")
                    || key.equals("unlock_menu_fps")
                    || key.equals("ui_scale")
                    || key.equals("ui_vibrate")
                    || key.equals("fix_button_tap_tick_rate")) {
                return 1;
            }
            if (key.equals("ui_cam") || key.equals("ui_opacity") || key.equals("fov_offset")) return 2;
            return 0;
        }
    }

    static final int PRESET_LOW = 0;
    static final int PRESET_MEDIUM = 1;
    static final int PRESET_HIGH = 2;
    static final int PRESET_CUSTOM = 3;

    static final int CATEGORY_GRAPHICS = 0;
    static final int CATEGORY_GAME_VIDEO = 1;
    static final int CATEGORY_CONTROLS = 2;
    static final int CATEGORY_INTERFACE = 3;
    static final int CATEGORY_FIXES = 4;
    static final int CATEGORY_COUNT = 5;

    /**
     * These three are engine settings the running game also reads live. Together with every ui_
     * key they make up gameplaySettings.
     */
    static boolean isLiveEngineSetting(Setting setting) {
        return setting.key.equals("fps_limit")
                || setting.key.equals("battery_saver")
                || setting.key.equals("unlock_menu_fps");
    }

    /** True for settings consumed live by the running game rather than by the launch-time engine. */
    static boolean isGameplaySetting(Setting setting) {
        return isLiveEngineSetting(setting) || setting.key.startsWith("ui_");
    }

    /**
     * Keys without a case fall to the default text, so a new setting still shows generic help.
     */
    static String helpFor(Setting setting) {
        switch (setting.key) {
            case "render_height":
                return "Internal render height. Applies the next time you play.";
            case "game_aa_level":
                return "FXAA filters the final image with built-in MSAA disabled. "
                        + "2x/4x keep the game's original MSAA. Applies on the next Play.";
            case "texture_skip_mips":
                return "Full keeps every texture level. Lower choices save memory on the next Play.";
            case "max_anisotropy":
                return "Texture sharpness at glancing angles. Applies on the next Play.";
            case "shadow_map_resolution":
                return "Optional shadow-map size override. Larger maps can cost performance and memory.";
            case "fps_limit":
                return "Caps the engine loop. Your display and FIFO still pace presented frames.";
            case "battery_saver":
                return "Limits the engine to 30 FPS when the selected cap is higher or unlimited.";
            case "unlock_menu_fps":
                return "Keeps silent menu movies responsive. Audio-backed movies retain their normal pacing.";
            case "vulkan_driver":
                return "Auto is recommended. Change drivers from the Drivers screen when recovery is needed.";
            case "prefer_loose_files":
                return "Prefers eligible unpacked game data while keeping saves and write paths unchanged.";
            case "decode_16bit":
                return "Decoded DXT1 color on GPUs without BC. 32-bit preserves more color; 16-bit saves memory and bandwidth. Applies on the next Play.";
            case "unlock_dev_menu":
                return "Experimental developer-menu patch. Ambiguous engine data is refused and logged.";
            case "game_graphic_quality":
                return "The game's general graphics quality. Applies on the next Play.";
            case "game_shadow_detail":
                return "The game's shadow quality. Game default preserves dynamic shadows and their original detail.";
            case "remove_tick_rate_limit":
                return "Removes the identified simulation wait for high-refresh play. Leave Off for ordinary behavior.";
            case "fix_button_tap_tick_rate":
                return "Adjusts button-tap timing only when Remove tick limit is enabled.";
            case "dump_textures":
                return "Writes original DDS textures and replacement keys for mod authors. Uses extra storage.";
            case "display_orientation":
                return "Auto follows either landscape direction. Fixed directions can recover a device that chooses the wrong one; applies on the next Play.";
            case "touch_layout":
                return "Move, resize, hide, or add touch buttons without starting the game.";
            case "ui_scale":
                return "Changes touch-button size immediately. Touch layout opens the full editor.";
            case "ui_opacity":
                return "Changes touch-control visibility without changing game brightness.";
            case "ui_vibrate":
                return "Vibrates for touch-control feedback when the device supports it.";
            case "ui_pad_hide":
                return "Hides touch controls while a gamepad is connected.";
            case "ui_stick_run":
                return "Pushing the movement stick to its edge also sprints.";
            case "ui_cam":
                return "Adjusts swipe camera speed without changing the game configuration.";
            case "ui_invert":
                return "Inverts vertical camera swipes.";
            case "ui_power_buttons":
                return "Shows additional power and disguise buttons. The in-game 123 button opens number keys separately.";
            case "ui_fps":
                return "Shows FPS, frame times, and app memory over the game.";
            case "fov_offset":
                return "Offsets the camera field of view. Original uses the game's value.";
            case "vram_report_mb":
                return "Changes the memory amount reported to the game; it does not add physical memory.";
            default:
                return "Changes save automatically. Engine options apply on the next Play.";
        }
    }

    /**
     * Checks run in order, so the explicit lists win over prefixes. ui_opacity and ui_fps go to
     * Interface before the ui_ prefix sends the other ui_ keys to Controls. Unmatched keys such as
     * render_height or vulkan_driver fall to Graphics.
     */
    static int categoryOf(Setting setting) {
        if (setting.key.equals("touch_layout")) return CATEGORY_CONTROLS;
        if (setting.key.equals("fov_offset")
                || setting.key.equals("shadow_map_resolution")
                || setting.key.equals("remove_tick_rate_limit")
                || setting.key.equals("fix_button_tap_tick_rate")
                || setting.key.equals("prefer_loose_files")
                || setting.key.equals("unlock_dev_menu")
                || setting.key.equals("vram_report_mb")
                || setting.key.equals("dump_textures")) {
            return CATEGORY_FIXES;
        }
        if (setting.key.startsWith("game_")) return CATEGORY_GAME_VIDEO;
        if (setting.key.equals("display_orientation")
                || setting.key.equals("ui_opacity")
                || setting.key.equals("ui_fps")) {
            return CATEGORY_INTERFACE;
        }
        if (setting.key.startsWith("ui_")) return CATEGORY_CONTROLS;
        return CATEGORY_GRAPHICS;
    }

    /**
     * Stores the preset label as PRESET_LOW..PRESET_CUSTOM under this preference key.
     */
    private static final String PRESET_KEY = "graphics_preset";
    /**
     * Flag saying the one-time AA migration in the constructor has already run.
     */
    private static final String AA_PRESET_CLEANUP_KEY = "aa_preset_independence_cleanup_v1";

    /**
     * Array order is both display order and the order of appended ini lines. settingIndex returns
     * the first setting with a matching key. setIndex(int, int) takes a position in this array.
     */
    final Setting[] settings = {
            new Setting("Resolution", "render_height",
                    new String[]{"540p", "720p", "900p", "1080p"},
                    new int[]{540, 720, 900, 1080}, true),
            new Setting("Textures", "texture_skip_mips",
                    new String[]{"Full", "Half", "Quarter"}, new int[]{0, 1, 2}, true),
            new Setting("DXT1 color", "decode_16bit",
                    new String[]{"32-bit", "16-bit"}, new int[]{0, 1}, true),
            new Setting("Anisotropy", "max_anisotropy",
                    new String[]{"1x", "2x", "4x", "8x"}, new int[]{1, 2, 4, 8}, true),
            new Setting("FPS limit", "fps_limit",
                    new String[]{"Off", "30", "45", "60", "90", "120", "144", "240", "500", "1000"},
                    new int[]{0, 30, 45, 60, 90, 120, 144, 240, 500, 1000}, true),
            new Setting("Battery saver", "battery_saver",
                    new String[]{"Off", "On"},
                    new int[]{0, 1}, true),
            new Setting("Unlock menu FPS", "unlock_menu_fps",
                    new String[]{"Off", "On"},
                    new int[]{0, 1}, true),
            new Setting("GPU driver", "vulkan_driver",
                    new String[]{"Auto", "System", "Turnip", "Custom"},
                    new int[]{0, 1, 2, 3}, true, new String[]{"auto", "system", "turnip", "custom"}),
            // ---- Game video ----
            new Setting("Anti-Alias Level", "game_aa_level",
                    new String[]{"Game default", "Off", "2x MSAA", "4x MSAA", "FXAA"},
                    new int[]{-1, 0, 1, 2, 3}, true),
            new Setting("Shadow Detail", "game_shadow_detail",
                    new String[]{"Game default", "Low", "Medium", "High"},
                    new int[]{-1, 0, 1, 2}, true),
            new Setting("Graphic Quality", "game_graphic_quality",
                    new String[]{"Game default", "Low", "Medium", "High"},
                    new int[]{-1, 0, 1, 2}, true),
            // ---- Interface & controls ----
            new Setting("Screen orientation", "display_orientation",
                    new String[]{"Auto", "Landscape", "Reverse"},
                    new int[]{0, 1, 2}, false),
            new Setting("Button size", "ui_scale",
                    new String[]{"80%", "100%", "120%", "140%"},
                    new int[]{80, 100, 120, 140}, false),
            new Setting("Vibration", "ui_vibrate",
                    new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Hide with gamepad", "ui_pad_hide",
                    new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Stick edge sprint", "ui_stick_run",
                    new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Camera speed", "ui_cam",
                    new String[]{"50%", "75%", "100%", "150%", "200%"},
                    new int[]{50, 75, 100, 150, 200}, false),
            new Setting("Invert Y", "ui_invert",
                    new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Extra buttons", "ui_power_buttons",
                    new String[]{"Off", "On"}, new int[]{0, 1}, false),
            new Setting("Touch layout", "touch_layout",
                    new String[]{"EDIT"}, new int[]{0}, false),
            new Setting("Opacity", "ui_opacity",
                    new String[]{"40%", "60%", "80%", "100%"},
                    new int[]{40, 60, 80, 100}, false),
            new Setting("Show FPS", "ui_fps", new String[]{"Off", "On"}, new int[]{0, 1}, false),
            // ---- Launch-time engine toggles ----
            new Setting("Field of view", "fov_offset",
                    new String[]{"-20°", "-10°", "Original", "+10°", "+20°"},
                    new int[]{-20, -10, 0, 10, 20}, true),
            // 0 keeps the game's shadow-map size.
            new Setting("Shadow map", "shadow_map_resolution",
                    new String[]{"Game default", "512", "1024", "2048", "4096", "8192"},
                    new int[]{0, 512, 1024, 2048, 4096, 8192}, true),
            new Setting("Remove tick limit", "remove_tick_rate_limit",
                    new String[]{"Off", "On"}, new int[]{0, 1}, true),
            new Setting("Button-tap timing", "fix_button_tap_tick_rate",
                    new String[]{"Off", "On"}, new int[]{0, 1}, true),
            new Setting("Prefer loose files", "prefer_loose_files",
                    new String[]{"Off", "On"}, new int[]{0, 1}, true),
            new Setting("Developer menu", "unlock_dev_menu",
                    new String[]{"Off", "On"}, new int[]{0, 1}, true),
            // Reported adapter memory only; it cannot change physical RAM.
            new Setting("Reported VRAM", "vram_report_mb",
                    new String[]{"DXVK default", "512 MiB", "1 GiB", "2 GiB", "3 GiB"},
                    new int[]{0, 512, 1024, 2048, 3072}, true),
            // Writes original DDS textures plus replacement keys for mod authoring.
            new Setting("Dump original textures", "dump_textures",
                    new String[]{"Off", "On"}, new int[]{0, 1}, true),
    };
    /**
     * The settings selected by isGameplaySetting, in their original order, built once in the
     * constructor.
     */
    final Setting[] gameplaySettings;

    // Each preset row holds an option index for every key in PRESET_KEYS, in the same order.
    private static final int[][] PRESET_VALUES = {
            {0, 2, 0, 1, 1, 1},  // LOW
            {1, 1, 0, 2, 2, 1},  // MEDIUM
            {3, 0, 3, 3, 3, 0},  // HIGH
    };
    /**
     * Columns of PRESET_VALUES. Worked example: the HIGH row {3,0,3,3,3,0} gives 1080p, Full
     * textures, 8x anisotropy, High shadow detail, High graphic quality and 32-bit DXT1 color. LOW
     * {0,2,0,1,1,1} gives 540p, Quarter, 1x, Low, Low and 16-bit.
     */
    private static final String[] PRESET_KEYS = {
            "render_height", "texture_skip_mips", "max_anisotropy",
            "game_shadow_detail", "game_graphic_quality", "decode_16bit",
    };

    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Cached preset label. Every method that changes it also stores it under PRESET_KEY.
     */
    private int graphicsPreset;

    GameSettings(Context context) {
        // Keeps the application context, so this object does not hold on to the caller's activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        // Sized for the worst case of every setting, then trimmed to the count actually found.
        Setting[] gameplay = new Setting[settings.length];
        int gameplayCount = 0;
        for (Setting setting : settings) {
            if (isGameplaySetting(setting)) gameplay[gameplayCount++] = setting;
        }
        gameplaySettings = Arrays.copyOf(gameplay, gameplayCount);
        // Clamps stored indexes into range. A stored 7 on a three-option setting becomes 2, a
        // negative value becomes 0, and a missing key uses defaultIndex.
        for (Setting s : settings) {
            s.index = Math.max(0, Math.min(s.values.length - 1,
                    prefs.getInt(s.key, s.defaultIndex())));
        }
        // Java evaluates the default argument eagerly, so detectPreset runs even when a preset is
        // stored. It must therefore come after the index loading above.
        graphicsPreset = prefs.getInt(PRESET_KEY, detectPreset());
        // A stored value outside 0..3 is treated as Custom.
        if (graphicsPreset < PRESET_LOW || graphicsPreset > PRESET_CUSTOM) graphicsPreset = PRESET_CUSTOM;

        // One-time migration of AA levels that were previously owned by the presets.
        boolean cleaned = prefs.getBoolean(AA_PRESET_CLEANUP_KEY, false);
        Setting aa = settings[settingIndex("game_aa_level")];
        int migratedAa = AaPolicy.migratePresetOwnedAaIndex(cleaned, graphicsPreset, aa.index);
        // The done flag is saved even when the index did not change, so later launches skip this
        // block.
        if (!cleaned) {
            boolean changed = migratedAa != aa.index;
            SharedPreferences.Editor editor = prefs.edit().putBoolean(AA_PRESET_CLEANUP_KEY, true);
            if (changed) {
                aa.index = migratedAa;
                editor.putInt(aa.key, aa.index);
            }
            // apply() saves asynchronously, while the ini rewrite below happens immediately on
            // this thread.
            editor.apply();
            // Keep valriria.ini in step with the migrated value.
            if (changed) writeEngineSettings(new String[]{aa.key});
        }
    }

    int graphicsPreset() { return graphicsPreset; }

    /**
     * Linear search over settings. An unknown key throws rather than returning -1.
     */
    private int settingIndex(String key) {
        for (int i = 0; i < settings.length; i++) if (settings[i].key.equals(key)) return i;
        throw new IllegalArgumentException("Unknown setting " + key);
    }

    int valueOf(String key) { return settings[settingIndex(key)].value(); }

    private static boolean isPresetSetting(Setting setting) {
        for (String key : PRESET_KEYS) if (setting.key.equals(key)) return true;
        return false;
    }

    // Reverse-match the preset fields to a preset; any other combination is Custom.
    private int detectPreset() {
        // Tries LOW, MEDIUM and HIGH in that order, and the first row whose six indexes all equal
        // the current ones wins.
        for (int p = PRESET_LOW; p <= PRESET_HIGH; p++) {
            boolean match = true;
            for (int k = 0; k < PRESET_KEYS.length; k++)
                match &= settings[settingIndex(PRESET_KEYS[k])].index == PRESET_VALUES[p][k];
            if (match) return p;
        }
        return PRESET_CUSTOM;
    }

    /**
     * Only the label changes; setting indexes and valriria.ini stay as they are.
     */
    void selectCustom() {
        // Only the label is saved here; valriria.ini is not rewritten.
        graphicsPreset = PRESET_CUSTOM;
        prefs.edit().putInt(PRESET_KEY, PRESET_CUSTOM).apply();
    }

    /**
     * Ignores PRESET_CUSTOM and other out-of-range values, leaving settings untouched. Only the
     * six preset keys are saved and rewritten in the ini.
     */
    void applyPreset(int preset) {
        if (preset < PRESET_LOW || preset > PRESET_HIGH) return;
        SharedPreferences.Editor e = prefs.edit();
        for (int k = 0; k < PRESET_KEYS.length; k++) {
            Setting s = settings[settingIndex(PRESET_KEYS[k])];
            s.index = PRESET_VALUES[preset][k];
            e.putInt(s.key, s.index);
        }
        graphicsPreset = preset;
        e.putInt(PRESET_KEY, preset).apply();
        writeEngineSettings(PRESET_KEYS);
    }

    /**
     * settingIndex is a position in the settings array, not an option index.
     */
    void setIndex(int settingIndex, int index) {
        setIndex(settings[settingIndex], index);
    }

    // Out-of-range indexes wrap around the option list.
    void setIndex(Setting setting, int index) {
        // Wraps in both directions, for example with 4 options: -1 becomes (-1 % 4 + 4) % 4 = 3,
        // and 4 becomes 0.
        setting.index = (index % setting.values.length + setting.values.length) % setting.values.length;
        SharedPreferences.Editor e = prefs.edit().putInt(setting.key, setting.index);
        // Hand-editing a preset-controlled key turns the label to Custom even if the result
        // happens to match a preset row.
        if (isPresetSetting(setting)) {
            graphicsPreset = PRESET_CUSTOM;
            e.putInt(PRESET_KEY, PRESET_CUSTOM);
        }
        e.apply();
        // Settings that are not engine settings are only saved to preferences.
        if (setting.engine) writeEngineSettings(new String[]{setting.key});
    }

    void resetToDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Setting setting : settings) {
            setting.index = setting.defaultIndex();
            editor.putInt(setting.key, setting.index);
        }
        // With the defaults (render 1, textures 1, anisotropy 0, shadow 0, quality 0, DXT1 1), no
        // preset row matches, so this yields Custom.
        graphicsPreset = detectPreset();
        editor.putInt(PRESET_KEY, graphicsPreset).apply();
        // Rewrites every engine key, not only the preset ones.
        writeEngineSettings();
    }

    void setDriverMode(int mode) {
        // Modes 0..3 match the four vulkan_driver options Auto, System, Turnip and Custom. Any
        // other value is ignored instead of being wrapped by setIndex.
        if (mode < 0 || mode > 3) return;
        setIndex(settingIndex("vulkan_driver"), mode);
    }

    /**
     * Deselecting always returns to Auto, not to the mode chosen before Custom.
     */
    void setCustomDriverSelected(boolean selected) {
        setDriverMode(selected ? 3 : 0);
    }

    /**
     * Returns the option index (0..3), not an engine value string.
     */
    int driverMode() { return settings[settingIndex("vulkan_driver")].index; }

    /** Writes every engine-consumed setting to valriria.ini. */
    void writeEngineSettings() {
        writeEngineSettings(null);
    }

    /**
     * Serializes all ini writes so their write-then-rename sequences cannot interleave.
     * Each write atomically replaces only the given setting keys, preserving other entries;
     * a null scope rewrites every engine setting.
     */
    private static final Object INI_LOCK = new Object();

    /**
     * A null list means every key is in scope.
     */
    private static boolean containsKey(String[] keys, String key) {
        if (keys == null) return true;
        for (String candidate : keys) if (candidate.equals(key)) return true;
        return false;
    }

    private void writeEngineSettings(String[] keys) {
        // The lock is static, so writes from separate GameSettings instances are serialized as
        // well.
        synchronized (INI_LOCK) {
            writeEngineSettingsLocked(keys);
        }
    }

    private void writeEngineSettingsLocked(String[] keys) {
        // Android returns null here when shared storage is not currently available.
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            reportWriteFailure("valriria.ini", new IOException("App-specific storage is unavailable"));
            return;
        }
        File file = new File(directory, "valriria.ini");
        File temp = new File(directory, "valriria.ini.tmp");
        StringBuilder text = new StringBuilder();
        try {
            // Carries over existing lines unless the text before the first '=', trimmed, names an
            // engine setting in scope, and drops blank lines. Example with keys {"fps_limit"}:
            // "fps_limit = 60" is dropped and re-added with the current value, while
            // "render_height = 720" and any unknown lines stay as they were.
            if (file.exists()) {
                for (String sourceLine : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .split("\n")) {
                    // The limit of 2 keeps any further '=' in the value. A line with no '=' yields
                    // the whole line as its key.
                    String candidateKey = sourceLine.split("=", 2)[0].trim();
                    boolean owned = false;
                    for (Setting setting : settings) {
                        owned |= setting.engine && containsKey(keys, setting.key)
                                && setting.key.equals(candidateKey);
                    }
                    if (!owned && !sourceLine.trim().isEmpty()) text.append(sourceLine).append('\n');
                }
            }
            // Rewritten keys are appended after the kept lines in settings order, so updated
            // entries move to the end of the file.
            for (Setting setting : settings) {
                if (!setting.engine || !containsKey(keys, setting.key)) continue;
                text.append(setting.key).append(" = ").append(setting.engineValue()).append('\n');
            }
            // The temp file is flushed and fsynced before the rename, so valriria.ini is never
            // replaced by partly written data.
            try (FileOutputStream output = new FileOutputStream(temp);
                 OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                writer.write(text.toString());
                writer.flush();
                output.getFD().sync();
            }
            try {
                // REPLACE_EXISTING is needed because the target normally already exists.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                // If the file system cannot rename atomically, this falls back to an ordinary
                // replacing move.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception exception) {
            // On any failure the temp file is removed and the existing valriria.ini is left
            // untouched.
            try {
                // Only the temp file is deleted; the target is never removed here.
                Files.deleteIfExists(temp.toPath());
            } catch (IOException ignored) {
                // The original file remains authoritative; the primary failure is reported below.
            }
            reportWriteFailure(file.getAbsolutePath(), exception);
        }
    }

    private void reportWriteFailure(String target, Exception exception) {
        // Falls back to the exception's class name when the message is null.
        String detail = exception.getMessage() != null
                ? exception.getMessage()
                : exception.getClass().getSimpleName();
        String message = "Engine settings were not written to " + target + ": " + detail;
        Log.e("ValriRia", message, exception);
        // Posting to the main looper lets the toast appear even when the write ran on a thread
        // without a looper.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}

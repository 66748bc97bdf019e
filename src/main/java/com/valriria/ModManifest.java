/*
 * Loads and checks a mod package folder described by a small INI metadata file. read wraps
 * parseValidated and turns any failure into a placeholder manifest that carries the error text, so
 * a broken package still shows up under its folder name. parseValidated collects section-qualified
 * keys into a map, copies them into fields, parses the integer settings and then calls validate.
 * validate checks text limits, API combinations and relative paths, and only when requireFiles is
 * true inspects the referenced files: the native plugin's ELF header, the Lua source bytes, and
 * the texture mapping with every DDS file it names. writeGenerated writes a minimal metadata file
 * in the same format.
 */
package com.valriria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/** Strictly validated stable package metadata. */
final class ModManifest {
    static final String FILE_NAME = "valriria-mod.ini";
    static final String ENABLED_NAME = "enabled";
    /**
     * Compared with the lowercased mod.engine_sha256 value in validate; a package that leaves that
     * key empty skips the comparison.
     */
    static final String ENGINE_SHA256 = "d331be205bdde99897952ee88261ab7e63c5c65e36a4660e2a367886a3537071";
    /**
     * Highest accepted mod.api value; validate accepts 1 through this number.
     */
    static final int API_VERSION = 2;
    private static final int MAX_METADATA_BYTES = 128 * 1024;
    private static final int MAX_SCRIPT_BYTES = 1024 * 1024;
    /**
     * validateTextures counts a mapping only after its DDS file passes, so up to this many entries
     * are accepted and the next one fails.
     */
    private static final int MAX_TEXTURE_MAPPINGS = 65536;

    final File directory;
    /**
     * Set from the presence of a regular file named ENABLED_NAME in the folder, not from the
     * metadata.
     */
    boolean enabled;
    String id = "", name = "", version = "", description = "", author = "", cover = "";
    /**
     * error stays empty for a package that parsed and validated; read fills it with the failure
     * message otherwise. After validate, the path fields hold normalized relative paths.
     */
    String files = "", textures = "", plugin = "", script = "", engineSha256 = "", error = "", launchError = "";
    /**
     * Filled by parseDependencies, which keeps at most 32 distinct IDs, none equal to this
     * package's own ID.
     */
    final ArrayList<String> dependencies = new ArrayList<>();
    /**
     * Defaults apply when the matching key is absent or empty; validate keeps priority within
     * -10000 to 10000.
     */
    int priority = 100, api = 1, pluginApi = 1, scriptApi = 1;
    final ArrayList<ModConfig.Option> options = new ArrayList<>();

    private ModManifest(File directory) { this.directory = directory; }

    /** Reads both valid and invalid packages so failures can be reported. */
    static ModManifest read(File directory) {
        // Both IOException and RuntimeException end in the catch below, so this method never
        // throws for a malformed package and returns a manifest in every case.
        try {
            if (Files.isSymbolicLink(directory.toPath())) {
                throw new IOException("Mod folder must not be a symbolic link");
            }
            // requireFiles is false here, so only metadata and path shapes are checked; plugin,
            // script and texture files are not opened.
            ModManifest manifest = parseValidated(directory, false);
            // A package ID must equal its folder name, so a renamed folder is reported as invalid.
            if (!manifest.id.equals(directory.getName())) {
                throw new IOException("Mod ID does not match its folder name");
            }
            manifest.enabled = new File(directory, ENABLED_NAME).isFile();
            File launchFailure = new File(directory, "launch-error.txt");
            // The size limit is checked before reading, so at most 4096 bytes are loaded; larger
            // files are ignored without any error.
            if (launchFailure.isFile() && launchFailure.length() <= 4096L) {
                // Bytes that are not UTF-8, such as raw native log output, decode as replacements.
                String[] lines = new String(Files.readAllBytes(launchFailure.toPath()), StandardCharsets.UTF_8)
                        .split("\r\n|[\r\n]", 2);
                // The split limit of 2 keeps only the first line; for example "crash\nstack..."
                // yields "Last launch: crash". A blank first line leaves launchError empty.
                if (!lines[0].trim().isEmpty()) {
                    manifest.launchError = "Last launch: " + lines[0].trim();
                }
            }
            return manifest;
        } catch (IOException | RuntimeException exception) {
            // The fallback keeps the folder name as both ID and name and still reads the enabled
            // marker, so a broken package can be listed and toggled like a valid one.
            ModManifest invalid = new ModManifest(directory);
            invalid.id = directory.getName();
            invalid.name = directory.getName();
            invalid.error = message(exception);
            invalid.enabled = new File(directory, ENABLED_NAME).isFile();
            return invalid;
        }
    }

    /** Parses and structurally validates a package. */
    static ModManifest parseValidated(File directory, boolean requireFiles) throws IOException {
        File metadataFile = new File(directory, FILE_NAME);
        if (!metadataFile.isFile()) throw new IOException("Missing " + FILE_NAME);
        // The size check runs before opening the reader, which caps how much text the line loop
        // can see.
        if (metadataFile.length() > MAX_METADATA_BYTES) throw new IOException("Mod metadata is too large");

        ModManifest manifest = new ModManifest(directory);
        HashMap<String, String> entries = new HashMap<>();
        String section = "";
        int lineNumber = 0;
        try (BufferedReader reader = Files.newBufferedReader(metadataFile.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                lineNumber++;
                // A UTF-8 byte order mark is stripped from the first line only, so a leading
                // "[mod]" is still recognized as a section.
                if (lineNumber == 1 && line.startsWith("\uFEFF")) line = line.substring(1);
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Section names are trimmed and lowercased, so "[ Mod ]" and "[mod]" both
                    // select the section "mod".
                    section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                    continue;
                }
                int separator = line.indexOf('=');
                // A separator at index 0 means an empty key and index -1 means no '='; both reject
                // the whole file, with the line count including blank and comment lines.
                if (separator < 1) throw new IOException("Invalid metadata line " + lineNumber);
                String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(separator + 1).trim();
                // Keys are lowercased and qualified by section, so "ID = x" under "[Mod]" becomes
                // "mod.id"; keys before any section get a leading dot and are never read by the
                // lookups below.
                String qualifiedKey = section + "." + key;
                // Because keys are normalized first, "id" and "ID" in the same section count as
                // duplicates.
                if (entries.put(qualifiedKey, value) != null) {
                    throw new IOException("Duplicate metadata key " + qualifiedKey);
                }
            }
        }

        manifest.id = value(entries, "mod.id");
        manifest.name = value(entries, "mod.name");
        manifest.version = value(entries, "mod.version");
        manifest.description = value(entries, "mod.description");
        manifest.author = value(entries, "mod.author");
        manifest.cover = value(entries, "mod.cover");
        manifest.engineSha256 = value(entries, "mod.engine_sha256").toLowerCase(Locale.ROOT);
        manifest.files = value(entries, "content.files");
        manifest.textures = value(entries, "content.textures");
        manifest.plugin = value(entries, "content.plugin");
        manifest.script = value(entries, "content.script");
        parseDependencies(value(entries, "mod.depends"), manifest.id, manifest.dependencies);
        manifest.options.addAll(ModConfig.parseOptions(entries));
        String schema = value(entries, "mod.schema");
        String api = value(entries, "mod.api");
        String priority = value(entries, "mod.priority");
        String pluginApi = value(entries, "content.plugin_api");
        String scriptApi = value(entries, "content.script_api");
        try {
            // The schema may be omitted, but if present it must parse as exactly 1.
            if (!schema.isEmpty() && Integer.parseInt(schema) != 1) throw new IOException("Unsupported mod schema " + schema);
            if (!api.isEmpty()) manifest.api = Integer.parseInt(api);
            if (!priority.isEmpty()) manifest.priority = Integer.parseInt(priority);
            if (!pluginApi.isEmpty()) manifest.pluginApi = Integer.parseInt(pluginApi);
            if (!scriptApi.isEmpty()) manifest.scriptApi = Integer.parseInt(scriptApi);
        } catch (NumberFormatException exception) {
            // The NumberFormatException is replaced by one message covering every integer key, so
            // the text does not say which key failed.
            throw new IOException("Schema, API and priority must be integers");
        }
        // The flag records whether content.script_api was written at all, so validate can reject a
        // script API with no Lua entrypoint even though the field still holds its default of 1.
        manifest.validate(requireFiles, !scriptApi.isEmpty());
        return manifest;
    }

    private static void parseDependencies(String value, String ownId, java.util.List<String> output) throws IOException {
        if (value.isEmpty()) return;
        if (value.length() > 2048) throw new IOException("Dependency list is too long");
        // The limit of -1 keeps trailing empty pieces, so "a," yields an empty ID that fails
        // isSafeId instead of being skipped.
        for (String raw : value.split(",", -1)) {
            String dependency = raw.trim();
            // The size test runs before each add, so a 33rd entry is rejected and the list never
            // exceeds 32 IDs.
            if (!isSafeId(dependency) || dependency.equals(ownId) || output.contains(dependency) || output.size() >= 32) {
                throw new IOException("Invalid, duplicate, self, or excessive dependency '" + dependency + "'");
            }
            output.add(dependency);
        }
    }

    private static String value(Map<String, String> entries, String key) {
        String value = entries.get(key);
        // Missing keys become the empty string, which the rest of the parser treats as "not set".
        return value == null ? "" : value;
    }

    private void validate(boolean requireFiles, boolean scriptDeclaredByContent) throws IOException {
        // The checks run in order and stop at the first failure, so the message reports only the
        // earliest problem.
        if (!isSafeId(id)) throw new IOException("Invalid mod ID; use lowercase letters, digits, '.', '_' or '-'");
        if (name.trim().isEmpty() || name.length() > 80 || hasControl(name)) {
            throw new IOException("Mod name is empty, too long or contains control characters");
        }
        if (version.length() > 40 || author.length() > 80 || description.length() > 600 ||
                hasControl(version) || hasControl(author) || hasControl(description)) {
            throw new IOException("Invalid or oversized mod metadata");
        }
        if (api < 1 || api > API_VERSION) {
            throw new IOException("Requires mod API " + api + "; installed API supports 1 through " + API_VERSION);
        }
        if (priority < -10_000 || priority > 10_000) throw new IOException("Priority is outside the supported range");
        if (pluginApi < 1 || pluginApi > 3 || (plugin.isEmpty() && pluginApi != 1)) {
            throw new IOException("Native plugin API must be 1, 2 or 3 and match native content");
        }
        // scriptApi must be 1 even when no script is declared; setting content.script_api without
        // content.script also fails.
        if (scriptApi != 1 || (script.isEmpty() && scriptDeclaredByContent)) {
            throw new IOException("Script API must be 1 and match a Lua entrypoint");
        }
        // Package API 1 may not declare scripts, dependencies or plugin API 3; any of these
        // requires mod.api = 2.
        if (api < 2 && (!script.isEmpty() || !dependencies.isEmpty() || pluginApi >= 3)) {
            throw new IOException("Scripts, dependencies and plugin API 3 require package API 2");
        }
        if (!engineSha256.isEmpty() && !ENGINE_SHA256.equals(engineSha256)) {
            throw new IOException("Built for a different engine; the installed Steam build is required");
        }

        // Path fields are replaced with their normalized form before the extension and prefix
        // checks below, so those checks see trimmed values. Only files may be ".", meaning the mod
        // folder itself.
        cover = checkedRelative(cover, "cover", false);
        files = checkedRelative(files, "files", true);
        textures = checkedRelative(textures, "textures", false);
        plugin = checkedRelative(plugin, "plugin", false);
        script = checkedRelative(script, "Lua entrypoint", false);
        if (!script.isEmpty() && !isSafeScriptPath(script)) {
            throw new IOException("Unsafe characters in Lua entrypoint path");
        }
        // A package must declare at least one content kind; an empty contentLabel therefore occurs
        // only on fallback manifests.
        if (files.isEmpty() && textures.isEmpty() && plugin.isEmpty() && script.isEmpty()) {
            throw new IOException("Mod has no files, textures, native plugin or Lua content");
        }
        // The required prefix and ".so" suffix are compared case-sensitively, unlike the cover and
        // texture replacement checks.
        if (!plugin.isEmpty() && (!plugin.startsWith("lib/arm64-v8a/") || !plugin.endsWith(".so"))) {
            throw new IOException("Native plugin must be under lib/arm64-v8a and end in .so");
        }
        if (!textures.isEmpty() && !textures.endsWith(".ini")) {
            throw new IOException("Texture mapping must be an .ini file");
        }
        if (!script.isEmpty() && !script.endsWith(".lua")) {
            throw new IOException("Lua entrypoint must end in .lua");
        }
        if (!cover.isEmpty() && !isImage(cover)) throw new IOException("Cover must be PNG, JPEG or WebP");

        // File inspection is optional so that read can list packages cheaply; callers that pass
        // true also get plugin, script and texture contents checked in that order.
        if (requireFiles) {
            if (!files.isEmpty() && !resolved(files).isDirectory()) {
                throw new IOException("Loose-file directory is missing: " + files);
            }
            if (!cover.isEmpty() && !resolved(cover).isFile()) throw new IOException("Cover image is missing");
            if (!plugin.isEmpty()) validateElf64Arm64(resolved(plugin));
            if (!script.isEmpty()) validateScript(resolved(script));
            if (!textures.isEmpty()) validateTextures(resolved(textures));
        }
    }

    private String checkedRelative(String value, String label, boolean allowDirectory) throws IOException {
        if (value.isEmpty()) return "";
        String normalized = safeRelativePath(value, allowDirectory);
        // safeRelativePath returns null for absolute, backslash, drive-letter, control-character
        // or dot-segment paths.
        if (normalized == null) throw new IOException("Unsafe " + label + " path");
        File resolved = resolved(normalized);
        // Both sides are canonicalized, so a symbolic link inside the folder that leads outside it
        // is caught here. Appending the separator stops a sibling such as "mods/ab" from passing
        // as a child of "mods/a".
        String root = directory.getCanonicalPath();
        String target = resolved.getCanonicalPath();
        if (!target.equals(root) && !target.startsWith(root + File.separator)) {
            throw new IOException(label + " path escapes the mod folder");
        }
        return normalized;
    }

    File resolved(String relativePath) {
        // "." and the empty string both map to the mod folder, matching the one case where
        // checkedRelative allows a directory.
        return relativePath.isEmpty() || relativePath.equals(".") ? directory : new File(directory, relativePath);
    }
    /**
     * Returns null when no cover is declared; the path has already passed the containment check in
     * validate.
     */
    File coverFile() { return cover.isEmpty() ? null : resolved(cover); }

    String contentLabel() {
        ArrayList<String> parts = new ArrayList<>();
        if (!files.isEmpty()) parts.add("Loose files");
        if (!textures.isEmpty()) parts.add("Textures");
        if (!plugin.isEmpty()) parts.add("ARM64 plugin");
        if (!script.isEmpty()) parts.add("Lua script");
        // Joins the declared kinds with a middle dot, for example "Loose files · Lua script";
        // returns an empty string when nothing is declared.
        return String.join(" · ", parts);
    }

    /** True when the package declares a native plugin or a Lua script. */
    boolean hasExecutableContent() { return !plugin.isEmpty() || !script.isEmpty(); }

    /** Conservative runtime-friendly script path policy. */
    private static boolean isSafeScriptPath(String value) {
        // Only ASCII letters, digits, '/', '.', '_' and '-' pass, so a path with spaces or
        // non-ASCII letters is rejected even though safeRelativePath accepted it.
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-')) return false;
        }
        return true;
    }

    /** Bounded source-only preflight; nothing is executed here. */
    private static void validateScript(File script) throws IOException {
        // Rejects a symbolic link even if its target is a regular file inside the folder.
        if (Files.isSymbolicLink(script.toPath()) || !script.isFile()) {
            throw new IOException("Lua entrypoint must be a regular, non-symlink file");
        }
        long length = script.length();
        // Length is checked before readAllBytes, so no more than 1 MiB is loaded into memory.
        if (length <= 0L || length > MAX_SCRIPT_BYTES) {
            throw new IOException("Lua entrypoint is empty or exceeds 1 MiB");
        }
        byte[] data = Files.readAllBytes(script.toPath());
        // A leading byte 0x1b marks a precompiled Lua chunk, so only plain text source gets
        // through.
        if (data.length > 0 && data[0] == 0x1b) {
            throw new IOException("Lua bytecode is not accepted; use text source");
        }
        for (byte value : data) {
            if (value == 0) throw new IOException("Lua source must not contain NUL bytes");
        }
    }

    /**
     * On success the result is the trimmed input itself, since any empty, "." or ".." segment
     * makes the method return null rather than collapsing it; for example "tex/a.dds" stays
     * "tex/a.dds", while "tex//a.dds" and "./a.dds" give null.
     */
    static String safeRelativePath(String value, boolean allowDot) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Only the whole value "." is allowed through, and only when allowDot is true; "." as a
        // segment is always refused below.
        if (allowDot && trimmed.equals(".")) return trimmed;
        if (trimmed.isEmpty() || trimmed.length() > 240 || trimmed.startsWith("/") ||
                trimmed.startsWith("\\") || trimmed.indexOf('\\') >= 0 || trimmed.indexOf(':') >= 0 ||
                hasControl(trimmed)) return null;
        String[] parts = trimmed.split("/", -1);
        StringBuilder normalized = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
            if (normalized.length() > 0) normalized.append('/');
            normalized.append(part);
        }
        return normalized.toString();
    }

    /** Stable package IDs double as filesystem names, so reject every traversal shape. */
    static boolean isSafeId(String value) {
        // Accepts 1 to 64 characters, starting with a lowercase letter or digit; for example
        // "my-mod.v2" passes while "My-Mod", ".hidden" and "x.tmp" fail. The suffix and prefix
        // rules add further refusals on top of the pattern.
        return value != null && value.matches("[a-z0-9][a-z0-9._-]{0,63}") &&
                !value.endsWith(".tmp") && !value.endsWith(".previous") && !value.startsWith("import-");
    }

    /** Accepts only a 64-bit little-endian AArch64 ELF shared object. */
    static void validateElf64Arm64(File library) throws IOException {
        // The loop fills all 64 bytes because a single read may return fewer; a file shorter than
        // that is reported as truncated.
        byte[] header = new byte[64];
        try (InputStream input = Files.newInputStream(library.toPath())) {
            int read = 0;
            while (read < header.length) {
                int count = input.read(header, read, header.length - read);
                if (count < 0) break;
                read += count;
            }
            if (read != header.length) throw new IOException("Native plugin is truncated");
        }
        // Byte 4 equal to 2 and byte 5 equal to 1 are the ELF markers for a 64-bit class and
        // little-endian data.
        boolean elf = (header[0] & 0xff) == 0x7f && header[1] == 'E' && header[2] == 'L' &&
                header[3] == 'F' && header[4] == 2 && header[5] == 1;
        if (!elf) {
            throw new IOException("Native plugin is not a 64-bit little-endian ELF shared object");
        }
        // Type and machine are 16-bit little-endian fields; the code requires type 3 and machine
        // 183, which the ELF standard defines as a shared object and AArch64.
        int elfType = (header[16] & 0xff) | ((header[17] & 0xff) << 8);
        int machine = (header[18] & 0xff) | ((header[19] & 0xff) << 8);
        if (elfType != 3 || machine != 183) {
            // Machines 3, 40 and 62 get a more specific message, but every mismatch fails either
            // way.
            if (machine == 3 || machine == 40 || machine == 62) {
                throw new IOException("Windows/x86 native binaries are not loadable; translate this plugin to ARM64");
            }
            throw new IOException("Native plugin is not an ARM64 shared object");
        }
    }

    /** Validates the bounded INI mapping and all referenced DDS replacement files. */
    static void validateTextures(File mapping) throws IOException {
        if (!mapping.isFile()) throw new IOException("Texture mapping is missing");
        // The mapping file itself may be up to 64 MiB; each referenced DDS file has its own limit
        // in validateDds.
        if (mapping.length() > 64L * 1024L * 1024L) throw new IOException("Texture mapping is too large");
        HashSet<String> keys = new HashSet<>();
        int mappings = 0;
        String section = "";
        try (BufferedReader reader = Files.newBufferedReader(mapping.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                    continue;
                }
                // Lines are read only before any section header or inside "[hashes]"; other
                // sections are skipped without checks.
                if (!section.isEmpty() && !section.equals("hashes")) continue;
                int separator = line.indexOf('=');
                if (separator < 1) throw new IOException("Invalid texture mapping line");
                String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String replacement = line.substring(separator + 1).trim();
                String safeReplacement = safeRelativePath(replacement, false);
                // Keys are lowercased before matching, so uppercase hex is accepted; anything
                // other than 64 hex digits fails.
                if (!key.matches("[0-9a-f]{64}")) {
                    throw new IOException("Texture keys must be ValriRia SHA-256 hashes, not PPSSPP hashes");
                }
                if (!keys.add(key)) throw new IOException("Duplicate texture key " + key);
                if (safeReplacement == null || !safeReplacement.toLowerCase(Locale.ROOT).endsWith(".dds")) {
                    throw new IOException("Texture replacement must be a safe relative .dds path");
                }
                // Replacement paths resolve against the mapping file's own folder, not the mod
                // root; the canonical prefix test keeps them below that folder.
                File replacementFile = new File(mapping.getParentFile(), safeReplacement);
                String root = mapping.getParentFile().getCanonicalPath();
                if (!replacementFile.getCanonicalPath().startsWith(root + File.separator) || !replacementFile.isFile()) {
                    throw new IOException("Texture replacement is missing or unsafe: " + safeReplacement);
                }
                validateDds(replacementFile);
                // The counter rises only after the DDS check passes, so entry 65537 is fully
                // validated before the count limit rejects it.
                if (++mappings > MAX_TEXTURE_MAPPINGS) throw new IOException("Texture mapping contains too many replacements");
            }
        }
        // A mapping made only of comments, other sections or blank lines counts as an error.
        if (mappings == 0) throw new IOException("Texture mapping contains no replacements");
    }

    /** Bounded structural preflight: header, bounded 2D size, known format and complete mip chain. */
    static void validateDds(File texture) throws IOException {
        long fileSize = texture.length();
        // 128 bytes is the magic plus the 124-byte header, so any smaller file cannot hold a full
        // header.
        if (fileSize < 128L || fileSize > 128L * 1024L * 1024L) throw new IOException("Invalid or oversized DDS: " + texture.getName());
        byte[] header = new byte[128];
        try (InputStream input = Files.newInputStream(texture.toPath())) {
            int read = 0;
            while (read < header.length) {
                int count = input.read(header, read, header.length - read);
                if (count < 0) break;
                read += count;
            }
            if (read != header.length) throw new IOException("Invalid DDS header: " + texture.getName());
        }
        // All header fields are little-endian. Use unsigned
        // 32-bit arithmetic so large valid dimensions and sizes cannot become negative.
        if (!(header[0] == 'D' && header[1] == 'D' && header[2] == 'S' && header[3] == ' ' &&
                u32(header, 4) == 124 && u32(header, 76) == 32)) throw new IOException("Invalid DDS header: " + texture.getName());
        // Offsets follow the DDS header layout: height at 12, width at 16, depth at 24 and mip
        // count at 28. A mip count of 0 is treated as one level.
        long height = u32(header, 12);
        long width = u32(header, 16);
        long depth = u32(header, 24);
        long mipCount = Math.max(1L, u32(header, 28));
        if (width == 0 || height == 0 || width > 32768 || height > 32768 || depth > 1 ||
                mipCount > 32 || u32(header, 112) != 0) {
            throw new IOException("Only bounded 2D DDS textures are supported: " + texture.getName());
        }
        long pixelFlags = u32(header, 80);
        long fourCC = u32(header, 84);
        long dxt1 = fourcc('D', 'X', 'T', '1'), dxt3 = fourcc('D', 'X', 'T', '3'), dxt5 = fourcc('D', 'X', 'T', '5');
        // Flag 0x4 means a FourCC code is present; only DXT1, DXT3 and DXT5 are accepted.
        boolean compressed = (pixelFlags & 0x4) != 0 && (fourCC == dxt1 || fourCC == dxt3 || fourCC == dxt5);
        // Flag 0x40 with 32 bits per pixel and exactly these red, green and blue masks accepts one
        // uncompressed layout; the alpha mask may be absent or 0xff000000.
        boolean rgba = (pixelFlags & 0x40) != 0 && u32(header, 88) == 32 && u32(header, 92) == 0x00ff0000 &&
                u32(header, 96) == 0x0000ff00 && u32(header, 100) == 0x000000ff &&
                (u32(header, 104) == 0 || u32(header, 104) == 0xff000000L);
        if (!compressed && !rgba) throw new IOException("Unsupported DDS format: " + texture.getName());

        // Starts after the 128-byte header and adds every mip level; trailing bytes beyond the
        // chain are allowed, only a short file fails.
        long expectedSize = 128L;
        for (long level = 0; level < mipCount; level++) {
            long levelWidth = Math.max(1L, width >> level);
            long levelHeight = Math.max(1L, height >> level);
            // Compressed levels use 4x4 blocks of 8 bytes for DXT1 and 16 otherwise. Example:
            // 256x256 DXT1 with 9 levels gives 32768, 8192, 2048, 512, 128, 32, 8, 8 and 8 bytes,
            // because sizes 2 and 1 still round up to one block; 43704 plus the header needs at
            // least 43832 bytes.
            long levelSize = compressed
                    ? (((levelWidth + 3) / 4) * (fourCC == dxt1 ? 8L : 16L)) * ((levelHeight + 3) / 4)
                    : levelWidth * levelHeight * 4L;
            // A single level over 128 MiB, such as 32768x32768 uncompressed at 4 GiB, is rejected
            // here before it is added.
            if (levelSize <= 0 || levelSize > 128L * 1024L * 1024L) {
                throw new IOException("Truncated DDS mip chain: " + texture.getName());
            }
            expectedSize += levelSize;
            if (expectedSize > fileSize) {
                throw new IOException("Truncated DDS mip chain: " + texture.getName());
            }
        }
    }

    private static long u32(byte[] data, int offset) {
        // Reads four bytes little-endian into a non-negative long; bytes 7c 00 00 00 give 124.
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8) |
                ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    static void writeGenerated(File directory, String id, String name, String files,
                               String textures, String plugin) throws IOException {
        File manifest = new File(directory, FILE_NAME);
        // FileOutputStream replaces any existing metadata file. Only name is sanitized; id and the
        // paths are written as given, so the file passes parseValidated only if they already meet
        // its rules.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(manifest), StandardCharsets.UTF_8)) {
            // The generated file always declares package API 1 and no script, dependency or plugin
            // API keys, so those default when it is read back.
            writer.write("[mod]\nschema = 1\napi = 1\nid = " + id + '\n');
            writer.write("name = " + sanitizeMetadata(name, 80) + '\n');
            writer.write("version = local\nauthor = Local import\n");
            writer.write("description = Imported local mod. Review its content before enabling.\npriority = 100\n\n");
            writer.write("[content]\n");
            if (!files.isEmpty()) writer.write("files = " + files + '\n');
            if (!textures.isEmpty()) writer.write("textures = " + textures + '\n');
            if (!plugin.isEmpty()) writer.write("plugin = " + plugin + '\n');
        }
    }

    private static String sanitizeMetadata(String value, int maxLength) {
        StringBuilder result = new StringBuilder();
        // The length cap counts characters before trimming, so the result can be shorter than
        // maxLength. Example: "My\tMod " becomes "My Mod".
        for (int index = 0; index < value.length() && result.length() < maxLength; index++) {
            char character = value.charAt(index);
            // Characters below 0x20 and DEL become spaces so a name cannot break the
            // one-key-per-line format.
            result.append(character < 0x20 || character == 0x7f || character == '\n' || character == '\r' ? ' ' : character);
        }
        return result.toString().trim();
    }

    private static boolean isImage(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Checks only the extension, ignoring case; the file's contents are never examined.
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp");
    }

    private static boolean hasControl(String value) {
        // Character.isISOControl also covers U+0080 to U+009F, so those characters make metadata
        // invalid.
        for (int index = 0; index < value.length(); index++) if (Character.isISOControl(value.charAt(index))) return true;
        return false;
    }

    private static String message(Exception exception) {
        String value = exception.getMessage();
        // Falls back to the simple class name, such as "NullPointerException", when the exception
        // carries no usable text.
        return value == null || value.trim().isEmpty() ? exception.getClass().getSimpleName() : value;
    }

    private static long fourcc(char a, char b, char c, char d) {
        // Packs the four characters in the same little-endian order as u32, so the result equals
        // u32 of a header whose bytes at 84 to 87 spell the code.
        return (a & 0xffL) | ((b & 0xffL) << 8) | ((c & 0xffL) << 16) | ((d & 0xffL) << 24);
    }
}

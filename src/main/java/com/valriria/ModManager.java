/*
 * Keeps a folder of mod directories and handles everything done to it. It finds that folder, lists
 * and orders the manifests in it, and checks dependencies. It turns a mod on or off through a
 * marker file, removes mod folders, imports a picked file or ZIP, and copies the native plugins of
 * enabled mods into a new private folder before launch. An import copies the source into a cache
 * file, extracts or stages it in a hidden ".import-" folder, and writes a manifest when there is
 * none. It then validates the result and renames the staging folder to the mod ID. Dependency
 * resolution records its results as error strings on the shared ModManifest objects. Launch
 * preparation publishes both folder paths as environment variables and writes each mod's failure
 * to launch-error.txt.
 */
package com.valriria;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class ModManager {
    private static final String TAG = "ValriRiaMods";
    /**
     * Copy buffer of 64 KiB, used by copyLimited for every stream copy.
     */
    private static final int BUFFER = 64 * 1024;
    /**
     * Limit of 4 GiB on the copied source file, on a staged single file and on each native library
     * copy.
     */
    private static final long MAX_ARCHIVE_BYTES = 4L * 1024L * 1024L * 1024L;
    /**
     * Limit of 8 GiB on one ZIP entry and also on the running total of all bytes extracted from
     * one archive.
     */
    private static final long MAX_EXTRACTED_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * Checked against the entry count from the central directory before either pass over the ZIP.
     */
    private static final int MAX_ENTRIES = 65_536;

    private ModManager() {}

    /**
     * Uses the shared Prototype/mods folder when the app has storage access and that folder exists
     * or can be created and is writable. Storage access means all-files access on Android 11 and
     * later, or the read permission before that. Otherwise it uses a "mods" folder under
     * app-specific external storage, or under internal files when external storage is unavailable.
     */
    static File modsDir(Context context) {
        File external = context.getExternalFilesDir(null);
        File base = external == null
                ? new File(context.getFilesDir(), "mods")
                : new File(external, "mods");
        boolean hasStorageAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (hasStorageAccess) {
            File shared = new File(Environment.getExternalStorageDirectory(), "Prototype/mods");
            if ((shared.isDirectory() || shared.mkdirs()) && shared.canWrite()) return shared;
        }
        // The mkdirs result is not checked here; importMod checks for the directory again before
        // it writes anything.
        if (!base.isDirectory()) base.mkdirs();
        return base;
    }

    static File nativeLaunchDir(Context context) {
        // A random UUID gives each call a different name, so prepareForLaunch can tell the current
        // folder apart from older ones.
        return new File(context.getNoBackupFilesDir(), "mod-native-" + UUID.randomUUID());
    }

    static List<ModManifest> list(Context context) {
        return list(modsDir(context));
    }

    static List<ModManifest> list(File modsDir) {
        return list(modsDir, true);
    }

    private static List<ModManifest> list(File modsDir, boolean resolveDependencies) {
        ArrayList<ModManifest> out = new ArrayList<>();
        File[] children = modsDir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Dot-prefixed folders are skipped, so in-progress ".import-" staging folders
                // never show up as mods.
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    out.add(ModManifest.read(child));
                }
            }
        }
        // Sorts by descending priority, then by name ignoring case. For example, priorities 5 and
        // 1 put the 5 first, and two mods with priority 0 named "beta" and "Alpha" come out as
        // Alpha, beta.
        Collections.sort(out, (a, b) -> {
            int byPriority = Integer.compare(b.priority, a.priority);
            return byPriority != 0 ? byPriority : a.name.compareToIgnoreCase(b.name);
        });
        if (resolveDependencies) resolveDependencies(out);
        return out;
    }

    /**
     * Indexes mods by ID, so when two mods share an ID the later one in the list wins. It then
     * resolves each mod in list order, sharing one state map so each mod is walked only once.
     */
    static void resolveDependencies(List<ModManifest> mods) {
        HashMap<String, ModManifest> byId = new HashMap<>();
        for (ModManifest mod : mods) byId.put(mod.id, mod);
        HashMap<String, Integer> state = new HashMap<>();
        for (ModManifest mod : mods) resolveDependency(mod, byId, state);
    }

    // state: 1 = currently being resolved, 2 = fully resolved
    private static void resolveDependency(ModManifest mod, Map<String, ModManifest> byId,
            Map<String, Integer> state) {
        // Depth-first walk. A mod that already has an error, or is finished (state 2), is left as
        // it is, so errors set earlier are never overwritten.
        if (!mod.error.isEmpty() || Integer.valueOf(2).equals(state.get(mod.id))) return;
        // Coming back to a mod that is still in state 1 means it depends on itself. For example, A
        // needs B and B needs A. Resolving A visits B, which visits A, and A gets the cycle error.
        // B then sees A's error and becomes "unavailable". Back in A, the loop sees B's error and
        // replaces A's message with the chained "Dependency 'B' is unavailable: …" text.
        if (Integer.valueOf(1).equals(state.get(mod.id))) {
            mod.error = "Dependency cycle involving '" + mod.id + "'";
            return;
        }
        state.put(mod.id, 1);
        // Stops at the first dependency that fails, so each mod carries only one error. Errors
        // spread up the dependency chain because each dependency is resolved before its error is
        // read.
        for (String dependencyId : mod.dependencies) {
            ModManifest dependency = byId.get(dependencyId);
            if (dependency == null) {
                mod.error = "Missing dependency '" + dependencyId + "'";
                break;
            }
            resolveDependency(dependency, byId, state);
            if (!dependency.error.isEmpty()) {
                mod.error = "Dependency '" + dependencyId + "' is unavailable: " + dependency.error;
                break;
            }
            // A disabled dependency counts only against an enabled mod. A disabled mod may depend
            // on other disabled mods without getting an error.
            if (mod.enabled && !dependency.enabled) {
                mod.error = "Dependency '" + dependencyId + "' is disabled";
                break;
            }
        }
        // The mod is marked finished even when it failed, so later visits return at once instead
        // of walking it again.
        state.put(mod.id, 2);
    }

    static int activeCount(List<ModManifest> mods) {
        int count = 0;
        // Counts mods that are enabled and have no error, which matches the mods prepareForLaunch
        // would try to stage.
        for (ModManifest mod : mods) if (mod.enabled && mod.error.isEmpty()) count++;
        return count;
    }

    static void setEnabled(Context context, ModManifest mod, boolean enabled) throws IOException {
        setEnabled(modsDir(context), mod.id, enabled);
    }

    /**
     * Enabling parses the manifest strictly and checks the whole dependency graph before writing
     * the marker, so a mod with a missing, broken or disabled dependency is never switched on.
     * Disabling only reads the manifest, so a broken mod can still be turned off.
     */
    static void setEnabled(File modsDir, String id, boolean enabled) throws IOException {
        File directory = directChild(modsDir, id);
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("Mod folder must not be a symbolic link");
        }
        ModManifest mod = enabled ? ModManifest.parseValidated(directory, true)
                : ModManifest.read(directory);
        // directChild built the path from the requested ID, so this keeps the manifest's own ID
        // consistent with the folder it sits in.
        if (!mod.id.equals(id)) throw new IOException("Mod ID does not match its folder name");
        if (enabled && !mod.error.isEmpty()) throw new IOException(mod.error);
        if (enabled) {
            // The list is loaded without resolving so the target can be switched to enabled first.
            // Resolving with it still disabled would skip the disabled-dependency check.
            List<ModManifest> all = list(modsDir, false);
            ModManifest target = null;
            for (ModManifest candidate : all) {
                if (candidate.id.equals(id)) {
                    target = candidate;
                    break;
                }
            }
            // When no listed mod has this ID, the dependency check is skipped and only the strict
            // parse above applies.
            if (target != null) {
                target.enabled = true;
                resolveDependencies(all);
                if (!target.error.isEmpty()) throw new IOException(target.error);
            }
        }
        File marker = new File(directory, ModManifest.ENABLED_NAME);
        // Disabling deletes the marker, if there is one, and any recorded launch error.
        if (!enabled) {
            if (marker.exists() && !marker.delete()) throw new IOException("Could not disable mod");
            new File(directory, "launch-error.txt").delete();
            return;
        }
        File temporary = new File(directory, "enabled.tmp");
        // Removes a leftover temporary file, or a link at that name, so the new marker content
        // goes into a fresh file.
        if (temporary.exists() || Files.isSymbolicLink(temporary.toPath())) {
            if (!temporary.delete()) throw new IOException("Could not replace the temporary enabled marker");
        }
        // Writes and syncs the temporary file before renaming it, so the marker only appears once
        // its content is on disk.
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write('1');
            output.getFD().sync();
        }
        // The old marker is deleted before the rename because renameTo is not guaranteed to
        // replace an existing file. The temporary file is removed on every failure.
        if (marker.exists() && !marker.delete()) {
            temporary.delete();
            throw new IOException("Could not replace the enabled marker");
        }
        if (!temporary.renameTo(marker)) {
            temporary.delete();
            throw new IOException("Could not enable mod");
        }
        // A successful enable clears any error left by an earlier launch.
        new File(directory, "launch-error.txt").delete();
    }

    static void remove(Context context, ModManifest mod) throws IOException {
        remove(modsDir(context), mod.id);
    }

    static void remove(File modsDir, String id) throws IOException {
        File directory = directChild(modsDir, id);
        // deleteTree removes a link itself rather than what it points to.
        deleteTree(directory);
    }

    /**
     * Rejects IDs that fail isSafeId. It then requires the canonical parent of the resolved path
     * to equal the canonical mods folder, so an ID that leads anywhere other than directly inside
     * the folder fails. The path returned is the plain, non-canonical one.
     */
    private static File directChild(File modsDir, String id) throws IOException {
        if (!ModManifest.isSafeId(id)) throw new IOException("Unsafe mod ID");
        File child = new File(modsDir, id);
        File canonicalChild = child.getCanonicalFile();
        File canonicalParent = modsDir.getCanonicalFile();
        if (!canonicalChild.getParentFile().equals(canonicalParent)) {
            throw new IOException("Mod path escapes the mod directory");
        }
        return child;
    }

    static ModManifest importMod(Context context, Uri source) throws IOException {
        File modsDir = modsDir(context);
        if (!modsDir.isDirectory() && !modsDir.mkdirs()) throw new IOException("Mod directory is unavailable");
        String displayName = displayName(context, source);
        // Staging sits inside the mods folder so the final renameTo stays on one filesystem. The
        // raw copy goes to the cache folder instead.
        File staging = new File(modsDir, ".import-" + UUID.randomUUID());
        File tempCopy = new File(context.getCacheDir(), "mod-import-" + UUID.randomUUID() + ".bin");
        // Set only after the rename succeeds, so the finally block removes staging on every
        // failure. The temporary copy is always deleted.
        boolean keepStaging = false;
        try {
            if (!staging.mkdir()) throw new IOException("Could not create import staging directory");
            copyUri(context, source, tempCopy, MAX_ARCHIVE_BYTES);
            // The type is decided by the file's leading bytes, not its name. A file named ".zip"
            // without a ZIP header is rejected instead of being imported as a single file.
            if (isZip(tempCopy)) {
                extractArchive(tempCopy, staging);
            } else if (displayName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                throw new IOException("The selected ZIP is damaged or unsupported");
            } else {
                importSingleFile(tempCopy, staging, displayName);
            }
            // A manifest is generated first when none exists. Then the whole tree is checked for
            // Windows binaries and for valid ARM64 libraries before the strict parse.
            ensureGeneratedManifest(staging, displayName);
            rejectWindowsBinaries(staging);
            validateNativeTree(staging);
            ModManifest installed = ModManifest.parseValidated(staging, true);
            // The destination comes from the manifest ID, not from the file name. An existing
            // folder with that ID is never overwritten.
            File destination = directChild(modsDir, installed.id);
            if (destination.exists()) {
                throw new IOException("A mod with ID '" + installed.id + "' is already installed");
            }
            if (!staging.renameTo(destination)) throw new IOException("Could not promote the imported mod");
            keepStaging = true;
            return ModManifest.read(destination);
        } catch (ZipException e) {
            // ZipFile reports bad archives as ZipException; this turns it into a readable
            // IOException that keeps the original as its cause.
            throw new IOException("Invalid or unsupported ZIP: " + safeMessage(e), e);
        } finally {
            tempCopy.delete();
            if (!keepStaging) deleteTreeQuietly(staging);
        }
    }

    private static void copyUri(Context context, Uri source, File destination, long limit) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(source);
                OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
            // openInputStream may return null instead of throwing, so that case gets its own
            // message.
            if (input == null) throw new IOException("The selected file could not be opened");
            copyLimited(input, output, limit, "Selected file");
        } catch (SecurityException e) {
            throw new IOException("File access was denied; select the file again", e);
        }
    }

    /**
     * Adds each chunk to the total before writing it, so at most limit bytes reach the output. For
     * example, with a limit of 100 and two reads of 64 bytes, the total becomes 128 after the
     * second read. It throws before that write, leaving 64 bytes written. Returns the number of
     * bytes copied.
     */
    private static long copyLimited(InputStream input, OutputStream output, long limit, String label)
            throws IOException {
        byte[] buffer = new byte[BUFFER];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > limit) throw new IOException(label + " exceeds the safe import size limit");
            output.write(buffer, 0, read);
        }
        return total;
    }

    private static boolean isZip(File file) throws IOException {
        byte[] header = new byte[4];
        try (InputStream input = new FileInputStream(file)) {
            // Accepts "PK" followed by 3,4 (local file header), 5,6 (end record of an empty
            // archive) or 7,8 (spanned-archive marker). Files shorter than four bytes are treated
            // as not being a ZIP.
            return input.read(header) == 4
                    && header[0] == 'P' && header[1] == 'K'
                    && ((header[2] == 3 && header[3] == 4)
                    || (header[2] == 5 && header[3] == 6)
                    || (header[2] == 7 && header[3] == 8));
        }
    }

    static void extractArchive(File archive, File destination) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            // Every entry name is checked with safeZipName in both passes, so one bad name
            // anywhere rejects the whole archive, even if it lies outside the mod root.
            if (zip.size() > MAX_ENTRIES) throw new IOException("ZIP contains too many entries");
            String root = "";
            int manifestCount = 0;
            // The first pass only locates valriria-mod.ini. Its folder prefix becomes root,
            // either "" or "name/". With no manifest, root stays "" and every entry is extracted.
            Enumeration<? extends ZipEntry> preview = zip.entries();
            while (preview.hasMoreElements()) {
                String name = safeZipName(preview.nextElement().getName());
                if (name.endsWith("/" + ModManifest.FILE_NAME) || name.equals(ModManifest.FILE_NAME)) {
                    manifestCount++;
                    // For example, "MyMod/valriria-mod.ini" gives the root "MyMod/", which splits
                    // into two parts and is accepted. "a/b/valriria-mod.ini" gives "a/b/", which
                    // splits into three parts and throws.
                    root = name.substring(0, name.length() - ModManifest.FILE_NAME.length());
                    if (root.split("/", -1).length > 2) {
                        throw new IOException("Mod metadata must be at the ZIP root or one top-level folder");
                    }
                }
            }
            // Two manifests at any depth are rejected, so the root always comes from one manifest.
            if (manifestCount > 1) throw new IOException("ZIP contains more than one mod manifest");
            Set<String> seen = new HashSet<>();
            // A one-element array holds the running total of extracted bytes across all entries.
            long[] extracted = new long[1];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = safeZipName(entry.getName());
                // With a root, entries outside it are skipped and the prefix is cut off.
                // "MyMod/data/a.txt" becomes "data/a.txt". The root's own entry "MyMod/", trimmed
                // to "MyMod", does not start with "MyMod/" and is skipped.
                if (!root.isEmpty()) {
                    if (!name.startsWith(root)) continue;
                    name = name.substring(root.length());
                }
                if (name.isEmpty()) continue;
                File output = new File(destination, name);
                String canonicalDestination = destination.getCanonicalPath();
                String canonicalOutput = output.getCanonicalPath();
                // Adding the separator requires the output to lie strictly inside the destination.
                // The destination itself, or a sibling such as "staging2" next to "staging", fails
                // the check.
                if (!canonicalOutput.startsWith(canonicalDestination + File.separator)) {
                    throw new IOException("ZIP entry escapes the staging directory");
                }
                // The key is the lower-cased path relative to the destination, so "Data/A.txt" and
                // "data/a.txt" in one archive are rejected, as is any name repeated exactly.
                String relative = canonicalOutput.substring(canonicalDestination.length() + 1)
                        .toLowerCase(Locale.ROOT);
                if (!seen.add(relative)) {
                    throw new IOException("ZIP has a case-insensitive/canonical path collision: " + name);
                }
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("Could not create mod folder");
                    continue;
                }
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Could not create mod folder");
                // The declared size is checked first. The bytes actually read are still limited by
                // copyLimited for each entry and by the running total after each entry.
                if (entry.getSize() > MAX_EXTRACTED_BYTES) throw new IOException("ZIP entry is too large");
                try (InputStream input = new BufferedInputStream(zip.getInputStream(entry));
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                    extracted[0] += copyLimited(input, out, MAX_EXTRACTED_BYTES, "ZIP entry");
                    if (extracted[0] > MAX_EXTRACTED_BYTES) throw new IOException("ZIP expands beyond the safe limit");
                }
            }
        }
    }

    /**
     * Rejects null or empty names, absolute paths, backslashes, colons, control characters and any
     * ".." part. Trailing slashes are then stripped, so "dir/" becomes "dir".
     */
    static String safeZipName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.startsWith("/")
                || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            throw new IOException("Unsafe ZIP entry path");
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) {
                throw new IOException("Control character in ZIP path");
            }
        }
        for (String component : name.split("/", -1)) {
            if (component.equals("..")) throw new IOException("ZIP path traversal is not allowed");
        }
        while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        return name;
    }

    private static void importSingleFile(File source, File staging, String displayName) throws IOException {
        // The picked name must reduce to one safe path part. Windows binaries and loose DDS
        // textures are refused.
        String fileName = ModManifest.safeRelativePath(displayName, false);
        if (fileName == null || fileName.contains("/")) throw new IOException("Unsafe selected filename");
        rejectWindowsBinary(fileName);
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".dds")) {
            throw new IOException("A DDS needs a texture pack with textures.ini; loose DDS import is not a replacement map");
        }
        // A ".so" goes under lib/arm64-v8a/, for example "foo.so" becomes "lib/arm64-v8a/foo.so",
        // so findSinglePlugin and validateNativeTree pick it up. Any other file is placed at the
        // staging root.
        String destinationRelative = lower.endsWith(".so")
                ? "lib/arm64-v8a/" + fileName
                : fileName;
        File destination = new File(staging, destinationRelative);
        // mkdirs returns false when the parent already exists, for example the staging root, so
        // existence is checked as well.
        if (!destination.getParentFile().mkdirs() && !destination.getParentFile().isDirectory()) {
            throw new IOException("Could not stage selected file");
        }
        try (InputStream input = new FileInputStream(source);
                OutputStream output = new FileOutputStream(destination)) {
            copyLimited(input, output, MAX_ARCHIVE_BYTES, "Selected file");
        }
    }

    /**
     * An existing manifest is kept as it is. Otherwise the content is first moved up out of a
     * single wrapper folder, and then a texture pack and a single plugin are detected. When
     * neither is found, the whole folder (".") is recorded as game data. When one is found, only a
     * "files" folder counts, or none at all.
     */
    static void ensureGeneratedManifest(File directory, String displayName) throws IOException {
        File manifest = new File(directory, ModManifest.FILE_NAME);
        if (manifest.isFile()) return;
        rejectWindowsBinaries(directory);
        File contentRoot = legacyContentRoot(directory);
        if (!contentRoot.equals(directory)) flattenLegacyWrapper(directory, contentRoot);
        File textures = new File(directory, "textures.ini");
        String texturePack = textures.isFile() ? "textures.ini" : "";
        String plugin = findSinglePlugin(directory);
        String gameData = "";
        if (!texturePack.isEmpty() || !plugin.isEmpty()) {
            gameData = new File(directory, "files").isDirectory() ? "files" : "";
        } else {
            gameData = ".";
        }
        ModManifest.writeGenerated(directory, legacyId(displayName), displayName,
                gameData, texturePack, plugin);
    }

    /**
     * Goes down at most one level. It does so only when the top level has no textures.ini, files
     * folder or lib/arm64-v8a folder and holds exactly one entry, which is a real, non-link
     * directory. For example, a staging folder holding only "Pack/" with "Pack/textures.ini"
     * returns Pack.
     */
    private static File legacyContentRoot(File directory) {
        File current = directory;
        if (!new File(current, "textures.ini").isFile()
                && !new File(current, "files").isDirectory()
                && !new File(current, "lib/arm64-v8a").isDirectory()) {
            File[] children = current.listFiles();
            if (children != null && children.length == 1 && children[0].isDirectory()
                    && !Files.isSymbolicLink(children[0].toPath())) {
                current = children[0];
            }
        }
        return current;
    }

    /**
     * Moves each child up into staging and throws when a name already exists there. A wrapper
     * "Pack" that contains its own "Pack" fails, because the wrapper still holds that name. The
     * wrapper must be empty afterwards so it can be deleted.
     */
    private static void flattenLegacyWrapper(File staging, File wrapper) throws IOException {
        File[] children = wrapper.listFiles();
        if (children == null) throw new IOException("Could not inspect the legacy mod folder");
        for (File child : children) {
            File target = new File(staging, child.getName());
            if (target.exists() || !child.renameTo(target)) {
                throw new IOException("Could not normalize the legacy mod folder");
            }
        }
        if (!wrapper.delete()) throw new IOException("Could not remove the empty legacy mod wrapper");
    }

    /**
     * Looks only at the top level of lib/arm64-v8a. It returns "" when there is no .so, the
     * relative path when there is exactly one, and throws when there are more.
     */
    private static String findSinglePlugin(File directory) throws IOException {
        File nativeDir = new File(directory, "lib/arm64-v8a");
        File[] files = nativeDir.listFiles();
        String plugin = "";
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".so")) {
                    if (!plugin.isEmpty()) throw new IOException("Multiple native plugins need an explicit mod manifest");
                    plugin = "lib/arm64-v8a/" + file.getName();
                }
            }
        }
        return plugin;
    }

    /**
     * Recursive; a folder whose contents cannot be listed is skipped rather than reported.
     */
    static void rejectWindowsBinaries(File root) throws IOException {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) rejectWindowsBinaries(child);
            else rejectWindowsBinary(child.getName());
        }
    }

    /**
     * The extension check ignores case, so "Plugin.DLL" is refused too.
     */
    private static void rejectWindowsBinary(String name) throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".asi") || lower.endsWith(".dll") || lower.endsWith(".exe")) {
            throw new IOException("Windows ASI/DLL/EXE files are not Android mods; translate the plugin to native ARM64");
        }
    }

    /**
     * Runs only when lib/arm64-v8a exists. It then needs at least one .so anywhere below it, and
     * every .so must pass the ELF64 ARM64 check. Other files are ignored.
     */
    private static void validateNativeTree(File directory) throws IOException {
        File nativeDir = new File(directory, "lib/arm64-v8a");
        if (!nativeDir.exists()) return;
        int[] count = new int[1];
        validateNativeDirectory(nativeDir, count);
        if (count[0] == 0) throw new IOException("Native library directory contains no ARM64 shared object");
    }

    private static void validateNativeDirectory(File directory, int[] count) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Could not inspect native plugin files");
        for (File child : children) {
            // Links are refused before the isDirectory check, which would otherwise follow them.
            if (Files.isSymbolicLink(child.toPath())) throw new IOException("Native plugin symlinks are not supported");
            if (child.isDirectory()) validateNativeDirectory(child, count);
            else if (child.getName().endsWith(".so")) {
                ModManifest.validateElf64Arm64(child);
                // The count is shared across the recursion through the array, so the 33rd library
                // anywhere in the tree throws.
                if (++count[0] > 32) {
                    throw new IOException("Too many native plugin libraries");
                }
            }
        }
    }

    /**
     * Never throws: outer failures are only logged, and each mod's failure is written to its own
     * launch-error.txt. Old staging folders are removed before the new one is created, and the
     * environment variables are set first, so later reads of the process environment see the new
     * paths.
     */
    static void prepareForLaunch(Context context) {
        File modsDir = modsDir(context);
        File launchDir = nativeLaunchDir(context);
        try {
            Os.setenv("VALRIRIA_MODS", modsDir.getAbsolutePath(), true);
            Os.setenv("VALRIRIA_MOD_NATIVE_DIR", launchDir.getAbsolutePath(), true);
            // The filter matches both a bare "mod-native" folder and any "mod-native-<uuid>"
            // folder.
            File[] stale = launchDir.getParentFile().listFiles((parent, name) ->
                    name.equals("mod-native") || name.startsWith("mod-native-"));
            if (stale != null) {
                for (File old : stale) if (!old.equals(launchDir)) deleteTreeQuietly(old);
            }
            if (!launchDir.mkdirs()) {
                throw new IOException("Could not create private plugin launch directory");
            }
            for (ModManifest mod : list(context)) {
                if (!mod.enabled || mod.plugin.isEmpty()) continue;
                File staged = new File(launchDir, mod.id);
                try {
                    // Enabled mods with dependency errors are sent through the failure path, so
                    // their reason is written to launch-error.txt.
                    if (!mod.error.isEmpty()) throw new IOException(mod.error);
                    File source = new File(mod.directory, "lib/arm64-v8a");
                    // For example, "lib/arm64-v8a/foo.so" gives "foo.so", which must exist after
                    // the copy as launchDir/<id>/foo.so.
                    String fileName = nativeDirRelative(source, mod.plugin);
                    int[] count = new int[1];
                    copyNativeDirectory(source, staged, count);
                    if (!new File(staged, fileName).isFile()) {
                        throw new IOException("Native plugin entry was not staged");
                    }
                    new File(mod.directory, "launch-error.txt").delete();
                } catch (IOException | RuntimeException e) {
                    deleteTreeQuietly(staged);
                    writeLaunchError(mod.directory, safeMessage(e));
                    Log.e(TAG, "Plugin preparation failed for " + mod.id, e);
                }
            }
        } catch (IOException | ErrnoException | RuntimeException e) {
            Log.e(TAG, "Mod launch preparation failed", e);
        }
    }

    private static String nativeDirRelative(File nativeDir, String pluginRelative) throws IOException {
        if (!pluginRelative.startsWith("lib/arm64-v8a/")) {
            throw new IOException("Invalid native plugin path");
        }
        return pluginRelative.substring("lib/arm64-v8a/".length());
    }

    /**
     * Copies only .so files, checking each one before copying it, and recreates the subfolders.
     * Each copy is made read-only. A new count per mod limits each mod to 32 libraries.
     */
    private static void copyNativeDirectory(File source, File target, int[] count) throws IOException {
        if (!source.isDirectory()) throw new IOException("Native plugin directory is missing");
        if (!target.mkdirs() && !target.isDirectory()) throw new IOException("Could not stage native plugin");
        File[] children = source.listFiles();
        if (children == null) throw new IOException("Could not enumerate native plugin files");
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath())) throw new IOException("Native plugin symlinks are not supported");
            File out = new File(target, child.getName());
            if (child.isDirectory()) {
                copyNativeDirectory(child, out, count);
            } else if (child.getName().endsWith(".so")) {
                ModManifest.validateElf64Arm64(child);
                copyFile(child, out);
                out.setReadOnly();
                if (++count[0] > 32) {
                    throw new IOException("Too many native plugin libraries");
                }
            }
        }
    }

    private static void copyFile(File source, File destination) throws IOException {
        try (InputStream input = new FileInputStream(source);
                OutputStream output = new FileOutputStream(destination)) {
            copyLimited(input, output, MAX_ARCHIVE_BYTES, "Native plugin");
        }
    }

    /**
     * Deletes an existing file or link first and silently gives up if that fails. Write errors are
     * swallowed, because this runs inside failure handling.
     */
    private static void writeLaunchError(File modDirectory, String message) {
        File error = new File(modDirectory, "launch-error.txt");
        if (error.exists() || Files.isSymbolicLink(error.toPath())) {
            if (!error.delete()) return;
        }
        try (FileOutputStream output = new FileOutputStream(error)) {
            output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /**
     * Tries the provider's DISPLAY_NAME, then the URI's last path segment, then "local-mod".
     * File.getName removes any folder part. Names longer than 120 characters keep their last 120,
     * so the extension survives.
     */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (RuntimeException ignored) {}
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.trim().isEmpty()) name = "local-mod";
        name = new File(name).getName();
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    /**
     * Lower-cases the name and drops a trailing .zip, .so, .bin or .dat. Runs of other characters
     * become "-", and leading non-alphanumerics are removed, with the result capped at 42
     * characters. "My Cool Mod.zip" becomes "local.my-cool-mod-" plus the first 8 characters of a
     * random UUID.
     */
    private static String legacyId(String displayName) {
        String id = displayName.toLowerCase(Locale.ROOT)
                .replaceAll("\\.(zip|so|bin|dat)$", "")
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^[^a-z0-9]+", "");
        if (id.length() > 42) id = id.substring(0, 42);
        if (id.isEmpty()) id = "mod";
        return "local." + id + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Does nothing if the node is missing. A link is removed without following it. Children are
     * deleted before their folder because File.delete only removes empty directories.
     */
    private static void deleteTree(File node) throws IOException {
        if (!node.exists()) return;
        if (Files.isSymbolicLink(node.toPath())) {
            if (!node.delete()) throw new IOException("Could not remove symbolic link");
            return;
        }
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children == null) throw new IOException("Could not enumerate " + node.getName());
            for (File child : children) deleteTree(child);
        }
        if (!node.delete()) throw new IOException("Could not remove " + node.getName());
    }

    /**
     * Logs a failure instead of throwing, for use in cleanup paths.
     */
    private static void deleteTreeQuietly(File node) {
        try {
            deleteTree(node);
        } catch (IOException e) {
            Log.w(TAG, "Could not clean mod staging", e);
        }
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank.
     */
    private static String safeMessage(Exception e) {
        return e.getMessage() == null || e.getMessage().trim().isEmpty()
                ? e.getClass().getSimpleName()
                : e.getMessage();
    }
}

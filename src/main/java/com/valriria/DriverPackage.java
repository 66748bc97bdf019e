/*
 * Imports a custom Vulkan driver, given either as a ZIP archive or as a bare shared library, into
 * a private folder and records its metadata in driver.json there. install builds the new driver in
 * a sibling staging folder. It then swaps the staging folder in by moving the current folder aside
 * as a backup, and moves the backup back if activation fails; read performs the same recovery when
 * only the backup survives. ZIP input goes through installZip, which filters entries, enforces
 * size and count limits, picks one library and checks minApi and checksums, while bare input goes
 * through installLibrary. Both paths require the chosen library to pass validateAndroidElf and
 * record its SHA-256.
 */
package com.valriria;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor at the end prevents instances.
 */
final class DriverPackage {
    /**
     * Per-library byte cap, shared by read, copy and validateAndroidElf; 96 MiB.
     */
    static final long MAX_LIBRARY_SIZE = 96L * 1024L * 1024L;
    /**
     * Cap on the summed size of all libraries copied from one ZIP; text files are limited
     * separately.
     */
    static final long MAX_TOTAL_SIZE = 256L * 1024L * 1024L;
    /**
     * Counts every ZIP entry, including directories and skipped files.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * One MiB cap on each text file read from a ZIP.
     */
    private static final int MAX_TEXT_SIZE = 1 << 20;

    /**
     * Immutable description of an installed driver, built from driver.json by read or returned by
     * install.
     */
    static final class Installed {
        final File root;
        final String name;
        final String version;
        final String library;
        final String source;
        final String sha256;
        final String backend;

        /**
         * Derives the backend from the library file name alone.
         */
        Installed(File root, String name, String version,
                  String library, String source, String sha256) {
            this(root, name, version, library, source, sha256,
                    backendForLibrary(library));
        }

        Installed(File root, String name, String version,
                  String library, String source, String sha256,
                  String backend) {
            this.root = root;
            this.name = name;
            this.version = version;
            this.library = library;
            this.source = source;
            this.sha256 = sha256;
            // Unrecognised or empty backend strings fall back to inference from the library name,
            // so backend is never null.
            this.backend = normalizeBackend(backend, library);
        }

        File libraryFile() { return new File(root, library); }

        /**
         * Puts the version on a second line only when it is non-empty; version must not be null
         * here.
         */
        String title() {
            return version.isEmpty() ? name : name + "\n" + version;
        }
    }

    /**
     * Returns null for any failure: missing or unparsable driver.json, a format other than 1, a
     * bad library name, or a library file outside 64 bytes to MAX_LIBRARY_SIZE.
     */
    static Installed read(File root) {
        try {
            File parent = root.getParentFile();
            File backup = parent == null ? null
                    : new File(parent, ".driver-previous");
            // If an install was interrupted after moving the old driver aside, root is missing and
            // the backup is renamed back before reading.
            if (!root.exists() && backup != null && backup.exists())
                backup.renameTo(root);
            JSONObject json = new JSONObject(readText(new File(root,
                    "driver.json")));
            // optInt yields 0 when format is absent, so such metadata is rejected too.
            if (json.optInt("format") != 1) return null;
            String lib = json.getString("library");
            // Equality with baseName rejects any path component; the pattern accepts names like
            // libfoo.so or libfoo.so.1 but not libfoo.so.x.
            if (!lib.equals(baseName(lib)) || !lib.matches(
                    "[A-Za-z0-9._+-]+\\.so(?:\\.[0-9]+)*"))
                return null;
            File libFile = new File(root, lib);
            if (!libFile.isFile() || libFile.length() < 64 ||
                    libFile.length() > MAX_LIBRARY_SIZE)
                return null;
            return new Installed(root, json.optString("name", "Custom driver"),
                    json.optString("version"), lib, json.optString("source"),
                    json.optString("sha256"), json.optString("backend"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Leaves either the new driver or the previous one in root; deviceApi is only consulted for
     * ZIP input.
     */
    static Installed install(InputStream input, String displayName, File root,
                             int deviceApi) throws IOException {
        File parent = root.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
            throw new IOException("Cannot create the private driver folder");
        File staging = new File(parent, ".driver-install");
        File backup = new File(parent, ".driver-previous");
        // Recovers a backup left by an earlier failed run before anything is deleted.
        if (!root.exists() && backup.exists() && !backup.renameTo(root))
            throw new IOException("The previous driver is preserved but could not be restored");
        deleteTree(staging);
        // The backup is deleted only when root exists, so a sole surviving copy is never removed.
        if (root.exists()) deleteTree(backup);
        if (!staging.mkdirs())
            throw new IOException("Cannot create the driver staging folder");

        try {
            // Pushback of four bytes lets the signature be sniffed without consuming it from the
            // stream handed to the installer.
            PushbackInputStream src = new PushbackInputStream(input, 4);
            byte[] sig = new byte[4];
            int read = src.read(sig);
            if (read > 0) {
                src.unread(sig, 0, read);
            }
            // "PK\3\4" marks a ZIP archive; anything else is taken as a bare library
            Metadata installed = read == 4 && sig[0] == 'P' && sig[1] == 'K' &&
                    sig[2] == 3 && sig[3] == 4
                    ? installZip(src, displayName, staging, deviceApi)
                    : installLibrary(src, displayName, staging);
            JSONObject metadata = new JSONObject();
            metadata.put("format", 1);
            metadata.put("name", installed.name);
            metadata.put("version", installed.version);
            metadata.put("library", installed.library);
            metadata.put("source", installed.source);
            metadata.put("sha256", installed.sha256);
            metadata.put("backend", installed.backend);
            writeText(new File(staging, "driver.json"),
                    metadata.toString(2));

            // Swap order matters: root moves to the backup first, so the staging rename never
            // targets an existing folder.
            boolean hadPrevious = root.exists();
            if (hadPrevious) {
                if (!root.renameTo(backup))
                    throw new IOException("Cannot prepare the previous driver for replacement");
            }
            if (!staging.renameTo(root)) {
                // Best-effort restore; the finally block retries it if this rename fails.
                if (hadPrevious) backup.renameTo(root);
                throw new IOException("Cannot activate the imported driver");
            }
            if (hadPrevious) deleteTree(backup);
            return new Installed(root, installed.name, installed.version,
                    installed.library, installed.source, installed.sha256,
                    installed.backend);
        } catch (JSONException e) {
            throw new IOException("Invalid driver metadata", e);
        } finally {
            // Runs on success too, where both checks find nothing to do. An exception thrown here
            // replaces any exception already propagating.
            if (backup.exists() && !root.exists() && !backup.renameTo(root))
                throw new IOException("The new driver could not be activated; the previous driver is preserved for recovery");
            deleteTree(staging);
            // Past the previous check, a surviving backup implies root also exists, so the backup
            // is redundant.
            if (backup.exists()) deleteTree(backup);
        }
    }

    /**
     * Recursively deletes a file or folder; symbolic links are deleted themselves, never followed
     * into.
     */
    static void deleteTree(File file) throws IOException {
        // exists() follows links, so a dangling link reports false; the link check still lets it
        // be removed.
        if (!file.exists() &&
                !java.nio.file.Files.isSymbolicLink(file.toPath()))
            return;
        if (file.isDirectory() &&
                !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children)
                deleteTree(child);
        }
        // A failed delete is only an error if the file is still present afterwards.
        if (!file.delete() && file.exists())
            throw new IOException("Cannot delete " + file.getName());
    }

    static String backendForLibrary(String libraryName) {
        return normalizeBackend("", libraryName);
    }

    /**
     * Maps aliases case-insensitively, for example " Freedreno " to turnip and panfrost to
     * panvk-kbase. Otherwise a library name containing panfrost or panvk gives panvk-kbase, and
     * every other case defaults to turnip.
     */
    private static String normalizeBackend(String backend,
                                            String libraryName) {
        String key = backend == null ? "" : backend.trim().toLowerCase(Locale.ROOT);
        if (key.equals("panvk") || key.equals("panvk-kbase") || key.equals("panfrost"))
            return "panvk-kbase";
        if (key.equals("turnip") || key.equals("freedreno") || key.equals("adrenotools"))
            return "turnip";
        String name = libraryName == null ? "" :
                baseName(libraryName).toLowerCase(Locale.ROOT);
        return name.contains("panfrost") || name.contains("panvk")
                ? "panvk-kbase" : "turnip";
    }

    /**
     * Mutable result of installZip or installLibrary, copied field by field into driver.json and
     * into Installed.
     */
    private static final class Metadata {
        String name;
        String version;
        String library;
        String source;
        String sha256;
        String backend;
    }

    /**
     * Writes accepted entries flat into root by base name, so folder structure inside the ZIP is
     * discarded. Two files with the same base name in different folders count as duplicates.
     */
    private static Metadata installZip(InputStream input, String displayName,
                                       File root, int deviceApi)
            throws IOException {
        List<String> libraries = new ArrayList<>();
        byte[] buffer = new byte[64 * 1024];
        String sumsText = null;
        long total = 0L;
        JSONObject meta = null;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            int count = 0;
            while ((entry = zip.getNextEntry()) != null) {
                // Checked before the directory skip, so directories and ignored files also count
                // toward MAX_ENTRIES.
                if (++count > MAX_ENTRIES)
                    throw new IOException("The driver ZIP has too many entries");
                if (entry.isDirectory()) continue;
                // Backslashes are normalised first so Windows-style names are checked for absolute
                // paths and parent segments too.
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith("/") || hasParentSegment(name))
                    throw new IOException("The driver ZIP contains an unsafe path");
                String base = baseName(name);
                if (base.isEmpty()) continue;
                // Only libraries, meta.json, SHA256SUMS files and licence-style documents are
                // kept; everything else is left unread and skipped by the next getNextEntry.
                boolean library = base.matches("[A-Za-z0-9._+-]+\\.so(?:\\.[0-9]+)*");
                boolean metadata = base.equals("meta.json");
                boolean sums = base.equals("SHA256SUMS.txt") || base.equals("SHA256SUMS");
                boolean legalDoc = base.matches("(?i)(LICENSE|NOTICE|COPYING|README)[A-Za-z0-9._-]*");
                if (!library && !metadata && !sums && !legalDoc) continue;
                if (libraries.contains(base) || (metadata && meta != null) ||
                        (sums && sumsText != null))
                    throw new IOException("The driver ZIP has duplicate files: " + base);
                if (library) {
                    // copy enforces the per-library cap before the running total is compared with
                    // MAX_TOTAL_SIZE.
                    total += copy(zip, new File(root, base), MAX_LIBRARY_SIZE,
                            buffer);
                    if (total > MAX_TOTAL_SIZE)
                        throw new IOException("The driver ZIP is too large");
                    libraries.add(base);
                } else {
                    String text = readLimited(zip, MAX_TEXT_SIZE, buffer);
                    if (metadata) {
                        try {
                            // meta.json is parsed before being stored, so invalid JSON aborts the
                            // whole import.
                            meta = new JSONObject(text);
                        } catch (JSONException e) {
                            throw new IOException("meta.json is invalid", e);
                        }
                        writeText(new File(root, base), text);
                    } else {
                        if (sums) sumsText = text;
                        writeText(new File(root, base), text);
                    }
                }
            }
        }
        // Checks happen only after the whole archive is read, because meta.json may come after the
        // libraries.
        if (libraries.isEmpty())
            throw new IOException("The ZIP has no Vulkan driver .so");
        // A missing or non-numeric minApi counts as 0, which every device satisfies.
        int minimumApi = meta == null ? 0 : meta.optInt("minApi", 0);
        if (minimumApi > deviceApi)
            throw new IOException("This driver needs Android API " + minimumApi +
                    " or newer");
        String library = pickLibrary(libraries, meta);
        if (library == null)
            throw new IOException("The ZIP does not identify one Vulkan driver; provide meta.json with libraryName");
        // Only the chosen library is validated and hashed; other libraries stay in the folder
        // unchecked.
        validateAndroidElf(new File(root, library));
        String sha = sha256(new File(root, library));
        // The expected hash is compared case-insensitively against the lowercase hex digest; an
        // empty value skips the check.
        String expected = meta == null ? "" : meta.optString("sha256").trim();
        if (!expected.isEmpty() && !expected.equalsIgnoreCase(sha))
            throw new IOException("The driver does not match the checksum in meta.json");
        verifyChecksumFile(sumsText, library, sha);
        Metadata installed = new Metadata();
        installed.library = library;
        installed.sha256 = sha;
        installed.source = clean(displayName, "Imported ZIP");
        // Name falls back to the display name without its .zip or .so suffix; version prefers
        // packageVersion, then driverVersion, else empty.
        installed.name = clean(meta == null ? "" :
                meta.optString("name"), removeExtension(installed.source));
        installed.version = clean(meta == null ? "" :
                meta.optString("packageVersion", meta.optString("driverVersion")), "");
        installed.backend = normalizeBackend(meta == null ? "" : meta.optString("backend"), library);
        return installed;
    }

    /**
     * Stores the whole stream as one library, named after the display name when that is a valid
     * .so name, for example libvulkan_x.so. Otherwise it uses libvulkan_custom.so, as for "my
     * driver.so" with its space.
     */
    private static Metadata installLibrary(InputStream input,
                                           String displayName, File root)
            throws IOException {
        String name = baseName(displayName == null ? "" : displayName);
        if (!name.matches("[A-Za-z0-9._+-]+\\.so(?:\\.[0-9]+)*"))
            name = "libvulkan_custom.so";
        copy(input, new File(root, name), MAX_LIBRARY_SIZE,
                new byte[64 * 1024]);
        validateAndroidElf(new File(root, name));
        Metadata installed = new Metadata();
        installed.library = name;
        installed.sha256 = sha256(new File(root, name));
        installed.source = clean(displayName, "Imported driver");
        installed.name = removeExtension(installed.source);
        installed.version = "";
        installed.backend = backendForLibrary(name);
        return installed;
    }

    /**
     * Order of choice: meta.json libraryName if present in the ZIP, then the two known names, then
     * the only libvulkan or vulkan. prefixed file, then the sole library. Example: libfoo.so with
     * libvulkan_x.so gives libvulkan_x.so, but two libvulkan files give null.
     */
    private static String pickLibrary(List<String> libraries, JSONObject meta) {
        if (meta != null) {
            String requested = baseName(meta.optString("libraryName"));
            if (!requested.isEmpty() && libraries.contains(requested))
                return requested;
        }
        for (String preferred : new String[]{"libvulkan_freedreno.so",
                "libvulkan_panfrost.so"})
            if (libraries.contains(preferred)) return preferred;
        String vulkan = null;
        for (String library : libraries) {
            if (library.startsWith("libvulkan") ||
                    library.startsWith("vulkan.")) {
                if (vulkan != null) return null;
                vulkan = library;
            }
        }
        if (vulkan != null) return vulkan;
        return libraries.size() == 1 ? libraries.get(0) : null;
    }

    /**
     * Requires a 64-bit little-endian AArch64 ELF shared object whose dependencies do not include
     * glibc's libc.so.6 or libstdc++. Parsing uses the ELF64 header, program header and dynamic
     * section layouts.
     */
    static void validateAndroidElf(File file) throws IOException {
        long size = file.length();
        if (size < 64 || size > MAX_LIBRARY_SIZE)
            throw new IOException("The driver library has an invalid size");
        try (RandomAccessFile random = new RandomAccessFile(file, "r");
             FileChannel channel = random.getChannel()) {
            // The whole file is mapped; absolute reads past the end throw
            // IndexOutOfBoundsException, which the catch turns into an IOException.
            ByteBuffer bytes = channel.map(FileChannel.MapMode.READ_ONLY, 0, size)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // "\177ELF", ELFCLASS64, little-endian
            if (bytes.getInt(0) != 0x464c457f || bytes.get(4) != 2 ||
                    bytes.get(5) != 1)
                throw new IOException("The driver is not a 64-bit little-endian ELF library");
            // ET_DYN on EM_AARCH64
            if (bytes.getShort(16) != 3 || bytes.getShort(18) != 183)
                throw new IOException("The driver is not an ARM64 (AArch64) shared library");

            // e_phoff, e_phentsize and e_phnum; the 16-bit fields are masked to read as unsigned.
            long programOffset = bytes.getLong(32);
            int programEntrySize = bytes.getShort(54) & 0xffff;
            int programCount = bytes.getShort(56) & 0xffff;
            long programTable = (long) programCount * programEntrySize;
            // Entry size must hold an Elf64_Phdr of 56 bytes, and the table must lie inside the
            // file.
            if (programEntrySize < 56 || programCount > 1024 ||
                    programOffset < 0 || programOffset > size ||
                    programTable > size - programOffset)
                throw new IOException("The driver's ELF program headers are damaged");

            List<long[]> loads = new ArrayList<>();
            long dynamicOffset = -1, dynamicSize = 0;
            for (int i = 0; i < programCount; i++) {
                int ph = Math.toIntExact(programOffset +
                        (long) i * programEntrySize);
                int type = bytes.getInt(ph);
                // PT_LOAD segments keep p_offset, p_vaddr and p_filesz for address translation;
                // for PT_DYNAMIC the last one seen wins.
                if (type == 1) {
                    long offset = bytes.getLong(ph + 8);
                    long virtual = bytes.getLong(ph + 16);
                    long fileSize = bytes.getLong(ph + 32);
                    if (offset < 0 || virtual < 0 || fileSize < 0 ||
                            offset > size || fileSize > size - offset)
                        throw new IOException("The driver's ELF load segments are damaged");
                    loads.add(new long[]{offset, virtual, fileSize});
                } else if (type == 2) {
                    dynamicOffset = bytes.getLong(ph + 8);
                    dynamicSize = bytes.getLong(ph + 32);
                }
            }
            // At least one 16-byte Elf64_Dyn entry must fit inside the file.
            if (dynamicOffset < 0 || dynamicSize < 16 ||
                    dynamicOffset > size || dynamicSize > size - dynamicOffset)
                throw new IOException("The driver has no valid dynamic section");

            // DT_NEEDED entries, DT_STRTAB address and DT_STRSZ
            List<Long> needed = new ArrayList<>();
            long stringAddress = -1, stringSize = -1, cursor = dynamicOffset;
            // Walks 16-byte tag and value pairs until DT_NULL or the end of the section.
            while (cursor + 16 <= dynamicOffset + dynamicSize) {
                long tag = bytes.getLong(Math.toIntExact(cursor));
                long value = bytes.getLong(Math.toIntExact(cursor + 8));
                cursor += 16;
                if (tag == 0) break;
                if (tag == 1) needed.add(value);
                else if (tag == 5) stringAddress = value;
                else if (tag == 10) stringSize = value;
            }
            // Map the string table's virtual address to a file offset via the load segments
            long stringOffset = -1;
            if (stringAddress >= 0 && stringSize >= 0) {
                for (long[] load : loads) {
                    // Example: a segment at file offset 0x1000, vaddr 0x11000, filesz 0x5000
                    // holding a 0x800-byte table at 0x12000 gives file offset 0x2000.
                    if (stringAddress >= load[1] &&
                            stringAddress - load[1] <= load[2] &&
                            stringSize <= load[2] - (stringAddress - load[1])) {
                        stringOffset = load[0] + stringAddress - load[1];
                        break;
                    }
                }
            }
            if (stringOffset < 0 || stringSize < 0 ||
                    stringOffset > size || stringSize > size - stringOffset)
                throw new IOException("The driver's dynamic string table is damaged");
            // Each DT_NEEDED value is an offset into the string table and must fall inside it.
            for (long offset : needed) {
                if (offset < 0 || offset >= stringSize)
                    throw new IOException("The driver's dependencies are damaged");
                String dependency = cString(bytes,
                        Math.toIntExact(stringOffset + offset),
                        Math.toIntExact(stringSize - offset));
                if (dependency.equals("libc.so.6") ||
                        dependency.startsWith("libstdc++.so"))
                    throw new IOException("This is a Linux/glibc driver; install an Android/Bionic ARM64 build");
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("The driver's ELF data is damaged", e);
        }
    }

    /**
     * Decodes UTF-8 bytes up to the first NUL, the buffer limit or maxLength, whichever comes
     * first.
     */
    private static String cString(ByteBuffer data, int offset, int maxLength) {
        int end = offset;
        int stop = Math.min(data.limit(), offset + maxLength);
        while (end < stop && data.get(end) != 0) end++;
        byte[] bytes = new byte[end - offset];
        for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(offset + i);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Accepts lines like "hash  name" or "hash *name" with a 64-digit hex hash. Lines for other
     * files or malformed lines are ignored, and a file without an entry for the library passes.
     */
    private static void verifyChecksumFile(String sums, String library, String actual)
            throws IOException {
        if (sums == null) return;
        for (String line : sums.split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || !parts[0].matches("(?i)[0-9a-f]{64}"))
                continue;
            String name = baseName(parts[parts.length - 1].replaceFirst("^\\*", ""));
            if (name.equals(library) && !parts[0].equalsIgnoreCase(actual))
                throw new IOException("The driver does not match SHA256SUMS.txt");
        }
    }

    /**
     * Aborts between chunks if the thread is interrupted. The limit is checked before each chunk
     * is written, and data is synced to disk before closing. An empty result is an error; the
     * return value is the byte count.
     */
    private static long copy(InputStream source, File target, long limit,
                             byte[] buffer) throws IOException {
        long written = 0;
        try (FileOutputStream out = new FileOutputStream(target)) {
            int count;
            while ((count = source.read(buffer)) >= 0) {
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("Driver import interrupted");
                if (count == 0) continue;
                written += count;
                if (written > limit)
                    throw new IOException(target.getName() + " is too large");
                out.write(buffer, 0, count);
            }
            out.getFD().sync();
        }
        if (written == 0)
            throw new IOException(target.getName() + " is empty");
        return written;
    }

    /**
     * Unlike copy, the limit is checked after appending, so the exception fires once the text
     * exceeds limit bytes.
     */
    private static String readLimited(InputStream source, int limit,
                                      byte[] buffer)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;
        while ((count = source.read(buffer)) >= 0) {
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Driver import interrupted");
            if (count == 0) continue;
            out.write(buffer, 0, count);
            if (out.size() > limit)
                throw new IOException("A driver metadata file is too large");
        }
        return out.toString("UTF-8");
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    private static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0)
                if (count > 0) digest.update(buffer, 0, count);
            StringBuilder result = new StringBuilder(64);
            for (byte b : digest.digest())
                result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Matches only whole segments: a/../b is true, a..b is false.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("/")) if (part.equals("..")) return true;
        return false;
    }

    /**
     * Accepts both separators and null; dir\lib.so gives lib.so.
     */
    private static String baseName(String path) {
        if (path == null) return "";
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash < 0 ? normalized : normalized.substring(slash + 1);
    }

    /**
     * Strips one trailing .zip or .so in any case: turnip.zip gives turnip, while lib.so.1 is
     * unchanged.
     */
    private static String removeExtension(String name) {
        return name.replaceFirst("(?i)\\.(zip|so)$", "");
    }

    /**
     * Removes control characters and trims, uses the fallback when nothing is left, and truncates
     * to 160 characters.
     */
    private static String clean(String value, String fallback) {
        String result = (value == null ? "" : value)
                .replaceAll("[\\p{Cntrl}]", "").trim();
        if (result.isEmpty()) result = fallback == null ? "" : fallback;
        return result.length() > 160 ? result.substring(0, 160) : result;
    }

    private static String readText(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * Syncs to disk before closing, so the staged metadata is on disk before the folder rename.
     */
    private static void writeText(File file, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    private DriverPackage() {}
}

/*
 * Builds the byte packages that the tests import or install: minimal 64-bit ELF shared libraries
 * for a chosen machine type and ZIP archives from name and content pairs. The ELF builder lays out
 * its header, two program headers, a dynamic table and a string table at fixed offsets in one
 * little-endian buffer. It also gives the SHA-256 hex digest of a byte array.
 */
package com.valriria;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the packages a test imports: minimal ELF shared objects and ZIPs. */
final class Packages {
    /**
     * ELF e_machine values for AArch64 and x86-64.
     */
    static final short AARCH64 = 183;
    static final short X86_64 = 62;

    private Packages() {}

    /** A 64-bit ELF shared object with one PT_LOAD, a PT_DYNAMIC and these DT_NEEDED names. */
    static byte[] elf(short machine, String... needed) {
        // String table: a leading zero byte, so that offset 0 is the empty name, then each needed
        // name followed by a zero. Each name's offset is recorded before it is written.
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        names.write(0);
        long[] offsets = new long[needed.length];
        for (int i = 0; i < needed.length; i++) {
            offsets[i] = names.size();
            names.writeBytes(needed[i].getBytes(StandardCharsets.UTF_8));
            names.write(0);
        }
        // The dynamic table follows the 64-byte ELF header and two 56-byte program headers, at
        // offset 176. It holds one DT_NEEDED per name plus DT_STRTAB, DT_STRSZ and a zero DT_NULL
        // terminator, 16 bytes each. With one name "libc.so" that is 64 bytes, the strings begin
        // at 240 and the file is 249 bytes long.
        int dynamic = 64 + 2 * 56;
        int dynamicSize = (needed.length + 3) * 16;
        int strings = dynamic + dynamicSize;
        ByteBuffer b = ByteBuffer.allocate(strings + names.size()).order(ByteOrder.LITTLE_ENDIAN);
        // ELF identification: magic, 64-bit class, little-endian data, version 1; then type
        // ET_DYN, the machine and version.
        b.putInt(0, 0x464c457f).put(4, (byte) 2).put(5, (byte) 1).put(6, (byte) 1);
        b.putShort(16, (short) 3).putShort(18, machine).putInt(20, 1);
        // Program headers start at 64, each 56 bytes long, and there are two of them.
        b.putLong(32, 64).putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2);
        // PT_LOAD maps the whole file from offset 0 to address 0, so file offsets and virtual
        // addresses are equal, which lets DT_STRTAB hold a file offset.
        b.putInt(64, 1).putLong(72, 0).putLong(80, 0).putLong(96, b.capacity()).putLong(104, b.capacity());
        // PT_DYNAMIC points at the dynamic table.
        b.putInt(120, 2).putLong(128, dynamic).putLong(136, dynamic).putLong(152, dynamicSize);
        int at = dynamic;
        for (long offset : offsets) {
            // DT_NEEDED (tag 1) with the name's offset in the string table.
            b.putLong(at, 1).putLong(at + 8, offset);
            at += 16;
        }
        // DT_STRTAB (5) and DT_STRSZ (10) follow; the last 16 bytes stay zero from allocation and
        // form DT_NULL.
        b.putLong(at, 5).putLong(at + 8, strings).putLong(at + 16, 10).putLong(at + 24, names.size());
        b.position(strings);
        b.put(names.toByteArray());
        return b.array();
    }

    /** A ZIP of name, content pairs; content is a byte[] or a String. */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the ZIP's central directory, so the bytes are read only after
        // the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                zip.write(content instanceof String
                        ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Lowercase hex with two digits per byte, 64 characters for any input.
     */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}

package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DriverPackage's rules: ZIP entries and paths, library choice, meta.json, checksums, ELF checks. */
@RunWith(RobolectricTestRunner.class)
public class DriverPackageTest {
    private File root;

    @Before public void folder() throws Exception {
        root = new File(Files.createTempDirectory("driver").toFile(), "package");
    }

    private DriverPackage.Installed install(String name, byte[] bytes) throws IOException {
        return DriverPackage.install(new ByteArrayInputStream(bytes), name, root, 35);
    }

    private void refuse(String message, String name, byte[] bytes) {
        try {
            install(name, bytes);
            fail("installed " + name);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
        assertFalse(new File(root.getParentFile(), ".driver-install").exists());
    }

    private static byte[] lib(String... needed) {
        return Packages.elf(Packages.AARCH64, needed);
    }

    @Test public void zipEntriesAndPaths() throws Exception {
        refuse("unsafe path", "a.zip", Packages.zip("lib/../libvulkan_a.so", lib()));
        refuse("unsafe path", "a.zip", Packages.zip("/libvulkan_a.so", lib()));
        refuse("duplicate files", "a.zip", Packages.zip("a/libvulkan_a.so", lib(), "b/libvulkan_a.so", lib()));
        refuse("no Vulkan driver .so", "a.zip", Packages.zip("readme.txt", "text", "tool.exe", "x"));
        Object[] many = new Object[2 * 129];
        for (int i = 0; i < 129; i++) {
            many[2 * i] = "README" + i;
            many[2 * i + 1] = "x";
        }
        refuse("too many entries", "a.zip", Packages.zip(many));
        DriverPackage.Installed kept = install("Pack.zip", Packages.zip(
                "dir/", "", "notes.txt", "skipped", "LICENSE", "MIT", "x/libvulkan_a.so", lib()));
        assertTrue(new File(root, "LICENSE").isFile());
        assertFalse(new File(root, "notes.txt").exists());
        assertEquals("Pack", kept.name);
        assertEquals(kept.library, DriverPackage.read(root).library);
    }

    @Test public void libraryChoiceAndMetaJson() throws Exception {
        assertEquals("libvulkan_freedreno.so", install("a.zip", Packages.zip(
                "libvulkan_other.so", lib("o"), "libvulkan_freedreno.so", lib("f"))).library);
        assertEquals("libother.so", install("a.zip", Packages.zip("libvulkan_a.so", lib("a"),
                "libother.so", lib("o"), "meta.json", "{\"libraryName\":\"libother.so\"}")).library);
        assertEquals("libonly.so", install("a.zip", Packages.zip("libonly.so", lib())).library);
        refuse("does not identify one Vulkan driver", "a.zip",
                Packages.zip("libvulkan_a.so", lib("a"), "libvulkan_b.so", lib("b")));
        DriverPackage.Installed named = install("a.zip", Packages.zip("libvulkan_panfrost.so", lib(),
                "meta.json", "{\"name\":\"Pan\\u0007VK\",\"packageVersion\":\"2\",\"driverVersion\":\"1\"}"));
        assertEquals("PanVK", named.name);
        assertEquals("2", named.version);
        assertEquals("panvk-kbase", named.backend);
        assertEquals("turnip", install("a.zip", Packages.zip("libvulkan_panfrost.so", lib(),
                "meta.json", "{\"backend\":\"freedreno\"}")).backend);
        refuse("needs Android API 99", "a.zip", Packages.zip("libvulkan_a.so", lib(),
                "meta.json", "{\"minApi\":99}"));
        refuse("meta.json is invalid", "a.zip", Packages.zip("libvulkan_a.so", lib(), "meta.json", "{"));
        refuse("checksum in meta.json", "a.zip", Packages.zip("libvulkan_a.so", lib(),
                "meta.json", "{\"sha256\":\"" + "0".repeat(64) + "\"}"));
    }

    @Test public void checksumFile() throws Exception {
        byte[] library = lib();
        String sha = Packages.sha256(library).toUpperCase();
        install("a.zip", Packages.zip("libvulkan_a.so", library,
                "SHA256SUMS", "not a line\n" + sha + " *dir/libvulkan_a.so\n" + "0".repeat(64) + "  other.so"));
        refuse("does not match SHA256SUMS", "a.zip", Packages.zip("libvulkan_a.so", library,
                "SHA256SUMS.txt", "0".repeat(64) + "  libvulkan_a.so"));
    }

    @Test public void elfChecks() throws Exception {
        assertEquals("libvulkan_custom.so", install("my driver", lib("libc.so")).library);
        assertNull(DriverPackage.read(new File(root.getParentFile(), "missing")));
        refuse("not a 64-bit little-endian ELF", "x.so", new byte[100]);
        refuse("not an ARM64", "x.so", Packages.elf(Packages.X86_64));
        refuse("Linux/glibc", "x.so", lib("libstdc++.so.6"));
        refuse("invalid size", "x.so", new byte[10]);
        byte[] broken = lib("libc.so");
        ByteBuffer.wrap(broken).order(ByteOrder.LITTLE_ENDIAN).putLong(96, 1 << 20);
        refuse("load segments are damaged", "x.so", broken);
        byte[] noDynamic = lib();
        ByteBuffer.wrap(noDynamic).order(ByteOrder.LITTLE_ENDIAN).putInt(120, 0);
        refuse("no valid dynamic section", "x.so", noDynamic);
        byte[] badNeeded = lib("libc.so");
        ByteBuffer.wrap(badNeeded).order(ByteOrder.LITTLE_ENDIAN).putLong(184, 4096);
        refuse("dependencies are damaged", "x.so", badNeeded);
        assertTrue(DriverPackage.read(root) != null);
    }
}

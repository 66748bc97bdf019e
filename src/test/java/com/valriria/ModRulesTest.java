/*
 * Checks ModManifest.parseValidated and ModConfig against files written into a fresh temp folder
 * named test.mod for each test. parse writes the manifest and validates it. refuse expects an
 * exception whose message contains the given text. head builds a minimal manifest whose id matches
 * the folder and appends content lines; tests add [mod] keys by replacing "[content]". options
 * turns a small test ini into section.key entries for ModConfig.parseOptions.
 */
package com.valriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the mods jobs: ModManifest's syntax, ids, paths, content, DDS and ELF; ModConfig. */
@RunWith(RobolectricTestRunner.class)
public class ModRulesTest {
    private File mod;

    @Before public void folder() throws Exception {
        // Named test.mod because ModManifest.read requires the mod id to match its folder name, as
        // the last check of manifestSyntaxAndIds shows.
        mod = new File(Files.createTempDirectory("mods").toFile(), "test.mod");
        mod.mkdirs();
    }

    private ModManifest parse(String ini) throws Exception {
        Phone.write(new File(mod, ModManifest.FILE_NAME), ini);
        return ModManifest.parseValidated(mod, true);
    }

    private void refuse(String message, String ini) {
        try {
            parse(ini);
            fail("accepted " + ini);
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    private static String head(String content) {
        return "[mod]\nid = test.mod\nname = Test\n[content]\n" + content;
    }

    @Test public void manifestSyntaxAndIds() throws Exception {
        // Accepted despite a leading BOM, # and ; comments, and upper-case section and key names.
        // The priority parses as 7.
        ModManifest ok = parse("\uFEFF# comment\n[MOD]\nID = test.mod\nname = Test\npriority = 7\n; x\n"
                + "[content]\nfiles = .\n");
        assertEquals(7, ok.priority);
        assertEquals("Loose files", ok.contentLabel());
        refuse("Invalid metadata line 5", head("files\n"));
        // Keys are compared without case, so id and Id collide as mod.id.
        refuse("Duplicate metadata key mod.id", "[mod]\nid = a\nId = b\n");
        refuse("Invalid mod ID", "[mod]\nid = Test\nname = T\n[content]\nfiles = .\n");
        refuse("Schema, API and priority must be integers", head("files = .\n").replace("[content]", "priority = high\n[content]"));
        refuse("Unsupported mod schema 2", head("files = .\n").replace("[content]", "schema = 2\n[content]"));
        refuse("Requires mod API 3", head("files = .\n").replace("[content]", "api = 3\n[content]"));
        // depends needs api 2. Once api 2 is given, a dependency on the mod's own id is refused.
        refuse("require package API 2", head("files = .\n").replace("[content]", "depends = other\n[content]"));
        refuse("Invalid, duplicate, self", head("files = .\n").replace("[content]", "api = 2\ndepends = test.mod\n[content]"));
        refuse("Built for a different engine", head("files = .\n").replace("[content]", "engine_sha256 = abc\n[content]"));
        assertFalse(ModManifest.isSafeId("import-x"));
        assertFalse(ModManifest.isSafeId("a.tmp"));
        assertTrue(ModManifest.isSafeId("a.b-c_1"));
        Phone.write(new File(mod, ModManifest.FILE_NAME), head("files = .\n").replace("test.mod", "other"));
        // read reports the folder mismatch in its error field rather than throwing.
        assertEquals("Mod ID does not match its folder name", ModManifest.read(mod).error);
    }

    @Test public void pathsAndContentKinds() throws Exception {
        refuse("Mod has no files", head(""));
        refuse("Unsafe files path", head("files = ../x\n"));
        refuse("Unsafe plugin path", head("plugin = /abs.so\n"));
        refuse("Loose-file directory is missing: data", head("files = data\n"));
        refuse("Native plugin must be under lib/arm64-v8a", head("plugin = libx.so\n"));
        refuse("Texture mapping must be an .ini", head("textures = t.txt\n"));
        refuse("Lua entrypoint must end in .lua", head("script = s.txt\n").replace("[content]", "api = 2\n[content]"));
        refuse("Cover must be PNG", head("files = .\n").replace("[content]", "cover = c.gif\n[content]"));
        // Surrounding spaces are trimmed. An empty segment or a drive-style colon yields null.
        assertEquals("a/b", ModManifest.safeRelativePath(" a/b ", false));
        assertEquals(null, ModManifest.safeRelativePath("a//b", false));
        assertEquals(null, ModManifest.safeRelativePath("c:x", false));
        // A file starting with 0x1b 'L' is refused as bytecode, while the same path holding plain
        // text is accepted.
        Phone.write(new File(mod, "s.lua"), new byte[]{0x1b, 'L'});
        refuse("Lua bytecode is not accepted", head("script = s.lua\n").replace("[content]", "api = 2\n[content]"));
        Phone.write(new File(mod, "s.lua"), "print(1)");
        assertEquals("Lua script", parse(head("script = s.lua\n").replace("[content]", "api = 2\n[content]")).contentLabel());
    }

    /**
     * Writes a 128-byte header followed by dataBytes zero bytes. The header holds the magic, 124
     * at 4, height at 12, width at 16, mip count at 28, 32 at 76, 4 at 80 and the four fourCC
     * characters at 84 to 87.
     */
    static byte[] dds(int width, int height, int mips, String fourCC, int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(128 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'D', 'D', 'S', ' '}).putInt(4, 124).putInt(12, height).putInt(16, width)
                .putInt(28, mips).putInt(76, 32).putInt(80, 4);
        b.put(84, (byte) fourCC.charAt(0)).put(85, (byte) fourCC.charAt(1))
                .put(86, (byte) fourCC.charAt(2)).put(87, (byte) fourCC.charAt(3));
        return b.array();
    }

    @Test public void texturesAndDdsChecks() throws Exception {
        String key = "ab".repeat(32);
        // 8x8 DXT1 with 4 mips uses 8-byte 4x4 blocks: 4 blocks for 8x8 (32 bytes), then one block
        // each for 4x4, 2x2 and 1x1, 56 bytes in all. The next write of 40 bytes is short and is
        // refused as truncated.
        Phone.write(new File(mod, "t/a.dds"), dds(8, 8, 4, "DXT1", 32 + 8 + 8 + 8));
        // A second section with a bare line is tolerated alongside the [hashes] entries.
        Phone.write(new File(mod, "textures.ini"), "[hashes]\n" + key + " = t/a.dds\n[other]\nx\n");
        assertEquals("Textures", parse(head("textures = textures.ini\n")).contentLabel());
        Phone.write(new File(mod, "t/a.dds"), dds(8, 8, 4, "DXT1", 40));
        refuse("Truncated DDS mip chain", head("textures = textures.ini\n"));
        Phone.write(new File(mod, "t/a.dds"), dds(8, 8, 1, "ATI2", 64));
        refuse("Unsupported DDS format", head("textures = textures.ini\n"));
        Phone.write(new File(mod, "textures.ini"), "abc = t/a.dds\n");
        // A 64-character key is accepted where "abc" is refused.
        refuse("Texture keys must be ValriRia SHA-256 hashes", head("textures = textures.ini\n"));
        Phone.write(new File(mod, "textures.ini"), key + " = t/missing.dds\n");
        refuse("Texture replacement is missing or unsafe", head("textures = textures.ini\n"));
        Phone.write(new File(mod, "textures.ini"), "# none\n");
        refuse("Texture mapping contains no replacements", head("textures = textures.ini\n"));
    }

    @Test public void elfChecks() throws Exception {
        Phone.write(new File(mod, "lib/arm64-v8a/libp.so"), Packages.elf(Packages.AARCH64));
        assertEquals("ARM64 plugin", parse(head("plugin = lib/arm64-v8a/libp.so\n")).contentLabel());
        Phone.write(new File(mod, "lib/arm64-v8a/libp.so"), Packages.elf(Packages.X86_64));
        refuse("Windows/x86 native binaries are not loadable", head("plugin = lib/arm64-v8a/libp.so\n"));
        // A 10-byte file is refused as truncated. 64 zero bytes get past the length check and fail
        // on the header instead.
        Phone.write(new File(mod, "lib/arm64-v8a/libp.so"), "MZ not elf");
        refuse("Native plugin is truncated", head("plugin = lib/arm64-v8a/libp.so\n"));
        Phone.write(new File(mod, "lib/arm64-v8a/libp.so"), new byte[64]);
        refuse("not a 64-bit little-endian ELF", head("plugin = lib/arm64-v8a/libp.so\n"));
    }

    private static List<ModConfig.Option> options(String ini) throws IOException {
        Map<String, String> entries = new HashMap<>();
        String section = "";
        // Splits on " = ", so every non-header line must contain it. A header sets the prefix,
        // making "[setting.a]" plus "type" the key setting.a.type.
        for (String line : ini.split("\n")) {
            if (line.startsWith("[")) section = line.substring(1, line.length() - 1);
            else entries.put(section + "." + line.split(" = ")[0], line.split(" = ", 2)[1]);
        }
        return ModConfig.parseOptions(entries);
    }

    private static void refuseOption(String message, String ini) {
        try {
            options(ini);
            fail("accepted " + ini);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test public void optionTypesAndLimits() throws Exception {
        List<ModConfig.Option> parsed = options(ModsTest.OPTIONS);
        assertEquals("fast", parsed.get(0).id);
        assertEquals("0", parsed.get(0).defaultValue);
        ModConfig.Option volume = parsed.get(3);
        // Normalizing trims the value and drops a zero fraction. A stored 99 is out of range, so
        // value gives 5 instead.
        assertEquals("7", volume.normalize(" 7.0 "));
        assertEquals(10, volume.sliderSteps());
        assertEquals("5", volume.value(Map.of("volume", "99")));
        assertEquals("1", parsed.get(0).normalize("Yes"));
        refuseOption("Unknown field 'colour'", "[setting.a]\ntype = toggle\nlabel = A\ndefault = 1\ncolour = red");
        refuseOption("Unsupported type", "[setting.a]\ntype = knob\nlabel = A\ndefault = 1");
        // A step of 0.3 does not evenly divide 0 to 1, so the bounds are refused. With step 0.25
        // the bounds pass, but a default of 0.3 lies off the step.
        refuseOption("Invalid slider bounds", "[setting.a]\ntype = slider\nlabel = A\nmin = 0\nmax = 1\nstep = 0.3\ndefault = 0");
        // x and X count as duplicates, so choice values are compared without case.
        refuseOption("Invalid or duplicate choice", "[setting.a]\ntype = choice\nlabel = A\noptions = x|X\ndefault = x");
        refuseOption("A has an unknown choice", "[setting.a]\ntype = choice\nlabel = A\noptions = x|y\ndefault = z");
        refuseOption("A does not match its step", "[setting.a]\ntype = slider\nlabel = A\nmin = 0\nmax = 1\nstep = 0.25\ndefault = 0.3");
        refuseOption("Missing 'default'", "[setting.a]\ntype = text\nlabel = A");
        refuseOption("Invalid text length", "[setting.a]\ntype = text\nlabel = A\ndefault = x\nmax_length = 2000");
        StringBuilder many = new StringBuilder();
        // 65 toggles that have no label or default still fail on the count, so the limit is
        // checked before each option's fields.
        for (int i = 0; i < 65; i++) many.append("[setting.o").append(i).append("]\ntype = toggle\n");
        refuseOption("too many options", many.toString().trim());
    }

    @Test public void valuesSaveAndLoadRoundTrip() throws Exception {
        List<ModConfig.Option> parsed = options(ModsTest.OPTIONS);
        // The existing file has a BOM, an extra key and a comment. Saving keeps kept, writes the
        // given values and fills the other options with their defaults, such as mode easy and fast
        // 0.
        Phone.write(new File(mod, ModConfig.FILE_NAME), "\uFEFFkept=yes\n# note\n");
        ModConfig.saveValues(mod, parsed, Map.of("volume", "3", "nick", "x"));
        Map<String, String> loaded = ModConfig.loadValues(mod);
        assertEquals("yes", loaded.get("kept"));
        assertEquals("3", loaded.get("volume"));
        assertEquals("easy", loaded.get("mode"));
        assertEquals("0", loaded.get("fast"));
        try {
            // A save that fails validation leaves the file exactly as loaded and leaves no .tmp
            // file behind.
            ModConfig.saveValues(mod, parsed, Map.of("volume", "11"));
            fail();
        } catch (IOException expected) {
            assertEquals("Volume is outside its allowed range", expected.getMessage());
        }
        assertEquals(loaded, ModConfig.loadValues(mod));
        assertFalse(new File(mod, ModConfig.FILE_NAME + ".tmp").exists());
        // Keys that differ only in case are refused as duplicates when loading.
        Phone.write(new File(mod, ModConfig.FILE_NAME), "a=1\nA=2\n");
        try {
            ModConfig.loadValues(mod);
            fail();
        } catch (IOException expected) {
            assertEquals("Duplicate mod setting a", expected.getMessage());
        }
    }
}

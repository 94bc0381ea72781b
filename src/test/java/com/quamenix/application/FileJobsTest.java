/*
 * Runs the Esptool file jobs (elf2image, image_info, make_image and merge_bin) on small inputs
 * written into a temporary folder, then checks the output bytes and the text image_info prints.
 * elf builds a minimal ELF from (name, address, data) triples, and xtensa and riscv are two fixed
 * layouts of it. The logger in extra appends every printed line to log, and imageInfo clears log
 * before each call, so its result holds only that call's report. Several tests first write a
 * longer file at the output path, which lets them show that saving truncates it.
 */
package com.quamenix.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quamenix.application.help.FileFlashPrepare;
import com.quamenix.application.logger.EspUploaderLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file jobs (elf2image, image_info, make_image, merge_bin) on files built here. */
public class FileJobsTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so files made in
     * one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StringBuilder log = new StringBuilder();
    /**
     * Collects each logged line in log. print formats only when arguments are given, so a message
     * with a percent sign and no arguments is kept as written. The end and last flags are ignored,
     * and progress reports are dropped.
     */
    private final EspUploaderLogger extra = new EspUploaderLogger() {
        public void print(String message, Object... args) {
            log.append(args.length == 0 ? message : String.format(message, args)).append('\n');
        }

        public void print(boolean end, String message, Object... args) {
            print(message, args);
        }

        public void print_overwrite(String message, boolean last) {
            print(message);
        }

        public void writeProgress(String msg, int p) {
        }
    };

    /**
     * Returns len bytes, each set to the low byte of value; for example, fill(4, 0x55) gives four
     * 0x55 bytes.
     */
    private static byte[] fill(int len, int value) {
        byte[] b = new byte[len];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /** A 32-bit little-endian ELF: one PT_LOAD and one PROGBITS section per (name, addr, data), then .shstrtab. */
    private File elf(int machine, int entry, Object... secs) throws Exception {
        // The layout is a 52-byte header, then n program headers of 32 bytes, then the section
        // data back to back, then the name table, then the 4-aligned section headers; for
        // xtensa(), n is 4, so data starts at 52 + 4 * 32 = 180.
        int n = secs.length / 3, pos = 52 + n * 32;
        int[] offs = new int[n];
        // The table starts with an empty name at offset 0, which the null section header points
        // to; each section's offset is recorded before its name is appended.
        StringBuilder names = new StringBuilder("\0");
        int[] nameOffs = new int[n + 1];
        for (int i = 0; i < n; i++) {
            offs[i] = pos;
            pos += ((byte[]) secs[i * 3 + 2]).length;
            nameOffs[i] = names.length();
            names.append(secs[i * 3]).append('\0');
        }
        nameOffs[n] = names.length();
        names.append(".shstrtab\0");
        // For xtensa(), the data ends at 260 and the names take 42 bytes, so shoff = (260 + 42 +
        // 3) & ~3 = 304 and the file is 304 + 6 * 40 = 544 bytes.
        int strOffs = pos, shoff = (pos + names.length() + 3) & ~3;
        // There are n + 2 section headers: the null entry, one per section, and .shstrtab; bytes
        // never written stay zero because allocate returns a zeroed buffer.
        ByteBuffer b = ByteBuffer.allocate(shoff + (n + 2) * 40).order(ByteOrder.LITTLE_ENDIAN);
        // These bytes set 32-bit class, little-endian data and version 1; moving to position 16
        // leaves the rest of e_ident zero.
        b.put(new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1}).position(16);
        // These fields are e_type 2, the machine, version 1, the entry, program headers at 52,
        // section headers at shoff, no flags, then the entry sizes and counts, with .shstrtab as
        // section n + 1.
        b.putShort((short) 2).putShort((short) machine).putInt(1).putInt(entry).putInt(52).putInt(shoff).putInt(0)
                .putShort((short) 52).putShort((short) 32).putShort((short) n).putShort((short) 40)
                .putShort((short) (n + 2)).putShort((short) (n + 1));
        for (int i = 0; i < n; i++) {
            int addr = (Integer) secs[i * 3 + 1], len = ((byte[]) secs[i * 3 + 2]).length;
            // Each section gets one PT_LOAD whose file size and memory size both equal the
            // section's data length, so each segment maps exactly one section's bytes.
            b.putInt(1).putInt(offs[i]).putInt(addr).putInt(addr).putInt(len).putInt(len).putInt(7).putInt(4);
        }
        for (int i = 0; i < n; i++)
            b.put((byte[]) secs[i * 3 + 2]);
        b.put(names.toString().getBytes("US-ASCII"));
        // This skips the 40-byte null section header, which stays zero.
        b.position(shoff + 40);
        for (int i = 0; i < n; i++) {
            int addr = (Integer) secs[i * 3 + 1], len = ((byte[]) secs[i * 3 + 2]).length;
            // Each PROGBITS header has flags 6 and points at the same file offset and address as
            // its segment.
            b.putInt(nameOffs[i]).putInt(1).putInt(6).putInt(addr).putInt(offs[i]).putInt(len).putInt(0).putInt(0).putInt(4).putInt(0);
        }
        // This is the .shstrtab header: type 3, no address, offset strOffs, the full names length,
        // and alignment 1.
        b.putInt(nameOffs[n]).putInt(3).putInt(0).putInt(0).putInt(strOffs).putInt(names.length()).putInt(0).putInt(0).putInt(1).putInt(0);
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    private File xtensa() throws Exception {
        // .text ends at 0x40100010, exactly where .text2 begins, so the two sections are
        // contiguous.
        return elf(94, 0x40100000, ".text", 0x40100000, fill(16, 1), ".text2", 0x40100010, fill(8, 2),
                ".data", 0x3ffe8000, fill(32, 3), ".irom0.text", 0x40201010, fill(24, 4));
    }

    private File riscv() throws Exception {
        return elf(243, 0x40380000, ".iram0.text", 0x40380000, fill(20, 5), ".dram0.data", 0x3fc88000, fill(12, 6),
                ".flash.text", 0x42000020, fill(40, 7), ".flash.rodata", 0x3c000020, fill(36, 8));
    }

    private String imageInfo(String chip, String file) throws Exception {
        log.setLength(0);
        Esptool.image_info(chip, file, extra);
        return log.toString();
    }

    @Test
    public void elfSectionsAndSegments() throws Exception {
        // Sections are expected in file order without the null and .shstrtab entries, so index 2
        // is .flash.text.
        ELFFile e = new ELFFile(riscv().getPath());
        assertEquals(0x40380000, e.entrypoint);
        assertEquals(4, e.sections.length);
        assertEquals(".flash.text", e.sections[2].name);
        assertEquals(0x42000020, e.sections[2].addr);
        assertArrayEquals(fill(40, 7), e.sections[2].data);
        assertEquals(4, e.segments.length);
        assertArrayEquals(fill(36, 8), e.segments[3].data);
        // A missing path is expected to surface as a RuntimeException whose cause is
        // FileNotFoundException.
        assertTrue(assertThrows(RuntimeException.class, () -> new ELFFile(tmp.getRoot() + "/missing.elf")).getCause() instanceof FileNotFoundException);
    }

    @Test
    public void elf2imageEsp8266Versions() throws Exception {
        String elf = xtensa().getPath();
        for (String version : new String[]{"1", "2", "3"}) {
            // For version 1, out is a name prefix and the image goes to out + 0x00000.bin; for
            // versions 2 and 3, out is the image file itself.
            String out = new File(tmp.getRoot(), "v" + version + "-").getPath();
            String image = version.equals("1") ? out + "0x00000.bin" : out;
            for (String older : new String[]{image, out + "0x01010.bin"}) // older, longer files: saving must cut them
                Files.write(new File(older).toPath(), fill(0x1000, 0x55));
            log.setLength(0);
            Esptool.elf2image(elf, out, "esp8266", "dio", 0, null, false, false, false, version, "1MB", "40m", 0, extra);
            // Exactly one merge is expected, because .text and .text2 are contiguous.
            assertTrue(log.toString(), log.toString().contains("Merged 1 ELF section\nSuccessfully created esp8266 image."));
            // The image is shorter than the 0x1000 bytes written before, so the older file was
            // truncated rather than overwritten in place.
            assertTrue(new File(image).length() < 0x1000);
            // The parent of out + /no is not a directory, so saving there has to fail.
            assertThrows(RuntimeException.class, () -> Esptool.elf2image(elf, out + "/no", "esp8266", "dio", 0, null, false, false, false, version, "1MB", "40m", 0, extra));
            String info = imageInfo("esp8266", image);
            assertTrue(info, info.contains("Entry point: 40100000\n"));
            assertTrue(info, info.matches("(?s).*Checksum: [0-9a-f]{2} \\(valid\\).*"));
            if (version.equals("1"))
                assertArrayEquals(fill(24, 4), Files.readAllBytes(new File(out + "0x01010.bin").toPath()));
            if (version.equals("3")) { // the V3 digest follows the checksum; the ESP8266 reader ignores it
                byte[] b = Files.readAllBytes(new File(out).toPath());
                assertArrayEquals(Utils.sha256Digest(Arrays.copyOf(b, b.length - 32)), Arrays.copyOfRange(b, b.length - 32, b.length));
            }
        }
    }

    @Test
    public void elf2imageEsp32AndC3WithDigest() throws Exception {
        File x = xtensa();
        String out = new File(tmp.getRoot(), "esp32.bin").getPath();
        Files.write(new File(out).toPath(), fill(0x30000, 0x55)); // an older, longer file: saving must cut it
        // With the final argument 0x20, the test expects the SHA-256 of the whole ELF file at
        // image bytes 0x20 to 0x40.
        Esptool.elf2image(x.getPath(), out, "esp32", "dio", 0, null, false, false, false, "1", "4MB", "40m", 0x20, extra);
        byte[] b = Files.readAllBytes(new File(out).toPath());
        assertEquals(0x21050, b.length);
        assertArrayEquals(Utils.sha256Digest(Files.readAllBytes(x.toPath())), Arrays.copyOfRange(b, 0x20, 0x40));
        String c3 = new File(tmp.getRoot(), "c3.bin").getPath();
        Esptool.elf2image(riscv().getPath(), c3, "esp32c3", "dio", 0, null, false, false, false, "1", "4MB", "40m", 0, extra);
        for (String[] job : new String[][]{{"esp32", out}, {"esp32c3", c3}}) {
            String info = imageInfo(job[0], job[1]);
            // Both the ESP32 image and the ESP32-C3 image must report a valid checksum followed by
            // a valid validation hash.
            assertTrue(info, info.matches("(?s).*Checksum: [0-9a-f]{2} \\(valid\\)\nValidation Hash: [0-9a-f]{64} \\(valid\\).*"));
        }
        assertEquals(0, b[12]); // chip id in the extended header
        assertEquals(5, Files.readAllBytes(new File(c3).toPath())[12]);
        // secure pad 2: the data ends 44 bytes before a 64 KiB boundary, so the padding wraps to the next one
        Esptool.elf2image(elf(94, 0x40080000, ".dram0.data", 0x3ffb0000, new byte[65460]).getPath(), out, "esp32", "dio", 0, null, false, false, true, "1", "4MB", "40m", 0, extra);
        assertEquals(0x20000, new File(out).length());
    }

    @Test
    public void makeImageEsp8266() throws Exception {
        File a = tmp.newFile(), d = tmp.newFile();
        Files.write(a.toPath(), fill(10, 0x11));
        Files.write(d.toPath(), fill(8, 0x22));
        String out = new File(tmp.getRoot(), "made-").getPath();
        // The second input path does not exist, so make_image must throw FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> Esptool.make_image(out, new String[]{a.getPath(), d.getPath() + "-missing"}, new int[]{0x40100000, 0x3ffe8000}, 0));
        // An entry of 0 makes image_info print "Entry point not set".
        Esptool.make_image(out, new String[]{a.getPath(), d.getPath()}, new int[]{0x40100000, 0x3ffe8000}, 0);
        String info = imageInfo("esp8266", out + "0x00000.bin");
        // The 10 input bytes are reported as len 0x0000c, so the segment is padded to a multiple
        // of 4; it starts at file offset 8, right after the image header.
        assertTrue(info, info.contains("Entry point: Entry point not set\n2 segments\nSegment 1: len 0x0000c load 0x40100000 file_offs 0x00000008"));
        // Each segment is an even-length run of one byte value, so XOR cancels to zero and the
        // checksum stays at its start value, 0xef.
        assertTrue(info, info.contains("Checksum: ef (valid)"));
    }

    @Test
    public void mergeBinRewritesBootloaderHeader() throws Exception {
        File boot = tmp.newFile(), app = tmp.newFile();
        // The header starts with 0xE9 and is zero elsewhere; merge_bin rewrites it where it lands
        // at 0x1000.
        byte[] header = fill(16, 0);
        header[0] = (byte) 0xE9;
        Files.write(boot.toPath(), header);
        Files.write(app.toPath(), fill(8, 0x33));
        List<FileFlashPrepare> files = new ArrayList<>();
        // The files are added out of address order; the checks below expect the output laid out by
        // address.
        files.add(new FileFlashPrepare(0x10000, app));
        files.add(new FileFlashPrepare(0x1000, boot));
        File out = new File(tmp.getRoot(), "merged.bin");
        Files.write(out.toPath(), fill(0x20000, 0x55)); // an older, longer file: merging must cut it
        assertThrows(FileNotFoundException.class, () -> Esptool.merge_bin("esp32", out.getPath() + "/no", "raw", 0, null, files, "keep", "keep", "keep", extra));
        // With 4MB, dio and 80m, bytes 2 and 3 of the bootloader header are expected to change
        // from 0 to 2 and 0x2f.
        Esptool.merge_bin("esp32", out.getPath(), "raw", 0, null, files, "4MB", "dio", "80m", extra);
        byte[] b = Files.readAllBytes(out.toPath());
        // 0x10008 is the app's offset 0x10000 plus its 8 bytes, far below the 0x20000 bytes
        // written earlier, so the file was truncated.
        assertEquals(0x10008, b.length);
        // The gaps before 0x1000, and from the end of the 16-byte header at 0x1010 up to 0x10000,
        // are filled with 0xff.
        assertArrayEquals(fill(0x1000, 0xff), Arrays.copyOf(b, 0x1000));
        assertArrayEquals(new byte[]{(byte) 0xE9, 0, 2, 0x2f}, Arrays.copyOfRange(b, 0x1000, 0x1004));
        assertArrayEquals(fill(0x10000 - 0x1010, 0xff), Arrays.copyOfRange(b, 0x1010, 0x10000));
        assertArrayEquals(fill(8, 0x33), Arrays.copyOfRange(b, 0x10000, 0x10008));
        try {
            // An unknown chip name must fail with a message listing the valid choices, starting
            // with esp8266.
            Esptool.merge_bin("esp99", out.getPath(), "raw", 0, null, files, "keep", "keep", "keep", extra);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid chip choice: esp99 (choose from [esp8266, esp32,"));
        }
    }
}

/*
 * Runs Esptool's jobs and the ESPLoader ROM classes against EspChip boards, talking through
 * EspSerialPortImpl on an attached USB device. The logger collects every printed line in a
 * StringBuilder, and the tests assert on that text as well as on the chip's flash, its memory, and
 * the files written. Each port opened is recorded and closed after the test, because the next
 * board reuses the same device name. Most tests connect through get_default_connected_device, and
 * some then switch to the flasher stub with run_stub.
 */
package com.quamenix.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdedex.plugin.EspSerialPortImpl;
import com.quamenix.application.exception.NotImplementedInROMError;
import com.quamenix.application.help.FileFlashPrepare;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.ESP32ROM;
import com.quamenix.application.rom.ESP8266ROM;
import com.quamenix.application.transport.EspSerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.Boards;
import standin.EspChip;
import standin.ShadowBoardConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardConnection.class)
public class EsptoolDeviceTest {
    private final StringBuilder log = new StringBuilder();
    private final EspUploaderLogger logger = new EspUploaderLogger() {
        public void print(String message, Object... args) {
            // Formats only when arguments are given, so a message containing % but no arguments is
            // logged as it stands.
            log.append(args.length == 0 ? message : String.format(message, args)).append('\n');
        }

        public void print(boolean end, String message, Object... args) {
            print(message, args);
        }

        public void print_overwrite(String message, boolean last) {
            // Of a series of overwritten progress lines, only the last is logged.
            if (last)
                print(message);
        }

        // Progress percentages are ignored; the tests check only logged text.
        public void writeProgress(String msg, int p) {
        }
    };

    private final List<EspSerialPort> ports = new ArrayList<>();

    private EspSerialPort port(EspChip chip) {
        Context context = RuntimeEnvironment.getApplication();
        // Attaches the chip as a USB device, then opens a 115200 baud port on it and records it
        // for closePorts.
        ports.add(new EspSerialPortImpl(context, Boards.attach(context, chip).getDeviceName(), 115200));
        return ports.get(ports.size() - 1);
    }

    /** Ports left open would keep reading from the next test's board (same device name). */
    @After
    public void closePorts() {
        ports.forEach(EspSerialPort::close); // closing a closed port does nothing
    }

    private ESPLoader connect(EspChip chip) {
        // Connects with chip type "auto", so the loader class comes from the chip's answers: ESP32
        // in romQueries and ESP32-C3 in chipIdAndSecurityInfo.
        return Esptool.get_default_connected_device(new EspSerialPort[]{port(chip)}, null, 3, 115200, "auto", false, "default_reset", logger);
    }

    private static byte[] data(int n, int seed) {
        byte[] d = new byte[n];
        for (int i = 0; i < n; i++)
            d[i] = (byte) (i * 7 + seed + i / 251);
        return d;
    }

    private static File file(byte[] content) throws Exception {
        File f = File.createTempFile("esp", ".bin");
        // The temp file is removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), content);
        return f;
    }

    private static byte[] flashAt(EspChip chip, int offset, int n) {
        return Arrays.copyOfRange(chip.flash, offset, offset + n);
    }

    private static EspChip esp32c3(int chipId) {
        Map<Integer, Integer> regs = new HashMap<>();
        regs.put(0x60008844, 0x11223344);
        // Register words the C3 loader reads; read_mac's expected aa:bb:11:22:33:44 is built from
        // 0x0000aabb and 0x11223344.
        regs.put(0x60008848, 0x0000aabb);
        EspChip chip = new EspChip(0x6921506f, 4, 4 << 20, new int[]{0x60002000, 0x18, 0x1c, 0x20, 0x58, 0x24, 0x28}, regs);
        // The chip id set here shows up as 0x00001234 and as 4660, the same number in decimal.
        chip.securityInfo = EspChip.securityInfo(chipId);
        return chip;
    }

    @Test
    public void mainFuncFlashesEsp32WithStub() throws Exception {
        EspChip chip = EspChip.esp32();
        byte[] app = data(70000, 1), table = data(3072, 5), boot = data(4096, 2);
        boot[0] = (byte) 0xe9; // an image header: its size code becomes the detected 4MB (0x20)
        boot[3] = 0x0f;
        // The files are not given in offset order.
        List<FileFlashPrepare> files = Arrays.asList(new FileFlashPrepare(0x10000, file(app)),
                new FileFlashPrepare(0x1000, file(boot)), new FileFlashPrepare(0x8000, file(table)));
        // With false the stub is used, as the "Stub running..." line checked below shows.
        Esptool.main_func(new EspSerialPort[]{port(chip)}, files, false, logger);
        assertArrayEquals(app, flashAt(chip, 0x10000, app.length));
        assertArrayEquals(table, flashAt(chip, 0x8000, table.length));
        // After the upload the header byte reads 0x2f: the low nibble 0x0f is kept, and the high
        // nibble takes the detected 4MB size.
        boot[3] = 0x2f;
        assertArrayEquals(boot, flashAt(chip, 0x1000, boot.length));
        assertTrue(log.toString(), log.toString().contains("Stub running..."));
        assertTrue(log.toString().contains("Hash of data verified."));
    }

    @Test
    public void mainFuncFlashesEsp8266WithoutStub() throws Exception {
        EspChip chip = EspChip.esp8266();
        byte[] image = data(5000, 3);
        // With true no stub is run, so the ESP8266 is flashed through its ROM.
        Esptool.main_func(new EspSerialPort[]{port(chip)}, Arrays.asList(new FileFlashPrepare(0x0, file(image))), true, logger);
        assertArrayEquals(image, flashAt(chip, 0, image.length));
        assertTrue(log.toString(), log.toString().contains("Chip is ESP8266"));
        assertTrue(log.toString().contains("Auto-detected Flash size: 4MB"));
        assertTrue(log.toString().contains("MAC:18:fe:34:12:34:56"));
    }

    @Test
    public void mainFuncFlashesEsp32WithoutStub() throws Exception {
        EspChip chip = EspChip.esp32();
        byte[] app = data(6000, 4);
        List<FileFlashPrepare> files = Arrays.asList(new FileFlashPrepare(0xe000, file(app)));
        Esptool.main_func(new EspSerialPort[]{port(chip)}, files, true, logger);
        assertArrayEquals(app, flashAt(chip, 0xe000, app.length));
        assertTrue(log.toString(), log.toString().contains("Hash of data verified.")); // the ROM's hex MD5
        // main_func closed the files: writing them again fails, and the caller hears of it
        assertThrows(RuntimeException.class, () -> Esptool.main_func(new EspSerialPort[]{port(chip)}, files, true, logger));
    }

    @Test
    public void writeFlashCompressedThroughStub() throws Exception {
        EspChip chip = EspChip.esp32();
        // Random bytes hardly compress, so 0x50000 bytes stay large after compression.
        byte[] random = new byte[0x50000]; // compresses to more than 256 KB
        new Random(1).nextBytes(random);
        // 1 MB of zeros followed by 320 KB of random data, 0x150000 bytes written at 0x10000.
        byte[] image = Utils._appendArray(new byte[0x100000], random); // its first compressed block inflates past 1 MB
        ESPLoader esp = connect(chip).run_stub();
        Esptool.write_flash(esp, Arrays.asList(new FileFlashPrepare(0x10000, file(image))), "keep", "keep", "keep", false, true, false, false, null, false, false, logger);
        assertArrayEquals(image, flashAt(chip, 0x10000, image.length));
    }

    @Test
    public void readAndVerifyFlashThroughStub() throws Exception {
        EspChip chip = EspChip.esp32();
        byte[] content = data(9000, 9);
        // The content is placed straight in flash at 0x3000 before connecting, so read_flash must
        // return it unchanged.
        System.arraycopy(content, 0, chip.flash, 0x3000, content.length);
        ESPLoader esp = connect(chip).run_stub();
        File out = file(new byte[10000]); // longer than what is read: it must be cut
        Esptool.read_flash(esp, 0x3000, content.length, out.getPath(), logger);
        assertArrayEquals(content, Files.readAllBytes(out.toPath()));
        // The final progress line, with all 9000 bytes read.
        assertTrue(log.toString(), log.toString().contains("9000 (100 %)"));
        // A path beneath a regular file cannot be opened, so read_flash throws
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> Esptool.read_flash(esp, 0x3000, 16, out.getPath() + "/no", logger));

        Esptool.verify_flash(esp, Arrays.asList(new FileFlashPrepare(0x3000, file(content))), "keep", "keep", "keep", false, logger);
        assertTrue(log.toString().contains("-- verify OK (digest matched)"));
        // Flipping one bit at 0x3005 makes the flash differ from the file at exactly one byte.
        chip.flash[0x3005] ^= 1;
        RuntimeException e = assertThrows(RuntimeException.class, () -> Esptool.verify_flash(esp,
                Arrays.asList(new FileFlashPrepare(0x3000, file(content))), "keep", "keep", "keep", true, logger));
        assertEquals("Verify failed.", e.getMessage());
        // The report counts the one difference and gives its flash address.
        assertTrue(log.toString().contains("-- verify FAILED: 1 differences, first @ 0x00003005"));
    }

    @Test
    public void eraseRegionAndEraseFlashThroughStub() {
        EspChip chip = EspChip.esp32();
        // Filling with 0x11 makes erased bytes (0xff) tell apart from untouched ones.
        Arrays.fill(chip.flash, 0, 0x4000, (byte) 0x11);
        ESPLoader esp = connect(chip).run_stub();
        // Erases 0x1000 up to 0x2fff; the checks cover the last byte before the range, both ends
        // of it, and the first byte after.
        Esptool.erase_region(esp, 0x1000, 0x2000, logger);
        assertEquals(0x11, chip.flash[0xfff]);
        assertEquals((byte) 0xff, chip.flash[0x1000]);
        assertEquals((byte) 0xff, chip.flash[0x2fff]);
        assertEquals(0x11, chip.flash[0x3000]);
        // erase_flash must then leave every byte at 0xff.
        Esptool.erase_flash(esp, logger);
        byte[] erased = new byte[chip.flash.length];
        Arrays.fill(erased, (byte) 0xff);
        assertArrayEquals(erased, chip.flash);
    }

    @Test
    public void romQueries() {
        EspChip chip = EspChip.esp32();
        // Connected without run_stub, so these queries go to the ROM loader.
        ESPLoader esp = connect(chip);
        assertEquals("ESP32", esp.CHIP_NAME());
        assertEquals(40, esp.get_crystal_freq());
        Esptool.read_mac(esp, logger);
        Esptool.flash_id(esp, logger);
        Esptool.chip_id(esp, logger); // the ESP32 has none: the MAC instead
        String text = log.toString();
        assertTrue(text, text.contains("MAC:24:0a:c4:12:34:56"));
        assertTrue(text.contains("Manufacturer: ef\nDevice: 4016\nDetected flash size: 4MB"));
        assertTrue(text.contains("Warning: ESP32 has no Chip ID. Reading MAC instead.\nMAC:24:0a:c4:12:34:56"));
    }

    @Test
    public void chipIdAndSecurityInfo() {
        ESPLoader c3 = connect(esp32c3(0x1234));
        assertEquals("ESP32-C3", c3.CHIP_NAME());
        Esptool.chip_id(c3, logger);
        new Esptool().get_security_info(c3, logger);
        Esptool.read_mac(c3, logger);
        // Closes the C3's port before the next board is attached under the same device name.
        c3._port.close();
        ESPLoader esp8266 = connect(EspChip.esp8266());
        Esptool.chip_id(esp8266, logger);
        String text = log.toString();
        // 0x1234 appears in hex as the chip id and as 4660 in the security info's Chip_ID.
        assertTrue(text, text.contains("Chip ID: 0x00001234\nFlags: 0 (0)\nFlash_Crypt_Cnt: 0\nKey_Purposes: 00000000000000\nChip_ID: 4660\nApi_Version: 0"));
        assertTrue(text.contains("MAC:aa:bb:11:22:33:44"));
        // The ESP8266 does have a chip id, read here rather than a MAC.
        assertTrue(text.contains("Chip ID: 0x00123456"));
    }

    @Test
    public void memoryJobs() throws Exception {
        ESPLoader esp = connect(EspChip.esp32());
        // Writes the whole word 0x12345678, with every bit allowed by the mask.
        Esptool.write_mem(esp, 0x3ffe0000, 0x12345678, 0xffffffff, logger);
        // The mask 0x0000ff00 lets only bits 8 to 15 change, so the word becomes 0x1234ab78.
        Esptool.write_mem(esp, 0x3ffe0000, 0x0000ab00, 0x0000ff00, logger);
        Esptool.read_mem(esp, 0x3ffe0000, logger);
        assertTrue(log.toString(), log.toString().contains("0x3ffe0000 = 0x1234ab78"));
        File out = file(new byte[16]); // longer than the dump: it must be cut
        // Dumps 8 bytes from 0x3ff5a004; the first six are the ESP32's MAC 24:0a:c4:12:34:56 in
        // reverse byte order.
        Esptool.dump_mem(esp, out.getPath(), 8, 0x3ff5a004, logger);
        // Exactly 8 bytes read back, so the 16-byte file was cut to the dump's length.
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12, (byte) 0xc4, 0x0a, 0x24, 0, 0}, Files.readAllBytes(out.toPath()));
        assertThrows(FileNotFoundException.class, () -> Esptool.dump_mem(esp, out.getPath() + "/no", 8, 0x3ff5a004, logger));
    }

    @Test
    public void loadRamRunsTheImage() throws Exception {
        EspChip chip = EspChip.esp8266();
        File image = file(new byte[0]);
        // Builds an image with one 8-byte segment at 0x40100000 and entry point 0x40100004.
        Esptool.make_image(image.getPath(), new String[]{file(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}).getPath()}, new int[]{0x40100000}, 0x40100004);
        ESPLoader esp = connect(chip);
        new File(image.getPath() + "0x00000.bin").deleteOnExit();
        Esptool.load_ram(esp, image.getPath() + "0x00000.bin", logger); // make_image's ESP8266 name
        assertTrue(log.toString(), log.toString().contains("All segments done, executing at 40100004"));
        // the stand-in now runs "the stub" it was given and still reads its RAM back
        Esptool.read_mem(esp, 0x40100004, logger);
        // The word at the entry point is bytes 5 to 8 of the segment read little-endian, giving
        // 0x08070605.
        assertTrue(log.toString(), log.toString().contains("0x40100004 = 0x08070605"));
    }

    @Test
    public void runStartsTheApp() {
        EspChip chip = EspChip.esp32();
        ESPLoader esp = connect(chip);
        // After run the chip leaves the loader and just echoes what it receives.
        Esptool.run(esp);
        byte[] hello = "hello".getBytes();
        esp._port.writeBytes(hello, hello.length);
        // A 2 s read timeout keeps a missing echo from blocking the test.
        esp._port.setReadTimeout(2000);
        byte[] echo = new byte[5];
        // The echo must come back in a single read of all 5 bytes.
        assertEquals(5, esp._port.readBytes(echo, 5));
        assertArrayEquals(hello, echo);
    }

    @Test
    public void flashStatusJobs() {
        ESPLoader esp = connect(EspChip.esp32());
        // Writes a 2-byte status of 0x0298 through the ROM loader; the log must show it read back
        // as 0x0298.
        Esptool.write_flash_status(esp, 2, (short) 0x0298, true, logger);
        Esptool.read_flash_status(esp, 2, logger);
        String text = log.toString();
        assertTrue(text, text.contains("Initial flash status: 0x0000\nSetting flash status: 0x0298\nAfter flash status:   0x0298"));
        assertTrue(text.contains("Status value: 0x0298"));
        log.setLength(0);
        // Repeats the status round trip on an ESP8266 through the stub, with a different value.
        esp = connect(EspChip.esp8266()).run_stub();
        Esptool.write_flash_status(esp, 2, (short) 0x001c, false, logger);
        Esptool.read_flash_status(esp, 2, logger);
        text = log.toString();
        assertTrue(text, text.contains("Setting flash status: 0x001c\nAfter flash status:   0x001c"));
        assertTrue(text.contains("Status value: 0x001c"));
    }

    @Test
    public void guardsRefuseWhatTheLoaderLacks() {
        EspSerialPort port = port(EspChip.esp32());
        // Built directly on the port without connecting, and with no logger.
        ESPLoader rom32 = new ESP32ROM(port, 115200, false, null);
        assertThrows(NotImplementedInROMError.class, rom32::erase_flash);
        assertThrows(NotImplementedInROMError.class, () -> rom32.erase_region(0, 0x1000));
        assertThrows(NotImplementedInROMError.class, () -> rom32.read_flash(0, 16, null));
        assertThrows(NotImplementedInROMError.class, () -> rom32.get_erase_size(0, 0x1000));
        // The ESP8266 loader shares the same port, and it refuses a different set of calls.
        ESPLoader rom8266 = new ESP8266ROM(port, 115200, false, null);
        assertThrows(NotImplementedInROMError.class, () -> rom8266.flash_md5sum(0, 16));
        assertThrows(NotImplementedInROMError.class, () -> rom8266.flash_defl_begin(16, 8, 0));
        assertThrows(NotImplementedInROMError.class, () -> rom8266.change_baud(460800));
    }
}

/*
 * Connects Esptool under Robolectric to an EspChip attached as a USB device, then checks which ROM
 * class is chosen and what it reports. connect builds the EspChip from a magic word, a status
 * length and a register map, attaches it through Boards, and opens an EspSerialPortImpl on it.
 * Each port is kept in ports so closePorts can close it after the test or between connections in
 * one test. The efuse tests set chosen register words and check the description, features, crystal
 * frequency, MAC and chip id derived from them.
 */
package com.quamenix.application.rom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evdedex.plugin.EspSerialPortImpl;
import com.quamenix.application.ESPLoader;
import com.quamenix.application.Esptool;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.transport.EspSerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Boards;
import standin.EspChip;
import standin.ShadowBoardConnection;

/** Chip detection by magic word, and the chip details read from the efuse registers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardConnection.class)
public class ChipDetectTest {
    /**
     * Discards all output, because these tests check only return values.
     */
    private final EspUploaderLogger logger = new EspUploaderLogger() {
        public void print(String message, Object... args) {
        }

        public void print(boolean end, String message, Object... args) {
        }

        public void print_overwrite(String message, boolean last) {
        }

        public void writeProgress(String msg, int p) {
        }
    };
    private final List<EspSerialPort> ports = new ArrayList<>();

    @After
    public void closePorts() {
        ports.forEach(EspSerialPort::close); // closing a closed port does nothing
    }

    private ESPLoader connect(int magic, int statusLength, Map<Integer, Integer> regs) {
        Context context = RuntimeEnvironment.getApplication();
        EspChip chip = new EspChip(magic, statusLength, 4 << 20, new int[]{0x60002000, 0x18, 0x1c, 0x20, 0x58, 0x24, 0x28}, regs);
        EspSerialPort port = new EspSerialPortImpl(context, Boards.attach(context, chip).getDeviceName(), 115200);
        ports.add(port);
        // This makes three connection attempts at 115200 with automatic chip detection; the test
        // expects null when no ROM class matches the magic word.
        return Esptool.get_default_connected_device(new EspSerialPort[]{port}, null, 3, 115200, "auto", false, "default_reset", logger);
    }

    @Test
    public void detectsEachChipFromItsMagicWord() {
        Object[][] chips = {
                {0xfff0c101, ESP8266ROM.class, "ESP8266EX"},
                {0x00f01d83, ESP32ROM.class, "ESP32-D0WDQ6 (revision 0)"},
                {0x000007c6, ESP32S2ROM.class, "ESP32-S2 (revision 0)"},
                {0xeb004136, ESP32S3BETA2ROM.class, "ESP32-S3(beta2) (revision 0)"},
                {0x00000009, ESP32S3ROM.class, "ESP32-S3 (revision 0)"},
                {0x6921506f, ESP32C3ROM.class, "ESP32-C3 (revision 0)"},
                {0x0da1806f, ESP32C6BETAROM.class, "ESP32-C6 (beta, revision 0)"},
                {0xca26cc22, ESP32H2BETA1ROM.class, "ESP32-H2(beta1) (revision 0)"},
                {0xd7b73e80, ESP32H2BETA2ROM.class, "ESP32-H2(beta2) (revision 0)"},
                {0x6f51306f, ESP32C2ROM.class, "ESP32-C2 (revision v0.0)"},
        };
        for (Object[] c : chips) {
            // The ESP8266 gets a status length of 2, and its expected MAC starts 18:fe:34 even
            // with every register zero, while the other chips read all zeros.
            boolean esp8266 = c[1] == ESP8266ROM.class;
            ESPLoader esp = connect((Integer) c[0], esp8266 ? 2 : 4, new HashMap<>());
            assertEquals(c[1], esp.getClass());
            assertEquals(c[2], esp.get_chip_description());
            assertEquals(esp8266 ? "18:fe:34:00:00:00" : "00:00:00:00:00:00", esp.read_mac());
            // Closes this chip's port before the next loop pass; the port stays in ports, and
            // closing it again after the test does nothing.
            closePorts();
        }
        // An unknown magic word must yield no device.
        assertNull(connect(0x12345678, 4, new HashMap<>()));
    }

    @Test
    public void describesEsp8266FromItsEfuses() {
        Map<Integer, Integer> regs = new HashMap<>();
        regs.put(0x3ff00050, 0x56000010); // bit 4: ESP8285; top byte: last MAC byte
        regs.put(0x3ff00054, 0x00011234); // OUI selector 1, MAC bytes 4-5
        regs.put(0x60000014, 451); // UART_CLKDIV: 2 x 26 MHz / 115200
        // 2 x 26000000 / 115200 is about 451.4, so a divider of 451 is expected to give a crystal
        // frequency of 26.
        ESPLoader esp = connect(0xfff0c101, 2, regs);
        assertEquals("ESP8285", esp.get_chip_description());
        assertArrayEquals(new String[]{"WiFi", "Embedded Flash"}, esp.get_chip_features());
        assertEquals(26, esp.get_crystal_freq());
        // The low 16 bits of 0x3ff00054 give 12:34 and the top byte of 0x3ff00050 gives 56; the
        // chip id 0x01123456 is 0x00011234 shifted left by 8 with 0x56 below it.
        assertEquals("ac:d0:74:12:34:56", esp.read_mac());
        assertEquals(0x01123456, esp.chip_id());

        closePorts();
        // Clearing bit 4 makes the chip an ESP8266EX again, and a nonzero 0x3ff0005c now supplies
        // the first three MAC bytes.
        regs.put(0x3ff00050, 0x56000000);
        regs.put(0x3ff0005c, 0x00a1b2c3); // an OUI of its own
        esp = connect(0xfff0c101, 2, regs);
        assertEquals("ESP8266EX", esp.get_chip_description());
        assertEquals("a1:b2:c3:12:34:56", esp.read_mac());
    }

    @Test
    public void describesEsp32FromItsEfuses() {
        Map<Integer, Integer> regs = new HashMap<>();
        regs.put(0x3ff5a004, 0xc4123456); // MAC low word
        regs.put(0x3ff5a008, 0x00ab240a); // MAC high half, CRC above it
        regs.put(0x3ff5a00c, 1 << 15 | 1 << 13 | 1 << 9 | 1 << 1); // rev1, 240MHz rated, package 1, no BT
        regs.put(0x3ff5a014, 1 << 20); // rev2
        regs.put(0x3ff5a018, 1); // coding scheme 3/4
        regs.put(0x3ff6607c, 0x80000000); // APB_CTL_DATE: rev3
        regs.put(0x3ff40014, 347); // UART_CLKDIV: 40 MHz / 115200
        // 40000000 / 115200 is about 347.2, so a divider of 347 is expected to give a crystal
        // frequency of 40.
        ESPLoader esp = connect(0x00f01d83, 4, regs);
        assertEquals("ESP32-D0WD-V3 (revision 3)", esp.get_chip_description());
        assertArrayEquals(new String[]{"WiFi", "Dual Core", "240MHz", "Coding Scheme 3/4"}, esp.get_chip_features());
        assertEquals(40, esp.get_crystal_freq());
        // 24:0a comes from the low half of 0x3ff5a008, and c4:12:34:56 comes from 0x3ff5a004, high
        // byte first.
        assertEquals("24:0a:c4:12:34:56", esp.read_mac());

        closePorts();
        // The rev2 bit is cleared below, so the revision is expected to drop to 1 even though
        // 0x3ff6607c keeps its bit; with bit 1 clear, BT now appears in the features.
        regs.put(0x3ff5a00c, 1 << 15 | 5 << 9 | 1); // rev1, package 5 (PICO-D4), no APP CPU
        regs.put(0x3ff5a014, 0);
        esp = connect(0x00f01d83, 4, regs);
        assertEquals("ESP32-PICO-D4 (revision 1)", esp.get_chip_description());
        assertArrayEquals(new String[]{"WiFi", "BT", "Single Core", "Embedded Flash", "Coding Scheme 3/4"}, esp.get_chip_features());

        closePorts();
        regs.put(0x60008850, 1 << 21 | 3 << 18); // ESP32-C3, BLOCK1 word 3: package 1, wafer revision 3
        // regs still holds the ESP32 words; only the ESP32-C3 word added above is expected to
        // shape this description.
        assertEquals("unknown ESP32-C3 (revision 3)", connect(0x6921506f, 4, regs).get_chip_description());
    }
}

/*
 * Drives an ESP chip's serial bootloader from Android: it finds a port that connects, optionally
 * uploads the flasher stub, configures the flash, writes firmware files and resets the chip.
 * main_func is the end-to-end path. It validates its option strings, connects through
 * get_default_connected_device, prints chip info, chooses stub or ROM, checks the flash ID and XMC
 * startup, sizes the flash, calls write_flash, then resets and releases the port. write_flash and
 * merge_bin share checkOverlapAddress, which sorts the caller's list in place, and
 * _update_image_flash_params, which patches header bytes of an image placed at the bootloader
 * offset. The other static helpers wrap single loader commands or firmware-image tools and report
 * through an optional logger that is null-checked before printing.
 */
package com.quamenix.application;

import android.util.Log;

import com.quamenix.application.exception.NotImplementedInROMError;
import com.quamenix.application.exception.NotSupportedError;
import com.quamenix.application.firmwareimage.BaseFirmwareImage;
import com.quamenix.application.firmwareimage.ESP32C2FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32C3FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32C6BETAFirmwareImage;
import com.quamenix.application.firmwareimage.ESP32FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32H2BETA1FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32H2BETA2FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32S2FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32S3BETA2FirmwareImage;
import com.quamenix.application.firmwareimage.ESP32S3FirmwareImage;
import com.quamenix.application.firmwareimage.ESP8266ROMFirmwareImage;
import com.quamenix.application.firmwareimage.ESP8266V2FirmwareImage;
import com.quamenix.application.firmwareimage.ESP8266V3FirmwareImage;
import com.quamenix.application.func.CallableFunc;
import com.quamenix.application.help.ChipSecurityInfo;
import com.quamenix.application.help.FileFlashDone;
import com.quamenix.application.help.FileFlashPrepare;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.ESP32C2ROM;
import com.quamenix.application.rom.ESP32C3ROM;
import com.quamenix.application.rom.ESP32C6BETAROM;
import com.quamenix.application.rom.ESP32H2BETA1ROM;
import com.quamenix.application.rom.ESP32H2BETA2ROM;
import com.quamenix.application.rom.ESP32ROM;
import com.quamenix.application.rom.ESP32S2ROM;
import com.quamenix.application.rom.ESP32S3BETA2ROM;
import com.quamenix.application.rom.ESP32S3ROM;
import com.quamenix.application.rom.ESP8266ROM;
import com.quamenix.application.transport.EspSerialPort;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * ESP ROM Bootloader Utility
 */
public class Esptool {

    public static final String __version__ = "EspTool-python 3.3-dev";
    /**
     * Besides auto, these are the only names main_func accepts, and each one is also a key in
     * _chip_to_rom_loader; merge_bin quotes this list when it rejects a chip name.
     */
    public static final String[] SUPPORTED_CHIPS = new String[]{"esp8266", "esp32", "esp32s2", "esp32s3beta2", "esp32s3",
            "esp32c3", "esp32c6beta", "esp32h2beta1", "esp32h2beta2", "esp32c2"};

    public static final int DEFAULT_CONNECT_ATTEMPTS = 7;
    public static final int DEFAULT_SERIAL_WRITE_TIMEOUT = 10000;


    /**
     * As a Java int, 0xffffffff equals -1, so any comparison against this constant behaves as a
     * comparison against -1.
     */
    public static final int MAX_UINT32 = 0xffffffff;
    /**
     * main_func treats a flash ID equal to this all-ones 24-bit value, or equal to 0, as failed
     * communication with the flash chip.
     */
    public static final int MAX_UINT24 = 0xffffff;
    /**
     * Also the floor returned by timeout_per_mb and the starting per-block timeout in write_flash.
     */
    public static final int DEFAULT_TIMEOUT = 3000;   // timeout for most flash operations

    public static final int START_FLASH_TIMEOUT = 20000; // timeout for starting flash (may perform erase)
    public static final int CHIP_ERASE_TIMEOUT = 120000; // timeout for full chip erase
    public static final int MAX_TIMEOUT = 240000;  // longest any command can run

    public static final int SYNC_TIMEOUT = 100;        // timeout for syncing with bootloader
    public static final int MD5_TIMEOUT_PER_MB = 8000;   // timeout (per megabyte) for calculating md5sum
    public static final int ERASE_REGION_TIMEOUT_PER_MB = 30000; // timeout (per megabyte) for erasing a region
    public static final int ERASE_WRITE_TIMEOUT_PER_MB = 40000; // timeout (per megabyte) for erasing and writing data
    public static final int MEM_END_ROM_TIMEOUT = 50;         // special short timeout for ESP_MEM_END
    /**
     * is_xmc_chip_strict compares the manufacturer byte with this, and flash_xmc_startup compares
     * the SFDP read with it.
     */
    public static final int XMC_VENDOR_ID = 0x20;          // Vendor ID for XMC

    /**
     * Flash大小名称，以flash id中的大小编号为键
     */
    public static final Map<Integer, String> DETECTED_FLASH_SIZES = new HashMap<>();

    static {
        // Keys are the capacity byte of the flash ID (bits 16-23 of esp.flash_id()), as looked up
        // by detect_flash_size and flash_id. A capacity missing here makes detect_flash_size fall
        // back to 4MB and makes flash_id print Unknown.
        DETECTED_FLASH_SIZES.put(0x12, "256KB");
        DETECTED_FLASH_SIZES.put(0x13, "512KB");
        DETECTED_FLASH_SIZES.put(0x14, "1MB");
        DETECTED_FLASH_SIZES.put(0x15, "2MB");
        DETECTED_FLASH_SIZES.put(0x16, "4MB");
        DETECTED_FLASH_SIZES.put(0x17, "8MB");
        DETECTED_FLASH_SIZES.put(0x18, "16MB");
        DETECTED_FLASH_SIZES.put(0x19, "32MB");
        DETECTED_FLASH_SIZES.put(0x1a, "64MB");
        DETECTED_FLASH_SIZES.put(0x21, "128MB");
    }


    /**
     * Throws IllegalArgumentException for any name not in the map, including "auto". Keys must stay
     * in step with SUPPORTED_CHIPS, which main_func validates against.
     */
    public static Class<?> _chip_to_rom_loader(String chip) {
        // The map is rebuilt on every call, and lookups are exact and case-sensitive, so ESP32 or
        // esp32-s3 are rejected. get_default_connected_device instantiates each class here through
        // a constructor taking (EspSerialPort, int, boolean, EspUploaderLogger).
        Map<String, Class<?>> objectMap = new HashMap<>();
        objectMap.put("esp8266", ESP8266ROM.class);
        objectMap.put("esp32", ESP32ROM.class);
        objectMap.put("esp32s2", ESP32S2ROM.class);
        objectMap.put("esp32s3beta2", ESP32S3BETA2ROM.class);
        objectMap.put("esp32s3", ESP32S3ROM.class);
        objectMap.put("esp32c3", ESP32C3ROM.class);
        objectMap.put("esp32c6beta", ESP32C6BETAROM.class);
        objectMap.put("esp32h2beta1", ESP32H2BETA1ROM.class);
        objectMap.put("esp32h2beta2", ESP32H2BETA2ROM.class);
        objectMap.put("esp32c2", ESP32C2ROM.class);
        if (!objectMap.containsKey(chip))
            throw new IllegalArgumentException("Unknown chip " + chip);
        return objectMap.get(chip);
    }

    /**
     * 依次尝试数组中的串口，返回第一个连接成功的loader，都失败时返回null
     *
     * @param serialList       串口列表
     * @param error            不为null时，连接失败直接抛出异常
     * @param connect_attempts 连接尝试次数
     * @param initial_baud     初始波特率
     * @param chip             芯片名或auto
     * @param trace_enabled    是否跟踪
     * @param beforeReset      连接前的复位方式
     * @param extra            日志
     * @return 连接成功的loader或null
     */
    public static ESPLoader get_default_connected_device(EspSerialPort[] serialList, String error, int connect_attempts, int initial_baud, String chip, boolean trace_enabled, String beforeReset, EspUploaderLogger extra) {
        // Ports are tried in array order, and the first loader that connects is returned without
        // touching the remaining ports; an empty array returns null at once.
        for (EspSerialPort serial : serialList) {
            if (extra != null)
                extra.print("Serial port " + serial.getInfo());
            ESPLoader esp = null;
            try {
                // With auto, ESPLoader.detect_chip identifies the chip and returns a loader for
                // it. A named chip instead builds its ROM class by reflection and then calls
                // connect explicitly.
                if (chip.equals("auto")) {
                    esp = ESPLoader.detect_chip(serial, initial_baud, beforeReset, trace_enabled, connect_attempts, extra);
                } else {
                    Class<?> cls = _chip_to_rom_loader(chip);
                    // Reflection needs this exact constructor signature. A ROM class without it
                    // raises NoSuchMethodException, which the catch below handles like any
                    // connection failure.
                    esp = (ESPLoader) cls.getConstructor(EspSerialPort.class, int.class, boolean.class, EspUploaderLogger.class).newInstance(serial, initial_baud, trace_enabled, extra);
                    esp.connect(beforeReset, connect_attempts, false, trace_enabled);
                }
            } catch (Exception e) {
                // When error is non-null, any failure is fatal, including an unknown chip name,
                // and the method throws at the first failing port. With error null the failure is
                // logged and the next port is tried; main_func passes null.
                if (error != null) {
                    throw new RuntimeException();
                } else {
                    if (extra != null) {
                        extra.print(serial + " failed to connect: " + e.getMessage());
                    }
                }
                continue;
            }
            // The connected loader is returned before any flash work; main_func keeps it and
            // closes its port at the end.
            return esp;
        }
        return null;
    }

    /**
     * This guard and the three below check the loader before a chip-specific operation, throwing
     * NotImplementedInROMError when the requirement fails and returning silently otherwise. This
     * one matches CHIP_NAME() exactly against ESP8266.
     */
    public static void esp8266_function_only(ESPLoader esp, String desc) {
        /** Attempt to execute an ESP8266-only operation */
        if (!esp.CHIP_NAME().equals("ESP8266")) {
            throw new NotImplementedInROMError(esp, desc);
        }
    }

    public static void stub_function_only(ESPLoader esp, String desc) {
        /** Attempt to execute a function only supported in the STUB */
        if (!esp.IS_STUB()) {
            throw new NotImplementedInROMError(esp, desc);
        }
    }

    /**
     * Passes when the loader is a stub or is an ESP32ROM instance; it throws only when both
     * conditions fail.
     */
    public static void stub_and_esp32_function_only(ESPLoader esp, String desc) {
        /** Attempt to execute a function only supported by the ESP32 and STUB */
        if(!esp.IS_STUB() && !(esp instanceof ESP32ROM)){
            throw new NotImplementedInROMError(esp, desc);
        }
    }

    /**
     * Only ESP32S3ROM and ESP32C3ROM instances pass this check; every other loader class throws.
     */
    public static void esp32s3_or_newer_function_only(ESPLoader esp, String desc) {
        /**Attempt to execute an ESP32S3 or newer only operation */
        if (!(esp instanceof ESP32S3ROM) && !(esp instanceof ESP32C3ROM)){
            throw new NotImplementedInROMError(esp, desc);
        }
    }

    /**
     * 打印行，交给日志的print_overwrite处理
     *
     * @param extra    显示页面
     * @param text     要显示的文字
     * @param newLine  是否新建一行
     */
    public static void print_overwrite(EspUploaderLogger extra, String text, boolean newLine) {
        // A null logger makes this a no-op, so progress lines are dropped when no logger is
        // attached.
        if (extra != null) {
            extra.print_overwrite(text, newLine);
        }
    }

    /**
     * Convenience overload: auto chip detection, default_reset before connecting and hard_reset
     * afterwards, with the caller choosing whether to skip the stub.
     */
    public static void main_func(EspSerialPort[] serialList, List<FileFlashPrepare> addr_filename, boolean no_stub, EspUploaderLogger extra) throws ParseException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        /**Main function for esptool */
        main_func(serialList, addr_filename, "auto", "default_reset", "hard_reset", no_stub, extra);
    }

    /**
     * Same defaults as the overload above, with the stub enabled.
     */
    public static void main_func(EspSerialPort[] serialList, List<FileFlashPrepare> addr_filename, EspUploaderLogger extra) throws ParseException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        /**Main function for esptool */
        main_func(serialList, addr_filename, "auto", "default_reset", "hard_reset", false, extra);
    }

    public static void main_func(EspSerialPort[] serialList, List<FileFlashPrepare> addr_filename, String chip, String before, String after, boolean no_stub, EspUploaderLogger extra) throws ParseException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        /**Main function for esptool */
        Log.w("TAG_THREAD", "main_func:" + Thread.currentThread().getName());
        // Option strings are checked up front, so a typo fails with ParseException before any port
        // is opened; chip may be auto or any SUPPORTED_CHIPS entry.
        if ((!chip.equals("auto")) && (!Arrays.asList(SUPPORTED_CHIPS).contains(chip))) {
            throw new ParseException("chip incorrect", 0);
        }
        if ((!Arrays.asList(new String[]{"default_reset", "usb_reset", "no_reset", "no_reset_no_sync"}).contains(before))) {
            throw new ParseException("before incorrect", 0);
        }
        if ((!Arrays.asList(new String[]{"hard_reset", "soft_reset", "no_reset", "no_reset_stub"}).contains(after))) {
            throw new ParseException("after incorrect", 0);
        }
        int baud;
        // Both branches yield 115200, which becomes the initial baud rate passed to
        // get_default_connected_device.
        if ((!before.equals("no_reset_no_sync"))) {
            baud = Math.min(115200, 115200);
        } else baud = 115200;

        // Each port gets DEFAULT_CONNECT_ATTEMPTS tries. Passing null as error means a failing
        // port is logged and skipped rather than aborting the scan.
        ESPLoader esp = get_default_connected_device(serialList, null, DEFAULT_CONNECT_ATTEMPTS, baud, chip, false, before, extra);

        if (esp == null) {
            throw new RuntimeException(String.format("Could not connect to an Espressif device on any of the %d available serial ports.", serialList.length));
        }

        // In secure download mode only the chip name is printed. Description, features, crystal
        // frequency and MAC are queried only outside that mode.
        if (esp.secure_download_mode) {
            if (extra != null)
                extra.print(String.format("Chip is %s in Secure Download Mode", esp.CHIP_NAME()));
        } else {
            if (extra != null)
                extra.print(String.format("Chip is %s", esp.get_chip_description()));
            if (extra != null)
                extra.print(String.format("Features: %s", Arrays.toString(esp.get_chip_features())));
            if (extra != null)
                extra.print(String.format("Crystal is %dMHz", esp.get_crystal_freq()));

            read_mac(esp, extra);
        }

        // Either the stub replaces esp, so the loader returned by run_stub is used from here on,
        // or no_stub is forced true, which later triggers flash_spi_attach. Secure download mode,
        // and stub_is_disabled on a ROM loader, both force the ROM path.
        if (!no_stub) {
            if (esp.secure_download_mode) {
                if (extra != null)
                    extra.print("WARNING: Stub loader is not supported in Secure Download Mode, setting --no-stub");
                no_stub = true;
            } else if (!esp.IS_STUB() && esp.stub_is_disabled) {
                if (extra != null)
                    extra.print("WARNING: Stub loader has been disabled for compatibility, setting --no-stub");
                no_stub = true;
            } else {
                esp = esp.run_stub();
            }
        }
        // change_baud is attempted only when the initial rate is below 115200. A ROM that cannot
        // change rate keeps the initial rate, with a warning.
        if (115200 > baud) {
            try {
                esp.change_baud(115200);
            } catch (NotImplementedInROMError e) {
                if (extra != null)
                    extra.print(String.format("WARNING: ROM doesn't support changing baud rate. Keeping initial baud rate %d", baud));
            }
        }
        // Only the ROM path attaches SPI flash here; the stub branch skips this call.
        if (no_stub) {
            Utils.print("Enabling default SPI flash mode...");
            esp.flash_spi_attach(0);
        }
        // The flash ID check and XMC recovery are diagnostic only. Any exception is logged and
        // flashing continues, and both steps are skipped in secure download mode.
        if (!esp.secure_download_mode) {
            try {
                if (extra != null)
                    extra.print("Check flash chip connection");
                // A reply of all ones (MAX_UINT24) or 0 only produces a warning; the flash write
                // below is still attempted.
                int flash_id = esp.flash_id();
                if (flash_id == MAX_UINT24 || flash_id == 0x0) {
                    if (extra != null)
                        extra.print("WARNING: Failed to communicate with the flash chip, read/write operations will fail. Try checking the chip connections or removing any other hardware connected to IOs.");
                }
            } catch (Exception e) {
                if (extra != null)
                    extra.print("Unable to verify flash chip connection");
                e.printStackTrace();
            }
        }
        if (!esp.secure_download_mode) {
            try {
                if (extra != null)
                    extra.print("flash_xmc_startup");
                flash_xmc_startup(esp, extra);
            } catch (Exception e) {
                if (extra != null)
                    extra.print("Unable to perform XMC flash chip startup sequence.");
                e.printStackTrace();
            }
        }
        if (extra != null)
            extra.print("Configuring flash size...");
        // detect_flash_size throws in secure download mode when asked to detect, so main_func goes
        // no further than this point in that mode.
        String flash_size = detect_flash_size(esp, "detect", extra);
        // flash_set_parameters receives the byte count, e.g. 4194304 for 4MB. The stub warning
        // covers the three sizes above 16MB listed in DETECTED_FLASH_SIZES.
        if (!flash_size.equals("keep")) {
            esp.flash_set_parameters(flash_size_bytes(flash_size));
            if (esp.IS_STUB() && (flash_size.equals("32MB") || flash_size.equals("64MB") || flash_size.equals("128MB"))) {
                if (extra != null)
                    extra.print("WARNING: Flasher stub doesn't fully support flash size larger than 16MB, in case of failure use --no-stub.");
            }
        }
        try {
            // Mode and frequency stay keep, so _update_image_flash_params rewrites only the size
            // nibble of a bootloader image. erase_all, compress, encrypt and verify are all off,
            // and encrypt_files is null.
            write_flash(esp,
                    addr_filename,
                    flash_size,
                    "keep",
                    "keep",
                    false,
                    false,
                    false,
                    false,
                    null,
                    false,
                    false,
                    extra);
        } catch (DataFormatException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } finally {
            // The finally closes every input file whether writing succeeded or threw, so callers
            // must not reuse the files in addr_filename after main_func.
            for (FileFlashPrepare f : addr_filename) {
                try {
                    f.getArgfile().close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        // hard_reset resets the chip, soft_reset asks the loader for a soft reset, and
        // no_reset_stub leaves the stub running. no_reset leaves the bootloader running, with a
        // soft_reset(true) first when a stub is active.
        if (after.equals("hard_reset")) {
            esp.hard_reset();
        } else if (after.equals("soft_reset")) {
            if (extra != null)
                extra.print("Soft resetting...");
            esp.soft_reset(false);
        } else if (after.equals("no_reset_stub")) {
            if (extra != null)
                extra.print("Staying in flasher stub.");
        } else {
            if (extra != null)
                extra.print("Staying in bootloader.");
            if (esp.IS_STUB()) {
                esp.soft_reset(true);
            }
        }
        // The SLIP reader and the port are released only when every step above returned normally;
        // an exception earlier leaves both open for the caller.
        esp._slip_reader.dispose();
        esp._port.close();
    }

    /**
     * 获取SPI连接操作码
     *
     * @param spiConnection SPI连接字符
     * @return spi连接操作码
     */
    private static int SpiConnectionAction(String spiConnection) {
        int result;
        // SPI and HSPI match case-insensitively and return 0 and 1 directly. Any other value must
        // be exactly five comma-separated pin numbers.
        if (spiConnection.toUpperCase().equals("SPI")) {
            return 0;
        } else if (spiConnection.toUpperCase().equals("HSPI")) {
            return 1;
        } else if (spiConnection.contains(",")) {
            String[] list = spiConnection.split(",");
            // Spaces are not trimmed, so 6, 17,8,11,16 fails as non-numeric. A trailing comma
            // drops the empty last field, so the value fails the five-field count instead.
            if (list.length != 5) {
                throw new IllegalArgumentException(String.format("%s is not a valid list of comma-separate pin numbers. Must be 5 numbers - CLK,Q,D,HD,CS.", spiConnection));
            }
            try {
                int clk = Integer.parseInt(list[0]);
                if (clk > 33 || clk < 0) {
                    throw new IllegalArgumentException("CLK Pin numbers must be in the range 0-33.");
                }
                int q = Integer.parseInt(list[1]);
                if (q > 33 || q < 0) {
                    throw new IllegalArgumentException("Q Pin numbers must be in the range 0-33.");
                }
                int d = Integer.parseInt(list[2]);
                if (d > 33 || d < 0) {
                    throw new IllegalArgumentException("D Pin numbers must be in the range 0-33.");
                }
                int hd = Integer.parseInt(list[3]);
                if (hd > 33 || hd < 0) {
                    throw new IllegalArgumentException("HD Pin numbers must be in the range 0-33.");
                }
                int cs = Integer.parseInt(list[4]);
                if (cs > 33 || cs < 0) {
                    throw new IllegalArgumentException("CS Pin numbers must be in the range 0-33.");
                }
                // Each pin gets a 6-bit field in the order CLK, Q, D, CS, HD, so HD takes the top
                // field although it is listed fourth. For 6,17,8,11,16 the result is 6 + (17<<6) +
                // (8<<12) + (16<<18) + (11<<24) = 188777542.
                result = clk | (q << 6) | (d << 12) | (cs << 18) | (hd << 24);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("%s is not a valid argument. All pins must be numeric values", spiConnection));
            }
        } else {
            throw new IllegalArgumentException(String.format("%s is not a valid spi-connection value. Values are SPI, HSPI, or a sequence of 5 pin numbers CLK,Q,D,HD,CS).", spiConnection));
        }
        return result;
    }

    /**
     * Returns true only for manufacturer XMC_VENDOR_ID combined with one of three memory-type
     * bytes and a capacity inside that type's range; any other manufacturer or type returns false.
     */
    private static boolean is_xmc_chip_strict(ESPLoader esp) {
        int flash_id = esp.flash_id();
        // flash_id() returns byte0: Manufacturer ID, byte1: Device ID (Memory type), byte2: Device Density (Capacity);
        // reorder so the manufacturer is the high byte
        flash_id = ((flash_id & 0xFF) << 16) | (flash_id >> 16 & 0xFF) | (flash_id & 0xFF00);
        // Example: a raw ID of 0x164020 is reordered to 0x204016, giving mfg_id 0x20, mem_type
        // 0x40 and cap_id 0x16 (22), which lies in the 19-32 range of the first branch.
        int mfg_id = flash_id >> 16 & 0xff;
        int mem_type = flash_id >> 8 & 0xff;
        int cap_id = flash_id & 0xff;
        if (mfg_id != XMC_VENDOR_ID) {
            return false;
        }
        if (mem_type == 0x40) {
            return 19 <= cap_id && cap_id <= 32;
        } else if (mem_type == 0x41) {
            return 23 <= cap_id && cap_id <= 32;
        } else if (mem_type == 0x50) {
            return 21 <= cap_id && cap_id <= 22;
        }
        return false;
    }

    /**
     * Recovery runs only when the strict check fails but the SFDP read still returns the XMC
     * vendor ID. The strict check is then repeated to report whether the chip now identifies
     * correctly.
     */
    private static void flash_xmc_startup(ESPLoader esp, EspUploaderLogger extra) {
        /**
         * 检测到XMC Flash芯片启动失败时，执行XMC启动流程
         */
        if (is_xmc_chip_strict(esp)) {
            return;
        }
        int sfdp2_dat = esp.read_spiflash_sfdp(0x10, 8);
        if (sfdp2_dat != XMC_VENDOR_ID) {
            return;
        }
        if (extra != null)
            extra.print("WARNING: XMC flash chip boot-up failure detected! Running XMC25QHxxC startup flow");

        // The chip receives these commands, each without data, in exactly this sequence, with a 2
        // ms pause before the exit command and a 1 ms pause after it.
        esp.run_spiflash_command(0xb9, new byte[0], 0, -1, 0, 0);  // Enter DPD
        esp.run_spiflash_command(0x79, new byte[0], 0, -1, 0, 0);
        esp.run_spiflash_command(0xff, new byte[0], 0, -1, 0, 0);
        _sleep(2);
        esp.run_spiflash_command(0xab, new byte[0], 0, -1, 0, 0); // Exit DPD
        _sleep(1);

        if (!is_xmc_chip_strict(esp)) {
            if (extra != null)
                extra.print("WARNING: XMC flash boot-up fix failed.");
        }
        if (extra != null)
            extra.print("XMC flash chip boot-up fix successful!");
    }

    /**
     * Thread.sleep takes milliseconds here. An interruption ends the sleep early and is only
     * printed, so the caller continues without the full delay.
     */
    private static void _sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Seeks forward by (size - 1) - (pos % size). With size 4, position 5 moves to 7 and position
     * 4 also moves to 7, the last byte of the size-aligned block holding the current position.
     */
    public static void align_file_position(RandomAccessFile argfile, long size) throws IOException {
        // Align the file position to the nearest multiple of size
        long align = (size - 1) - (argfile.getFilePointer() % size);
        long position = argfile.getFilePointer() + align;
        argfile.seek(position);
    }

    public static BaseFirmwareImage LoadFirmwareImage(String chip, String filename) throws IOException, NoSuchFieldException, IllegalAccessException {
        /** Load a firmware image. Can be for any supported SoC.
         *   ESP8266 images will be examined to determine if they are original ROM firmware images (ESP8266ROMFirmwareImage)
         *   or a reformatted bin file (ESP8266V2FirmwareImage).
         *   Expected Arguments: a string filename and a string chip name.
         */
        chip = chip.toLowerCase().replace("-", "");
        // Try-with-resources closes imagefile as soon as the chosen constructor returns, so each
        // image class must finish reading during construction.
        try (RandomAccessFile imagefile = new RandomAccessFile(filename, "r")) {
            // Names are lower-cased and stripped of hyphens first, so ESP32-S3 selects esp32s3.
            // Any name outside this ESP32 list, including esp8266 and auto, falls through to the
            // magic-byte check.
            if (chip.equals("esp32")) {
                return new ESP32FirmwareImage(imagefile);
            } else if (chip.equals("esp32s2")) {
                return new ESP32S2FirmwareImage(imagefile);
            } else if (chip.equals("esp32s3beta2")) {
                return new ESP32S3BETA2FirmwareImage(imagefile);
            } else if (chip.equals("esp32s3")) {
                return new ESP32S3FirmwareImage(imagefile);
            } else if (chip.equals("esp32c3")) {
                return new ESP32C3FirmwareImage(imagefile);
            } else if (chip.equals("esp32c6beta")) {
                return new ESP32C6BETAFirmwareImage(imagefile);
            } else if (chip.equals("esp32h2beta1")) {
                return new ESP32H2BETA1FirmwareImage(imagefile);
            } else if (chip.equals("esp32h2beta2")) {
                return new ESP32H2BETA2FirmwareImage(imagefile);
            } else if (chip.equals("esp32c2")) {
                return new ESP32C2FirmwareImage(imagefile);
            } else {
                byte[] magic = new byte[1];
                // The pointer goes back to 0 after the magic byte, as the ESP8266 constructors read
                // their header from there. On an empty file read returns -1, magic[0] stays 0, and
                // the invalid-magic exception is thrown.
                imagefile.read(magic);
                imagefile.seek(0);
                int magic_int = magic[0] & 0xff;
                // 0xE9: original ROM image, 0xEA: V2 image
                if (magic_int == BaseFirmwareImage.ESP_IMAGE_MAGIC) {
                    return new ESP8266ROMFirmwareImage(imagefile);
                } else if (magic_int == ESPBOOTLOADER.IMAGE_V2_MAGIC) {
                    return new ESP8266V2FirmwareImage(imagefile);
                } else {
                    // magic[0] is printed as a signed byte, so a first byte of 0xFF shows as -1.
                    throw new RuntimeException("Invalid image magic number: " + magic[0]);
                }
            }
        } catch (FileNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Load the firmware image file into RAM and execute it
     *
     * @param esp
     * @param filename 固件文件名
     */
    public static void load_ram(ESPLoader esp, String filename, EspUploaderLogger extra) throws IOException, NoSuchFieldException, IllegalAccessException {
        // The image format is chosen from the loader's own CHIP_NAME(), so the file must match the
        // connected chip.
        BaseFirmwareImage image = LoadFirmwareImage(esp.CHIP_NAME(), filename);
        if (extra != null)
            extra.print("RAM boot...");
        // Each segment gets its own mem_begin with its size, block count and load address, and its
        // data is then consumed block by block.
        for (ImageSegment seg : image.segments) {
            int size = (Utils.len(seg.data));
            if (extra != null)
                extra.print("Downloading %d bytes at %08x...", size, seg.addr);
            // With a block size of 4096, a 10000-byte segment gives div_roundup(10000, 4096) = 3
            // blocks, sent as 4096, 4096 and 1808 bytes with seq 0, 1 and 2.
            esp.mem_begin(size,
                    (div_roundup(size, esp.ESP_RAM_BLOCK)),
                    esp.ESP_RAM_BLOCK,
                    seg.addr);
            int seq = 0;
            while (Utils.len(seg.data) > 0) {
                esp.mem_block(Utils.sliceBytes(seg.data, 0, esp.ESP_RAM_BLOCK), seq);
                // seg.data is shortened in place, so after this loop the image's segments hold
                // empty data and the same image object cannot be sent again.
                seg.data = Utils.sliceBytes(seg.data, esp.ESP_RAM_BLOCK);
                seq += 1;
            }
            if (extra != null)
                extra.print(" done!");
        }
        if (extra != null)
            extra.print("All segments done, executing at %08x", image.entrypoint);
        // The entry point is handed to mem_finish only after every segment is in RAM.
        esp.mem_finish(image.entrypoint);

    }

    /**
     * 读取芯片寄存器指定地址
     *
     * @param esp
     * @param address 地址
     */
    public static void read_mem(ESPLoader esp, int address, EspUploaderLogger extra) {
        // Nothing is read when extra is null, because read_reg is called inside the print
        // arguments.
        if (extra != null)
            extra.print("0x%08x = 0x%08x", address, esp.read_reg(address));
    }

    /**
     * 向芯片寄存器指定地址写入数据
     *
     * @param esp
     * @param address 写入地址
     * @param value   数据
     * @param mask    掩码
     */
    public static void write_mem(ESPLoader esp, int address, int value, int mask, EspUploaderLogger extra) {
        // The message is printed only after write_reg returns, so an exception leaves no log line.
        esp.write_reg(address, value, mask, 0, 0);
        if (extra != null)
            extra.print("Wrote %08x, mask %08x to %08x", value, mask, address);
    }

    /**
     * 读取芯片内存并保存到文件
     *
     * @param esp      loader对象
     * @param filename 保存文件的目标文件
     * @param size     读取数据大小
     * @param addr     起始内存地址
     */
    public static void dump_mem(ESPLoader esp, String filename, int size, int addr, EspUploaderLogger extra) throws IOException {
        // Opening with rw and then setLength(0) truncates an existing file before any data is
        // written.
        try (RandomAccessFile file = new RandomAccessFile(filename, "rw")) {
            file.setLength(0);
            int d;
            // Reads floorDiv(size, 4) whole words at addr, addr+4 and so on. A size of 10 reads 8
            // bytes, and the trailing 2 bytes are not dumped.
            for (int i = 0; i < Math.floorDiv(size, 4); i++) {
                d = esp.read_reg(i * 4 + addr);
                file.write(Utils._int_to_bytearray(d));
                // A progress line appears whenever the file length reaches a multiple of 1024,
                // i.e. every 256 words. With size 4096 it reads 1024 (25 %) up to 4096 (100 %).
                if (file.getFilePointer() % 1024 == 0) {
                    print_overwrite(extra, String.format("%d bytes read... (%d %%)", file.getFilePointer(), Math.floorDiv(100 * file.getFilePointer(), size)), false);
                }
            }
            print_overwrite(extra, String.format("Read %d bytes", file.getFilePointer()), true);

        }
        if (extra != null)
            extra.print("Done!");
    }

    /**
     * 这里int除法要向上取整
     */
    public static int div_roundup(int numerator, int denominator) {
        /**
         * Divide numerator by denominator, rounding up to the nearest integer
         */
        return Math.floorDiv(numerator + denominator - 1, denominator);
    }

    /**
     * 获取Flash字节大小
     *
     * @param size 如 "512KB"、"4MB"
     */
    public static int flash_size_bytes(String size) {
        int value;
        // KB is checked first, and the text before the suffix must parse as an int. 512KB gives
        // 512 * 1024 = 524288 and 4MB gives 4 * 1024 * 1024 = 4194304, while keep or detect throw
        // RuntimeException.
        if ((size.indexOf("KB")) != -1) {
            value = Integer.parseInt(Utils.sliceString(size, 0, size.indexOf("KB")));
        } else if ((size.indexOf("MB")) != -1) {
            value = Integer.parseInt(Utils.sliceString(size, 0, size.indexOf("MB")));
            value *= 1024;
        } else {
            throw new RuntimeException("Unknown size " + size);
        }
        return value * 1024;
    }

    /**
     * 检测Flash大小
     *
     * @param esp  loader对象
     * @param flash_size 检测模式 detect
     */
    public static String detect_flash_size(ESPLoader esp, String flash_size, EspUploaderLogger extra) {
        // Any value other than detect is returned unchanged, so an explicit size such as 2MB, or
        // keep, passes straight through.
        String result = flash_size;
        if (flash_size.equals("detect")) {
            if (esp.secure_download_mode) {
                throw new RuntimeException("Detecting flash size is not supported in secure download mode. Need to manually specify flash size.");
            }
            int flash_id = esp.flash_id();
            // Bits 16 and up of the ID hold the capacity byte; an ID of 0x164020 gives 0x16, which
            // maps to 4MB.
            int idcap = (flash_id >> 16);

            result = DETECTED_FLASH_SIZES.get(idcap);

            // Unknown capacities, including the 0xFF of an all-ones ID, default to 4MB with a
            // warning rather than failing.
            if (result == null) {
                if (extra != null)
                    extra.print("Warning: Could not auto-detect Flash size (FlashID=0x%x, SizeID=0x%x), defaulting to 4MB", flash_id, idcap);
                result = "4MB";
            } else {
                if (extra != null)
                    extra.print("Auto-detected Flash size: " + result);
            }
        }
        return result;
    }

    /**
     * 更新固件镜像头中的Flash模式、大小和频率字节（仅处理引导程序偏移处的镜像）
     */
    private static byte[] _update_image_flash_params(Class<?> chip, int address, String args_size, String args_mode, String args_freq, byte[] image, EspUploaderLogger extra) throws NoSuchFieldException, IllegalAccessException {
        /** Modify the flash mode & size bytes if this looks like an executable bootloader image */
        if (Utils.len(image) < 8) {  // 镜像少于8字节
            return image;  // nothing to do
        }
        // Byte 0 holds the magic and byte 2 the flash mode. Byte 3 holds the size in its high
        // nibble and the frequency in its low nibble. The array passed in is modified in place and
        // also returned.
        int magic = image[0] & 0xff;
        int flash_mode = image[2];
        byte flash_size_freq = image[3];

        // BOOTLOADER_FLASH_OFFSET and ESP_IMAGE_MAGIC are read by reflection as public static
        // fields of the ROM class; a class without them throws NoSuchFieldException to the caller.
        if (address != chip.getField("BOOTLOADER_FLASH_OFFSET").getInt(null)) {// 只修改引导程序偏移处的镜像
            return image;
        }

        if (args_size.equals("keep") && args_mode.equals("keep") && args_freq.equals("keep")) {
            return image;  // nothing to do
        }

        if (magic != chip.getField("ESP_IMAGE_MAGIC").getInt(null)) { // 不是镜像头则不修改
            if (extra != null)
                extra.print("Warning: Image file at 0x%x doesn't look like an image file, so not changing any flash settings.", address);
            return image;
        }

        // flash模式在第2字节
        if (!args_mode.equals("keep")) {
            // Unless it is keep, args_mode must be one of these four names. Any other name returns
            // null from the map, and unboxing that null throws NullPointerException.
            Map<String, Integer> flash_modes = new HashMap<>();
            flash_modes.put("qio", 0);
            flash_modes.put("qout", 1);
            flash_modes.put("dio", 2);
            flash_modes.put("dout", 3);
            flash_mode = flash_modes.get(args_mode);
        }

        int flash_freq = flash_size_freq & 0xF; // 原来的freq等级
        if (!args_freq.equals("keep")) {
            flash_freq = ESPLoader.parse_flash_freq_arg(chip, args_freq);  // 等级转为freq值
        }

        int flash_size = flash_size_freq & 0xf0;  // 原来的flash大小等级
        if (!args_size.equals("keep")) {
            flash_size = ESPLoader.parse_flash_size_arg(chip, args_size); // 转固件参数大小
        }

        // Size and frequency are added into one byte, e.g. a kept size 0x20 with a kept frequency
        // 0x0F gives 0x2F.
        byte flash_params_data[] = new byte[]{(byte) flash_mode, (byte) (flash_size + flash_freq)};
        // Bytes 2 and 3 are rewritten and logged only when they differ, so an already matching
        // header produces no message.
        if (!Arrays.equals(flash_params_data, Utils.sliceBytes(image, 2, 4))) {
            if (extra != null)
                extra.print("Flash params set to 0x%04x", Utils._bytearray_to_short(flash_params_data[0], flash_params_data[1]));
            image[2] = flash_params_data[0];
            image[3] = flash_params_data[1];
        }
        return image;
    }


    /**
     * 将文件列表写入Flash中各自的地址
     */
    public static void write_flash(ESPLoader esp,
                                   List<FileFlashPrepare> addr_filename,
                                   String flash_size,
                                   String flash_mode,
                                   String flash_freq,
                                   boolean erase_all,
                                   boolean compress,
                                   boolean no_stub,
                                   boolean encrypt,
                                   List<FileFlashPrepare> encrypt_files,
                                   boolean ignore_flash_encryption_efuse_setting,
                                   boolean verify,
                                   EspUploaderLogger extra
    ) throws IOException, DataFormatException, NoSuchFieldException, IllegalAccessException {

        /** Write a list of files to the esp device
         *  addr_filename: files with their flash addresses
         *  flash_size:  Flash size as a string
         *  flash_mode:  Flash mode as a string
         *  flash_freq:  Flash frequency as a string
         */

        if (encrypt && encrypt_files != null)  // 不能同时指定
            throw new RuntimeException("Options --encrypt and --encrypt-files must not be specified at the same time.");

        // Either encrypt option triggers the eligibility checks. In secure download mode the eFuse
        // checks are skipped and only the address alignment check runs.
        if (encrypt || encrypt_files != null) {
            boolean all_files_encryptable = true;
            if (!esp.secure_download_mode) {
                if (esp.get_encrypted_download_disabled()) {
                    throw new RuntimeException("This chip has encrypt functionality in UART download mode disabled. This is the Flash Encryption configuration for Production mode instead of Development mode.");
                }
                int crypt_cfg_efuse = esp.get_flash_crypt_config();
                // Accepted FLASH_CRYPT_CONFIG values are -1 and 0xF; any other value marks the set
                // of files as not encryptable.
                if (!(crypt_cfg_efuse == -1 || crypt_cfg_efuse == 0xf)) {
                    if (extra != null)
                        extra.print("Unexpected FLASH_CRYPT_CONFIG value: 0x%x", crypt_cfg_efuse);
                    all_files_encryptable = false;
                }
                if (!esp.is_flash_encryption_key_valid()) {
                    if (extra != null)
                        extra.print("Flash encryption key is not programmed");
                    all_files_encryptable = false;
                }
            }
            // Check file offsets
            List<FileFlashPrepare> list_flash = encrypt ? addr_filename : encrypt_files;
            // With encrypt the plain list is checked, otherwise encrypt_files. Every file address
            // must be a multiple of FLASH_ENCRYPTED_WRITE_ALIGN().
            for (FileFlashPrepare flash_file : list_flash) {
                if ((flash_file.getAddress() % esp.FLASH_ENCRYPTED_WRITE_ALIGN()) != 0) {
                    if (extra != null)
                        extra.print("File %s address 0x%x is not %d byte aligned, can't flash encrypted",
                                flash_file.getFile().getName(),
                                flash_file.getAddress(),
                                esp.FLASH_ENCRYPTED_WRITE_ALIGN());
                    all_files_encryptable = false;
                }
            }

            // Problems are only collected in all_files_encryptable, so each one is printed before
            // a single throw. ignore_flash_encryption_efuse_setting suppresses that throw.
            if ((!all_files_encryptable) && (!ignore_flash_encryption_efuse_setting))
                throw new RuntimeException("Can't perform encrypted flash write, consult Flash Encryption documentation for more information");
        }

        // With 4MB, flash_end is 4194304, so a file at 0x10000 may be at most 0x3F0000 bytes long.
        // The seek(0) rewinds each file for the later read; with keep there is neither check nor
        // rewind, so files must already be at position 0.
        if (!(flash_size.equals("keep"))) {
            int flash_end = flash_size_bytes(flash_size);
            for (FileFlashPrepare flash_file : addr_filename) {
                if ((flash_file.getAddress() + flash_file.getArgfile().length()) > flash_end) {
                    throw new RuntimeException(String.format("File %s (length %d) at offset %d will not fit in %d bytes of flash. Use --flash_size argument, or change flashing address.",
                            flash_file.getFile().getName(), flash_file.getArgfile().length(), flash_file.getAddress(), flash_end));
                }
                flash_file.getArgfile().seek(0);
            }
        }

        // checkOverlapAddress sorts addr_filename in place by address. The caller's list order
        // changes, and the write loop below handles plain files in ascending address order.
        checkOverlapAddress(addr_filename);


        // erase_all erases the whole chip first. Otherwise this loop only prints the sector range
        // each file spans and sends no command.
        if (erase_all) {
            erase_flash(esp, extra);
        } else {

            for (FileFlashPrepare flash_file : addr_filename) {
                int address = flash_file.getAddress();
                long size = flash_file.getArgfile().length();
                int address_mod = address % ESPLoader.FLASH_SECTOR_SIZE;

                if (address_mod != 0) {
                    if (extra != null)
                        extra.print("WARNING: Flash address 0x%s is not aligned to a 0x%s byte flash sector. " +
                                        "%d bytes before this address will be erased.",
                                Integer.toHexString(address),
                                Integer.toHexString(ESPLoader.FLASH_SECTOR_SIZE),
                                address_mod);
                }
                // The end is rounded up to a sector boundary, minus one. With a 0x1000 sector, a
                // 0x900-byte file at 0x1800 reports 0x00001000 to 0x00002fff.
                if (extra != null)
                    extra.print("Flash will be erased from 0x%08x to 0x%08x...",
                            address - address_mod,
                            div_roundup((int) (address + size), ESPLoader.FLASH_SECTOR_SIZE) * ESPLoader.FLASH_SECTOR_SIZE - 1);
            }
        }


        List<FileFlashDone> list_do_write = new ArrayList<>();
        // Plain files all take the encrypt flag, while encrypt_files entries are always marked
        // encrypted. When encrypt_files is present, the combined list is sorted again by offset,
        // so plain and encrypted writes follow address order.
        for (FileFlashPrepare flash_file : addr_filename) {
            FileFlashDone flash_done = new FileFlashDone(flash_file.getAddress(), flash_file.getFile().getName(), encrypt, flash_file.getArgfile());
            list_do_write.add(flash_done);
        }
        if (encrypt_files != null) {
            List<FileFlashDone> list_encrypt = new ArrayList<>();
            for (FileFlashPrepare flash_file : encrypt_files) {
                FileFlashDone flash_done = new FileFlashDone(flash_file.getAddress(), flash_file.getFile().getName(), true, flash_file.getArgfile());
                list_encrypt.add(flash_done);
            }

            list_do_write.addAll(list_encrypt);
            Collections.sort(list_do_write, new Comparator<FileFlashDone>() {
                @Override
                public int compare(FileFlashDone lhs, FileFlashDone rhs) {
                    if (lhs.getOffs() == rhs.getOffs())
                        return 0;
                    else if (lhs.getOffs() > rhs.getOffs())
                        return 1;
                    else
                        return -1;
                }
            });  // 排序
        }

        // 逐个文件写入
        for (FileFlashDone f : list_do_write) {
            int offs = f.getOffs();
            RandomAccessFile argfile = f.getArgfile();
            boolean encrypt_block = f.isEncrypt();
            String f_name = f.getName();

            // Once an encrypted file is met, compress stays false for every later file and also
            // for the finish step after the loop.
            if (compress && encrypt_block) {
                if (extra != null)
                    extra.print("\nWARNING: - compress and encrypt options are mutually exclusive ");
                if (extra != null)
                    extra.print("Will flash %s uncompressed", f_name);
                compress = false;
            }
            if (no_stub) {
                if (extra != null)
                    extra.print("Erasing flash...");
            }

            // The whole file is read into memory from its current position, so its length must fit
            // in an int-sized array.
            int uncsize = (int) argfile.length();
            byte[] chunk = new byte[uncsize];
            argfile.read(chunk);
            int blocks, uncimage_len, bytes_sent, bytes_written;

            // 填充成对齐字节数的倍数
            chunk = Utils.pad_to(chunk, encrypt_block ? esp.FLASH_ENCRYPTED_WRITE_ALIGN() : 4, (byte) 0xFF);
            // Padding rounds the length up to a multiple of 4 with 0xFF, or to the encrypted write
            // alignment for encrypted files. An empty file stays empty and is skipped before any
            // begin command is sent.
            if (Utils.len(chunk) == 0) {
                if (extra != null)
                    extra.print("WARNING: File %s is empty", f_name);
                continue;
            }
            // 更新镜像头中的flash参数
            chunk = _update_image_flash_params(esp.CLASS_NAME(), offs, flash_size, flash_mode, flash_freq, chunk, extra);
            // The MD5 covers the padded, header-patched bytes, and later it is compared with
            // flash_md5sum over uncimage_len bytes.
            String calcmd5 = Utils.md5Hex(chunk);

            uncimage_len = chunk.length;

            // 压缩的情况
            if (compress) {
                // The deflate buffer starts at 256 KiB and doubles until the Deflater reports
                // finished, with out tracking the total compressed bytes. The buffer is then
                // trimmed to that length.
                byte[] d_obj_out = new byte[0x40000];
                Deflater d_obj = new Deflater(Deflater.BEST_COMPRESSION, false);
                d_obj.setInput(chunk);
                d_obj.finish();
                int out = d_obj.deflate(d_obj_out);
                while (!d_obj.finished()) {
                    d_obj_out = Arrays.copyOf(d_obj_out, d_obj_out.length * 2);
                    out += d_obj.deflate(d_obj_out, out, d_obj_out.length - out);
                }
                d_obj.end();
                d_obj_out = Utils.sliceBytes(d_obj_out, 0, out);
                chunk = d_obj_out;

                // Both begin calls return the block count used as the denominator of the progress
                // percentage. The compressed variant receives both the uncompressed and the
                // compressed size.
                blocks = esp.flash_defl_begin(uncimage_len, chunk.length, offs);
            } else {
                blocks = esp.flash_begin(uncimage_len, offs, encrypt_block);
            }
            // argfile is rewound after its contents were read, so a later reader such as
            // verify_flash starts from the beginning.
            argfile.seek(0);
            int seq = 0;
            bytes_written = 0;
            bytes_sent = 0;


            long t = System.currentTimeMillis();
            // timeout starts at DEFAULT_TIMEOUT and carries a block's value into the next
            // iteration of the compressed path.
            long timeout = DEFAULT_TIMEOUT;
            // One Inflater runs across all blocks of this file. It only measures how many
            // uncompressed bytes each compressed block expands to, for progress and timeouts.
            Inflater d_obj = new Inflater(false);

            while (chunk.length > 0) { // 逐块写入
                if (extra != null) {
                    // Progress is (seq + 1) * 100 / blocks, rounded down; with 4 blocks it reports
                    // 25, 50, 75 and 100.
                    extra.writeProgress(f_name, Math.floorDiv((seq + 1) * 100, blocks));
                }
                print_overwrite(extra, String.format("Writing at 0x%08x... (%d %%)", offs + bytes_written, Math.floorDiv((seq + 1) * 100, blocks)), false);
                // Blocks are FLASH_WRITE_SIZE() slices of chunk. chunk holds compressed data when
                // compressing, so there the block size counts compressed bytes.
                byte[] block = Utils.sliceBytes(chunk, 0, esp.FLASH_WRITE_SIZE());

                if (compress) {
                    byte d_obj_out[] = new byte[0x40000];
                    d_obj.setInput(block);
                    // Inflation continues until the Inflater needs more input or finishes, so out
                    // counts everything this block expands to. Each call writes into a fresh 256
                    // KiB scratch buffer that is then discarded.
                    int out = d_obj.inflate(d_obj_out);
                    while (!d_obj.needsInput() && !d_obj.finished())
                        out += d_obj.inflate(d_obj_out);
                    bytes_written += out;
                    // A block that expands to 2,500,000 bytes gives timeout_per_mb(40000, 2500000)
                    // = 80000, while smaller blocks stay at DEFAULT_TIMEOUT.
                    long block_timeout = timeout_per_mb(ERASE_WRITE_TIMEOUT_PER_MB, out) > DEFAULT_TIMEOUT ? timeout_per_mb(ERASE_WRITE_TIMEOUT_PER_MB, out) : DEFAULT_TIMEOUT;
                    // ROM uses this block's timeout, the stub the previous block's
                    if (!esp.IS_STUB()) {
                        timeout = block_timeout;
                    }
                    esp.flash_defl_block(block, seq, timeout);
                    timeout = block_timeout;
                } else {
                    // Pad the last block
                    byte block_buf[] = new byte[esp.FLASH_WRITE_SIZE()];
                    // Every uncompressed block is sent at exactly FLASH_WRITE_SIZE(), padded with
                    // 0xFF, so bytes_written includes the padding and can exceed the file length.
                    Arrays.fill(block_buf, (byte) 0xFF);
                    System.arraycopy(block, 0, block_buf, 0, block.length);
                    if (encrypt_block)
                        esp.flash_encrypt_block(block_buf, seq);  //加密写入块
                    else
                        esp.flash_block(block_buf, seq);

                    bytes_written += Utils.len(block_buf);
                    block = block_buf;
                }
                // bytes_sent counts compressed bytes in the compressed path and padded bytes
                // otherwise.
                bytes_sent += Utils.len(block);
                chunk = Utils.sliceBytes(chunk, esp.FLASH_WRITE_SIZE());
                seq += 1;
            }
            d_obj.end();
            if (esp.IS_STUB()) { // final dummy register read after the last block
                esp.read_reg(ESPLoader.CHIP_DETECT_MAGIC_REG_ADDR, timeout);
            }

            // t holds elapsed milliseconds, and each summary below is skipped when t is 0, which
            // avoids dividing by zero.
            t = System.currentTimeMillis() - t;

            if (compress) {
                if (t > 0) {
                    // The effective rate uses uncompressed bits: 1,000,000 bytes in 2000 ms gives
                    // 8000 kbit / 2.0 s = 4000.0 kbit/s.
                    float compSize = (float) (uncimage_len * 8) / 1000.0f;
                    String speedup = String.format(" (effective %.1f kbit/s)",
                            compSize / ((float) t / 1000));
                    print_overwrite(extra, String.format("Wrote %d bytes (%d compressed) at 0x%08x in %.1f seconds%s...",
                            uncimage_len, bytes_sent, offs, (float) t / 1000, speedup), true);
                }
            } else {
                if (t > 0) {
                    float compSize = (float) (bytes_written * 8) / 1000.0f;
                    String speedup = String.format(" (%.1f kbit/s)",
                            compSize / ((float) t / 1000));
                    print_overwrite(extra, String.format("Wrote %d bytes at 0x%08x in %.1f seconds%s...",
                            bytes_written, offs, (float) t / 1000, speedup), true);
                }
            }
            // A mismatch prints both digests and the MD5 of an all-0xFF buffer of the same length,
            // then throws. A ROM loader that raises NotImplementedInROMError has the error
            // printed, and the check is skipped.
            if (!encrypt_block && !esp.secure_download_mode) {
                // Skip hash verification when securely encrypting or in secure download mode
                try {
                    String res = esp.flash_md5sum(offs, uncimage_len);
                    if (!(res.equals(calcmd5))) {
                        if (extra != null)
                            extra.print("File  md5: " + calcmd5);
                        if (extra != null)
                            extra.print("Flash md5: " + res);
                        byte[] data = new byte[uncimage_len];
                        Arrays.fill(data, (byte) 0xff);
                        String str_md5 = Utils.md5Hex(data);
                        if (extra != null)
                            extra.print("MD5 of 0xFF is %s", str_md5);

                        throw new RuntimeException("MD5 of file does not match data in flash!");
                    } else {
                        if (extra != null)
                            extra.print("Hash of data verified.");
                    }
                } catch (NotImplementedInROMError e) {
                    e.printStackTrace();
                }
            }
        }
        if (extra != null)
            extra.print("\nLeaving...");

        // Stub loaders get an empty flash_begin followed by the finish call that matches the last
        // written entry's encrypt flag. This step needs list_do_write to be non-empty.
        if (esp.IS_STUB()) {
            esp.flash_begin(0, 0);
            boolean encrypt_block = list_do_write.get(list_do_write.size() - 1).isEncrypt();
            if (compress && !encrypt_block) {
                esp.flash_defl_finish(false);
            } else {
                esp.flash_finish(false);
            }
        }
        if (verify) {
            if (extra != null)
                extra.print("Verifying just-written flash...");

            if (extra != null)
                extra.print("(This option is deprecated, flash contents are now always read back after flashing.)");
        }
        if (verify && (encrypt || (encrypt_files != null))) {
            if (extra != null)
                extra.print("WARNING: - cannot verify encrypted files, they will be ignored");
        }
        // Readback verification covers only the plain list and passes diff_only true, so a
        // mismatch prints every differing byte.
        if (verify && !encrypt) {
            verify_flash(esp, addr_filename, flash_size, flash_mode, flash_freq, true, extra);
        }
    }

    /**
     * 展示固件镜像信息
     *
     * @param chip     芯片名
     * @param filename 固件路径
     */
    public static void image_info(String chip, String filename, EspUploaderLogger extra) throws IOException, NoSuchFieldException, IllegalAccessException {
        // auto gets only a warning here; LoadFirmwareImage then sends it through the ESP8266 magic
        // check.
        if (chip.equals("auto")) {
            if (extra != null)
                extra.print("WARNING: --chip not specified, defaulting to ESP8266.");
        }
        BaseFirmwareImage image = LoadFirmwareImage(chip, filename);

        if (extra != null)
            extra.print("Image version: %d", image.version);

        // An entry point of 0 is printed as not set instead of as an address.
        if (extra != null)
            extra.print("Entry point: %s", image.entrypoint != 0 ? String.format("%08x", image.entrypoint) : "Entry point not set");

        if (extra != null)
            extra.print("%d segments", image.segments.length);

        int i = 0;
        for (ImageSegment seg : image.segments) {
            i += 1;
            String[] seg_name = seg.get_memory_type(image);
            if (extra != null)
                extra.print("Segment %d: %s %s", i, seg.repr(), Arrays.toString(seg_name));
        }

        int calc_checksum = image.calculate_checksum();
        // The stored checksum is compared with calculate_checksum() and printed as two hex digits,
        // followed by the verdict.
        if (extra != null)
            extra.print("Checksum: %02x (%s)", image.checksum, (image.checksum == calc_checksum) ? "valid" : String.format("invalid - calculated %02x", calc_checksum));
        try {
            // getField finds only public fields, inherited ones included. An image class without
            // append_digest throws NoSuchFieldException, which is printed, and the hash line is
            // left out.
            Field field_append = image.getClass().getField("append_digest");
            field_append.setAccessible(true);
            if (field_append.getBoolean(image)) {
                Field field_stored = image.getClass().getField("stored_digest");
                field_stored.setAccessible(true);
                Field field_calc = image.getClass().getField("calc_digest");
                field_calc.setAccessible(true);

                byte[] stored_digest = (byte[]) field_stored.get(image);
                byte[] calc_digest = (byte[]) field_calc.get(image);
                boolean valid = Arrays.equals(stored_digest, calc_digest);

                String digest_msg = String.format("%s (%s)",
                        Utils.bytesToHex(calc_digest),
                        !valid ? "invalid" : "valid");
                if (extra != null)
                    extra.print("Validation Hash: %s", digest_msg);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据传递进来的文件和地址创建ESP8266 .bin固件
     *
     * @param output     输出文件
     * @param files      输入文件列表
     * @param addresses  各文件对应的地址
     * @param entrypoint 入口地址
     */
    public static void make_image(String output, String[] files, int[] addresses, int entrypoint) throws IOException {
        // Builds a fresh ESP8266 ROM-format image with no backing file. Each input file becomes
        // one segment at the address with the same index, appended in argument order.
        ESP8266ROMFirmwareImage image = new ESP8266ROMFirmwareImage(null);
        if (files.length == 0) {
            throw new RuntimeException("No segments specified");
        }
        if (files.length != addresses.length) {
            throw new RuntimeException("Number of specified files does not match number of specified addresses");
        }
        for (int i = 0; i < files.length; i++) {
            try (RandomAccessFile f = new RandomAccessFile(files[i], "r")) {
                // Each input file is read whole into one array from offset 0 of a newly opened
                // handle and closed before the next is opened.
                byte[] data = new byte[(int) f.length()];
                f.read(data);
                image.segments = BaseFirmwareImage.append(image.segments, new ImageSegment(addresses[i], data, null));
            }
        }
        image.entrypoint = entrypoint;
        // The entry point is set after all segments are added, just before save writes the image
        // to output.
        image.save(output);

    }

    /**
     * Create a firmware image from an ELF file
     *
     * @param input           ELF文件
     * @param output          输出文件，为null时使用默认名称
     * @param chip            芯片名或auto
     * @param flash_mode      qio、qout、dio或dout
     * @param min_rev         最低芯片版本（非ESP8266）
     * @param flash_size      用于设置MMU页大小，可为null
     * @param use_segments    使用ELF段而不是节
     * @param secure1         ESP32 secure pad 1
     * @param secure2         secure pad 2
     * @param version         ESP8266镜像格式版本
     * @param flash_size_dest 写入镜像头的flash大小
     * @param flash_freq_dest 写入镜像头的flash频率
     * @param sha256_prepend  ELF sha256偏移，大于0时写入
     * @param extra log提示内容
     * @throws IOException              操作文件时发生异常
     * @throws NoSuchFieldException     反射异常
     * @throws IllegalAccessException   反射异常
     */
    public static void elf2image(String input, String output, String chip,
                                 String flash_mode, int min_rev, String flash_size,
                                 boolean use_segments, boolean secure1, boolean secure2,
                                 String version, String flash_size_dest, String flash_freq_dest,
                                 int sha256_prepend, EspUploaderLogger extra
    ) throws IOException, NoSuchFieldException, IllegalAccessException {
        ELFFile e = new ELFFile(input);

        BaseFirmwareImage image;
        // auto maps to esp8266 here, and the ESP8266 image format then depends on version.
        chip = (Objects.equals(chip, "auto")) ? "esp8266" : chip;
        if (extra != null)
            extra.print("Creating " + chip + " image...");

        if (Objects.equals(chip, "esp32")) {
            image = new ESP32FirmwareImage(null);
            // For ESP32, secure1 wins when both pads are requested. The other ESP32-family chips
            // honour only secure2, and the ESP8266 formats ignore both.
            if (secure1) {
                image.secure_pad = "1";
            } else if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32s2")) {
            image = new ESP32S2FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32s3beta2")) {
            image = new ESP32S3BETA2FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32s3")) {
            image = new ESP32S3FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32c3")) {
            image = new ESP32C3FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32c6beta")) {
            image = new ESP32C6BETAFirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32h2beta1")) {
            image = new ESP32H2BETA1FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32h2beta2")) {
            image = new ESP32H2BETA2FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(chip, "esp32c2")) {
            image = new ESP32C2FirmwareImage(null);
            if (secure2)
                image.secure_pad = "2";
        } else if (Objects.equals(version, "1")) {
            // Among the ESP8266 formats, version 1 gives the ROM format, 2 the V2 format, and any
            // other value, null included, the V3 format.
            image = new ESP8266ROMFirmwareImage(null);
        } else if (Objects.equals(version, "2")) {
            image = new ESP8266V2FirmwareImage(null);
        } else {
            image = new ESP8266V3FirmwareImage(null);
        }
        image.entrypoint = e.entrypoint;

        Map<String, Integer> flash_modes = new HashMap<>();
        flash_modes.put("qio", 0);
        flash_modes.put("qout", 1);
        flash_modes.put("dio", 2);
        flash_modes.put("dout", 3);
        // flash_mode must be one of the four names. Any other value, null included, makes get
        // return null, and the byteValue call then throws NullPointerException.
        image.flash_mode = flash_modes.get(flash_mode).byteValue();

        if (!(chip.equals("esp8266"))) {
            image.min_rev = min_rev;
        }

        // A null flash_size leaves the MMU page size untouched.
        if (flash_size != null) {
            int flash_size_b = flash_size_bytes(flash_size);
            image.set_mmu_page_size(flash_size_b);
        }
        // use_segments picks the ELF program segments instead of the sections as image segments.
        image.segments = use_segments ? e.segments : e.sections;
        // The size and frequency codes are added into one header byte, the same combination
        // _update_image_flash_params uses.
        image.flash_size_freq = (byte) ESPLoader.parse_flash_size_arg(image.ROM_LOADER(), flash_size_dest);
        image.flash_size_freq += (byte) ESPLoader.parse_flash_freq_arg(image.ROM_LOADER(), flash_freq_dest);

        // A positive sha256_prepend stores the ELF SHA-256 on the image together with that offset;
        // zero or negative stores neither.
        if (sha256_prepend > 0) {
            image.elf_sha256 = e.sha256();
            image.elf_sha256_offset = sha256_prepend;
        }

        // Segments are counted before and after merge_adjacent_segments: 10 sections merged down
        // to 7 print Merged 3 ELF sections.
        int before = image.segments.length;
        image.merge_adjacent_segments();
        if (image.segments.length != before) {
            int delta = before - image.segments.length;
            if (extra != null)
                extra.print("Merged %d ELF section%s", delta, delta > 1 ? "s" : "");
        }

        // verify() runs before anything is written, and a null output takes
        // default_output_name(input).
        image.verify();
        output = (output == null) ? image.default_output_name(input) : output;
        image.save(output);
        if (extra != null)
            extra.print("Successfully created %s image.", chip);
    }

    public static void read_mac(ESPLoader esp, EspUploaderLogger extra) {
        String mac = esp.read_mac();

        if (extra != null)
            extra.print("MAC:" + mac);
    }

    /**
     * A chip whose chip_id() throws NotSupportedError falls back to printing the MAC.
     */
    public static void chip_id(ESPLoader esp, EspUploaderLogger extra) {
        try {
            int _id = esp.chip_id();
            if (extra != null) {
                extra.print("Chip ID: 0x%08x", _id);
            }
        } catch (NotSupportedError e) {
            if (extra != null)
                extra.print("Warning: %s has no Chip ID. Reading MAC instead.", esp.CHIP_NAME());
            read_mac(esp, extra);
        }
    }

    /**
     * @param esp  loader对象
     */
    public static void erase_flash(ESPLoader esp, EspUploaderLogger extra) {
        if (extra != null)
            extra.print("Erasing flash (this may take a while)...");
        // Elapsed time is measured around the single erase call and printed in seconds with one
        // decimal.
        long t = System.currentTimeMillis();
        esp.erase_flash();
        if (extra != null)
            extra.print("Chip erase completed successfully in %.1fs", (float) (System.currentTimeMillis() - t) / 1000);
    }


    /**
     * @param esp    loader 对象
     * @param offset 擦除开始地址
     * @param size   擦除大小
     */
    public static void erase_region(ESPLoader esp, int offset, int size, EspUploaderLogger extra) {
        if (extra != null)
            extra.print("Erasing region (may be slow depending on size)...");
        long t = System.currentTimeMillis();

        esp.erase_region(offset, size);
        if (extra != null)
            extra.print("Erase completed successfully in %.1f seconds.", (float) (System.currentTimeMillis() - t) / 1000);

    }

    /**
     * 调用loader的run()
     *
     * @param esp loader对象
     */
    public static void run(ESPLoader esp) {
        esp.run();
    }

    /**
     * Byte 0 is printed as the manufacturer, and bytes 1 and 2 form the device code; byte 2 also
     * keys the size lookup. An ID of 0x164020 prints Manufacturer: 20, Device: 4016 and Detected
     * flash size: 4MB.
     */
    public static void flash_id(ESPLoader esp, EspUploaderLogger extra) {
        int flash_id = esp.flash_id();
        if (extra != null)
            extra.print("Manufacturer: %02x", flash_id & 0xff);
        int flid_lowbyte = (flash_id >> 16) & 0xFF;
        if (extra != null)
            extra.print("Device: %02x%02x", (flash_id >> 8) & 0xFF, flid_lowbyte);
        if (extra != null)
            extra.print("Detected flash size: %s",
                    (DETECTED_FLASH_SIZES.get(flid_lowbyte) != null) ? DETECTED_FLASH_SIZES.get(flid_lowbyte) : "Unknown");

    }

    /**
     * 从Flash读取数据并保存到文件
     */
    public static void read_flash(ESPLoader esp, int addr, int size, String filename, EspUploaderLogger extra) throws IOException {
        // 记录读取 Flash 的开始时间
        long t = System.currentTimeMillis();
        // The callback prints the current count and its percentage, and starts a new line only
        // when current reaches total.
        byte[] data = esp.read_flash(addr, size, new CallableFunc() {
            @Override
            public void progress_fn(int current, int total) {
                print_overwrite(extra, String.format("%d (%d %%)", current, (int) ((double) current * 100 / total)), current == total);
            }
        });
        //计算读取的耗时，以毫秒为单位
        t = System.currentTimeMillis() - t;
        // Rate is bytes / seconds * 8 / 1000, so 1,048,576 bytes in 4000 ms gives about 2097.2
        // kbit/s.
        print_overwrite(extra, String.format("Read %d bytes at 0x%x in %.1f seconds (%.1f kbit/s)...",
                        Utils.len(data),
                        addr,
                        (float) t / 1000,
                        Utils.len(data) / ((float) t / 1000) * 8 / 1000
                ),
                true);
        // The output is opened rw and truncated, so a longer existing file is fully replaced.
        try (RandomAccessFile f = new RandomAccessFile(filename, "rw")) {
            f.setLength(0);
            //将 data 对象的内容写入到指定的文件中
            f.write(data);
        }
    }

    /**
     * 比较 Flash 中数据的MD5与指定的二进制文件，用于验证写入是否正确
     */
    public static void verify_flash(ESPLoader esp, List<FileFlashPrepare> addr_filename, String flash_size, String flash_mode, String flash_freq, boolean diff_only, EspUploaderLogger extra) throws IOException, NoSuchFieldException, IllegalAccessException {
        /** diff_only为true时，MD5不一致则读回Flash并列出不同的字节 */
        boolean differences = false;
        // Each file is checked on its own. A mismatch sets differences and moves on, and the
        // single Verify failed exception comes only after every file.
        for (FileFlashPrepare flash_file : addr_filename) {
            int address = flash_file.getAddress();

            RandomAccessFile argfile = flash_file.getArgfile();
            String f_name = flash_file.getFile().getName();
            // The file is read from its current position and then rewound. It is padded to 4 bytes
            // and header-patched as write_flash does for unencrypted files, so the digest covers
            // the bytes that were flashed.
            byte[] raw = new byte[(int) argfile.length()];
            argfile.read(raw);
            byte[] data = Utils.pad_to(raw, 4, (byte) 0xFF);
            argfile.seek(0);  // 重新定位回起点
            data = _update_image_flash_params(esp.CLASS_NAME(), address, flash_size, flash_mode, flash_freq, data, extra);
            int len = Utils.len(data);

            if (extra != null)
                extra.print("Verifying 0x%x (%d) bytes @ 0x%08x in flash against %s...", len, len, address, f_name);
            String flash_digest = esp.flash_md5sum(address, len);

            String file_digest = Utils.md5Hex(data);

            if (!Objects.equals(flash_digest, file_digest)) {
                if (!diff_only) {
                    if (extra != null)
                        extra.print("-- verify FAILED (digest mismatch)");
                } else {
                    // With diff_only, the padded length is read back from flash. A readback equal
                    // to the raw unpadded file throws IllegalStateException; otherwise every
                    // differing offset is collected.
                    byte[] flash = esp.read_flash(address, len, null);
                    if (Arrays.equals(flash, raw)) {
                        throw new IllegalStateException("Flash data is same but MD5 hex Mismatched ");
                    }

                    int[] diff = new int[len];
                    int diff_p = 0;
                    for (int i = 0; i < len; i++) {
                        if (flash[i] != data[i]) {
                            diff[diff_p] = i;
                            diff_p++;
                        }
                    }
                    // diff[0] is reported as the first difference, and each following line shows
                    // address, flash byte and file byte in hex.
                    if (extra != null)
                        extra.print("-- verify FAILED: %d differences, first @ 0x%08x", diff_p, diff[0] + address);
                    for (int i = 0; i < diff_p; i++) {
                        int d = diff[i];
                        byte flash_byte = flash[d];
                        byte file_byte = data[d];

                        if (extra != null)
                            extra.print("   %08x %02x %02x", address + d, flash_byte, file_byte);
                    }

                }
                differences = true;
                continue;
            }

            if (extra != null)
                extra.print("-- verify OK (digest matched)");
        }
        if (differences) {
            throw new RuntimeException("Verify failed.");
        }
    }

    public static void read_flash_status(ESPLoader esp, int bytes, EspUploaderLogger extra) {
        // read_status runs only when a logger is attached, because the call is part of the print
        // arguments.
        if (extra != null)
            extra.print("Status value: 0x%04x", esp.read_status(bytes));
    }

    public static void write_flash_status(ESPLoader esp, int bytes, short value, boolean non_volatile, EspUploaderLogger extra) {
        // The format width follows the byte count, so bytes = 2 yields 0x%04x. The value is masked
        // to bytes * 8 bits, e.g. (1 << 16) - 1 = 0xFFFF.
        String fmt = String.format("0x%%0%dx", bytes * 2);
        short new_status = (short) (value & ((1 << (bytes * 8)) - 1));
        // The initial and after reads happen only with a logger attached, while write_status below
        // always runs.
        if (extra != null)
            extra.print(String.format("Initial flash status: " + fmt, esp.read_status(bytes)));
        if (extra != null)
            extra.print(String.format("Setting flash status: " + fmt, new_status));
        esp.write_status(new_status, bytes, non_volatile);
        if (extra != null)
            extra.print(String.format("After flash status:   " + fmt, esp.read_status(bytes)));
    }


    /**
     * 获取安全信息
     *
     * @param esp loader对象
     */
    public void get_security_info(ESPLoader esp, EspUploaderLogger extra) {
        ChipSecurityInfo info = esp.get_security_info();
        if (extra != null)
            extra.print("Flags: " + info.getFlags() + " (" + Integer.toBinaryString(info.getFlags()) + ")");
        if (extra != null)
            extra.print("Flash_Crypt_Cnt: " + info.getFlash_crypt_cnt());
        if (extra != null)
            extra.print("Key_Purposes: " + Utils.bytesToHex(info.getKey_purposes()));
        // Chip ID and API version are printed only when both are present.
        if (info.getChip_id() != null && info.getApi_version() != null) {
            if (extra != null)
                extra.print("Chip_ID: " + info.getChip_id());
            if (extra != null)
                extra.print("Api_Version: " + info.getApi_version());
        }
    }

    /**
     * 将多个文件合并成一个二进制文件
     *
     * @param chip            芯片名
     * @param output          输出的二进制文件名
     * @param format          输出格式，目前只支持raw
     * @param target_offset   输出文件对应的Flash偏移
     * @param fill_flash_size 不为null时，将输出文件填充到该Flash大小
     * @param addr_filename   地址->文件
     * @param spi_size        写入镜像头的flash大小
     * @param spi_mode        写入镜像头的flash模式
     * @param spi_speed       写入镜像头的flash频率
     * @throws IOException            操作文件失败
     */
    public static void merge_bin(String chip, String output, String format, int target_offset,
                                 String fill_flash_size, List<FileFlashPrepare> addr_filename,
                                 String spi_size, String spi_mode, String spi_speed,
                                 EspUploaderLogger extra
    ) throws IOException {
        Class<?> chip_class;
        try {
            // Names are resolved through _chip_to_rom_loader, and auto or an unknown name is
            // rejected with the SUPPORTED_CHIPS list.
            chip_class = _chip_to_rom_loader(chip);
        } catch (Exception e) {
            String msg = (chip.equals("auto") ? "Please specify the chip argument" : "Invalid chip choice: " + chip)
                    + " (choose from " + Arrays.toString(SUPPORTED_CHIPS) + ")";
            throw new RuntimeException(msg);
        }


        // checkOverlapAddress already sorts addr_filename in place. The copy below is sorted again
        // and must not be empty.
        checkOverlapAddress(addr_filename);

        List<FileFlashPrepare> cp_addr_filename = new ArrayList<>();
        cp_addr_filename.addAll(addr_filename);
        if (cp_addr_filename.size() == 0) {
            throw new RuntimeException("No input files specified");
        }

        Collections.sort(cp_addr_filename, new Comparator<FileFlashPrepare>() {
            @Override
            public int compare(FileFlashPrepare lhs, FileFlashPrepare rhs) {
                if (lhs.getAddress() == rhs.getAddress())
                    return 0;
                else if (lhs.getAddress() > rhs.getAddress())
                    return 1;
                else
                    return -1;
            }
        });

        // The lowest address must not precede target_offset, because byte 0 of the output file
        // corresponds to that flash offset.
        int first_addr = cp_addr_filename.get(0).getAddress();
        if (first_addr < target_offset) {
            throw new RuntimeException(String.format("Output file target offset is 0x%x. Input file offset 0x%x is before this.", target_offset, first_addr));
        }

        if (!Objects.equals(format, "raw")) {
            throw new RuntimeException("This version of esptool only supports the 'raw' output format");
        }


        try (RandomAccessFile output_f = new RandomAccessFile(output, "rw")) {
            output_f.setLength(0);

            // Each image lands at file offset addr - target_offset, so with target 0x1000 a file
            // for 0x10000 is preceded by 0xFF up to offset 0xF000. Input files are read from their
            // current position.
            for (FileFlashPrepare flash_file : cp_addr_filename) {
                int addr = flash_file.getAddress();
                RandomAccessFile input_f = flash_file.getArgfile();
                pad_to(addr, target_offset, output_f); // 先填充到该文件的地址
                byte[] img = new byte[(int) input_f.length()];
                input_f.read(img);
                output_f.write(_update_image_flash_params(chip_class, addr, spi_size, spi_mode, spi_speed, img, extra));

            }
            // fill_flash_size pads with 0xFF up to that size counted from flash offset 0; 4MB with
            // target 0x1000 gives a 0x3FF000-byte file.
            if (fill_flash_size != null) {
                int end_addr = flash_size_bytes(fill_flash_size);

                pad_to(end_addr, target_offset, output_f);
            }


            if (extra != null)
                extra.print("Wrote 0x%x bytes to file %s, ready to flash to offset 0x%x",
                        output_f.getFilePointer(),
                        output,
                        target_offset);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void pad_to(int addr, int target_offset, RandomAccessFile output_f) throws IOException {
        // The pad length is addr - target_offset - current output length. For inputs the overlap
        // check keeps it non-negative, and a negative result throws NegativeArraySizeException.
        byte[] pad = new byte[(int) (addr - target_offset - output_f.getFilePointer())];
        Arrays.fill(pad, (byte) 0xff);
        output_f.write(pad);
    }

    /**
     * Rereads the file from position 0 through the class's (RandomAccessFile) constructor, runs
     * verify(), and restores the previous position. A RuntimeException thrown by the constructor
     * is unwrapped and rethrown; other constructor failures and a missing constructor are only
     * printed.
     */
    private static void verifyImageReal(Class<?> image_class, RandomAccessFile imagefile) throws IOException {
        int saved_pos = (int) imagefile.getFilePointer();
        imagefile.seek(0);
        try {
            Constructor<?> constructor = image_class.getConstructor(RandomAccessFile.class);
            BaseFirmwareImage image = (BaseFirmwareImage) constructor.newInstance(imagefile);
            image.verify();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } finally {
            imagefile.seek(saved_pos);
        }
    }

    private static void checkOverlapAddress(List<FileFlashPrepare> addr_filename) throws IOException {
        // The caller's list is sorted in place, and write_flash depends on this for its write
        // order.
        int PAGE_SIZE = 0x1000;
        Collections.sort(addr_filename, new Comparator<FileFlashPrepare>() {
            @Override
            public int compare(FileFlashPrepare lhs, FileFlashPrepare rhs) {
                if (lhs.getAddress() == rhs.getAddress())
                    return 0;
                else if (lhs.getAddress() > rhs.getAddress())
                    return 1;
                else
                    return -1;
            }
        });

        int pre_end = 0;
        for (FileFlashPrepare flash_file : addr_filename) {
            int addr = flash_file.getAddress();
            RandomAccessFile input_f = flash_file.getArgfile();
            String file = flash_file.getFile().getName();

            // end is the last byte of the final 0x1000 page the file touches; a 0x1800-byte file
            // at 0x1000 gives 0x2FFF.
            int end = ((~(PAGE_SIZE - 1)) & (addr + (int) input_f.length() + PAGE_SIZE - 1)) - 1;

            // A file overlaps when its page-aligned start is below the previous end. After the
            // file above, one at 0x2000 throws but 0x3000 passes, so two files never share a page.
            // pre_end starts at 0, so the first file cannot throw.
            if ((addr & ~(PAGE_SIZE - 1)) < pre_end) {
                throw new IllegalArgumentException(String.format("Detected overlap at address: 0x%x for file: %s", addr, file));
            }
            pre_end = end;
        }
    }

    /**
     * 根据size的大小计算时间
     */
    public static int timeout_per_mb(int seconds_per_mb, int size_bytes) {
        // Scale timeouts which are size-specific
        int result = seconds_per_mb * (size_bytes / 1000000);
        // size_bytes / 1000000 is integer division, so 2,500,000 bytes at 40000 per MB gives 2 *
        // 40000 = 80000. Anything under 1,000,000 bytes gives 0 and is raised to DEFAULT_TIMEOUT.
        if (result < DEFAULT_TIMEOUT) {
            return DEFAULT_TIMEOUT;
        }
        return result;
    }
}

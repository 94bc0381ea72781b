/*
 * Supplies a generic chip profile to the ESPLoader base. The name is "Espressif device" and a few
 * properties carry concrete values, while most other getters answer 0, -1, false, null or an empty
 * array. The constructor only forwards its arguments to ESPLoader, and every method returns a
 * fixed value without touching the port. Code that reads class, image, flash-size, text,
 * description or MAC values from this profile must cope with null.
 */
package com.quamenix.application.rom;

import com.quamenix.application.ESPLoader;
import com.quamenix.application.help.MemoryMap;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.transport.EspSerialPort;

import java.util.Map;

public class ESPDETECHROM extends ESPLoader {
    public ESPDETECHROM(EspSerialPort port, int baud, boolean trace, EspUploaderLogger logger ) {
        super(port, baud, trace,logger);
    }

    /**
     * 1024 bytes per flash write block, a sixteenth of the 0x4000 (16384) used by the stub
     * loaders.
     */
    public int FLASH_WRITE_SIZE() {
        return 0x400;
    }

    public boolean IS_STUB() {
        return false;
    }

    public String CHIP_NAME() {
        return "Espressif device";
    }

    /**
     * CLASS_NAME, BOOTLOADER_IMAGE and STUB_CLASS all return null, so this profile names no class,
     * image type or stub class.
     */
    public Class<?> CLASS_NAME() {
        return null;
    }

    public int chip_id() {
        return -1;
    }

    public int CHIP_DETECT_MAGIC_VALUE() {
        return 0;
    }

    public int UART_DATE_REG_ADDR() {
        return 0x60000078;
    }

    public Class<?> BOOTLOADER_IMAGE() {
        return null;
    }

    public Class<?> STUB_CLASS() {
        return null;
    }

    public int IMAGE_CHIP_ID() {
        return -1;
    }

    /**
     * Together with IROM_MAP_END this gives a 0x100000-byte (1 MiB) window: 0x40300000 minus
     * 0x40200000. The DROM window below is empty, with start and end both 0.
     */
    public int IROM_MAP_START() {
        return 0x40200000;
    }

    public int IROM_MAP_END() {
        return 0x40300000;
    }

    public int FLASH_ENCRYPTED_WRITE_ALIGN() {
        return 0;
    }

    /**
     * Empty rather than null, so a loop over the memory map runs zero times.
     */
    public MemoryMap[] MEMORY_MAP() {
        return new MemoryMap[0];
    }

    public int DROM_MAP_START() {
        return 0;
    }

    public int DROM_MAP_END() {
        return 0;
    }

    public int BOOTLOADER_FLASH_OFFSET() {
        return 0x0;
    }

    public Map<String, Integer> FLASH_SIZES() {
        return null;
    }

    public int DR_REG_SYSCON_BASE() {
        return 0x0;
    }

    public String[] OVERRIDE_VDDSDIO_CHOICES() {
        return new String[0];
    }

    /**
     * Reports encrypted download as disabled, while the key check answers false and the crypt
     * config is -1.
     */
    public boolean get_encrypted_download_disabled() {
        return true;
    }

    public boolean is_flash_encryption_key_valid() {
        return false;
    }

    public int get_flash_crypt_config() {
        return -1;
    }

    public int XTAL_CLK_DIVIDER() {
        return 0;
    }

    public int UART_CLKDIV_REG() {
        return 0x0;
    }

    /**
     * Two status bytes, the same length the stub loaders use.
     */
    public int STATUS_BYTES_LENGTH() {
        return 2;
    }

    public boolean FPGA_SLOW_BOOT() {
        return false;
    }

    public String get_chip_description() {
        return null;
    }

    public String[] get_chip_features() {
        return new String[0];
    }

    public int SPI_REG_BASE() {
        return 0;
    }

    public int SPI_USR_OFFS() {
        return 0;
    }

    public int SPI_USR1_OFFS() {
        return 0;
    }

    public int SPI_USR2_OFFS() {
        return 0;
    }

    public int SPI_W0_OFFS() {
        return 0;
    }

    public int SPI_MOSI_DLEN_OFFS() {
        return 0x0;
    }

    public int SPI_MISO_DLEN_OFFS() {
        return 0x0;
    }

    public int TEXT_START() {
        return 0;
    }

    public int ENTRY() {
        return 0;
    }

    public String ROM_DATA() {
        return null;
    }

    public int DATA_START() {
        return 0;
    }

    public String ROM_TEXT() {
        return null;
    }

    public int EFUSE_RD_REG_BASE() {
        return 0;
    }

    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG() {
        return 0;
    }

    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT() {
        return 0;
    }

    public void override_vddsdio(String new_voltage) {
        return;
    }

    public String read_mac() {
        return null;
    }

    /**
     * Answers 0 for every offset and size, whereas the ESP8266 stub returns the requested size
     * unchanged.
     */
    public int get_erase_size(int offset, int size) {
        return 0;
    }
}

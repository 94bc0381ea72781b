package com.quamenix.application.rom;

import com.quamenix.application.firmwareimage.ESP32H2BETA1FirmwareImage;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.stubloader.ESP32H2BETA1StubLoader;
import com.quamenix.application.transport.EspSerialPort;

/**
 * The ESP32-H2 beta 1 variant of ESP32C3ROM: the C3's efuse layout at another base, a 32MHz
 * crystal. ESP32H2BETA2ROM extends it. No flasher stub is served for it, so the stub is disabled.
 */
public class ESP32H2BETA1ROM extends ESP32C3ROM {

    public static final int IMAGE_CHIP_ID = 10;
    public static final int CHIP_DETECT_MAGIC_VALUE = 0xca26cc22;

    public final int EFUSE_BASE = 0x6001a000;
    /**
     * BLOCK0 at EFUSE_BASE + 0x30; the MAC and BLOCK1 at EFUSE_BASE + 0x44.
     */
    public final int EFUSE_RD_REG_BASE = EFUSE_BASE + 0x030;
    public final int MAC_EFUSE_REG = EFUSE_BASE + 0x044;

    public ESP32H2BETA1ROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        super(_portSerial, baud, trace_enabled, logger);
        this.stub_is_disabled = true;
    }

    @Override
    public int read_efuse(int index) {
        return read_reg(EFUSE_RD_REG_BASE + 4 * index);
    }

    @Override
    public int get_pkg_version() {
        return (read_efuse(3) >> 21) & 0x07;
    }

    @Override
    public int get_chip_revision() {
        return (read_efuse(3) >> 18) & 0x07;
    }

    @Override
    public int get_crystal_freq() {
        return 32;
    }

    @Override
    public String get_chip_description() {
        return CHIP_NAME() + " (revision " + get_chip_revision() + ")";
    }

    @Override
    public String[] get_chip_features() {
        return new String[]{"BLE", "IEEE802.15.4"};
    }

    @Override
    public String read_mac() {
        int mac0 = read_reg(MAC_EFUSE_REG);
        int mac1 = read_reg(MAC_EFUSE_REG + 4) & 0xffff;
        byte[] bytes = new byte[]{
                (byte) (mac1 >> 8), (byte) mac1,
                (byte) (mac0 >> 24), (byte) (mac0 >> 16), (byte) (mac0 >> 8), (byte) mac0
        };
        return _d2h(bytes[0]) + ":" + _d2h(bytes[1]) + ":" + _d2h(bytes[2]) + ":" + _d2h(bytes[3]) + ":" + _d2h(bytes[4]) + ":" + _d2h(bytes[5]);
    }

    @Override
    public boolean get_encrypted_download_disabled() {
        return (read_efuse(0) & EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT) != 0;
    }

    /**
     * As on the C3: a key block (purposes in BLOCK0 words 1 and 2) holds an XTS-AES-128 key.
     */
    @Override
    public boolean is_flash_encryption_key_valid() {
        for (int k = 0; k < 6; k++) {
            int word = k < 2 ? read_efuse(1) : read_efuse(2);
            int shift = k < 2 ? 24 + 4 * k : 4 * (k - 2);
            if (((word >> shift) & 0xf) == PURPOSE_VAL_XTS_AES128_KEY)
                return true;
        }
        return false;
    }

    @Override
    public Class<?> CLASS_NAME() {
        return ESP32H2BETA1ROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return ESP32H2BETA1StubLoader.class;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32H2BETA1FirmwareImage.class;
    }

    @Override
    public String CHIP_NAME() {
        return "ESP32-H2(beta1)";
    }

    @Override
    public int IMAGE_CHIP_ID() {
        return IMAGE_CHIP_ID;
    }

    @Override
    public int CHIP_DETECT_MAGIC_VALUE() {
        return CHIP_DETECT_MAGIC_VALUE;
    }

    @Override
    public int EFUSE_RD_REG_BASE() {
        return EFUSE_RD_REG_BASE;
    }

    @Override
    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG() {
        return EFUSE_RD_REG_BASE;
    }

    @Override
    public String ROM_TEXT() {
        return null;
    }

    @Override
    public String ROM_DATA() {
        return null;
    }
}

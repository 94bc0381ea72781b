/*
 * Describes the ESP32-S3 beta 2 to the loader by overriding ESP32S3ROM's hooks with this class's
 * constants, chip name and description, plus the stub loader and firmware image classes it pairs
 * with. The loader reads these values through the overridden methods, not through the static or
 * instance fields.
 */
package com.quamenix.application.rom;

import com.quamenix.application.firmwareimage.ESP32S3BETA2FirmwareImage;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.stubloader.ESP32S3BETA2StubLoader;
import com.quamenix.application.transport.EspSerialPort;

/**
 * The ESP32-S3 beta 2 variant of ESP32S3ROM: its own magic word, image chip id and efuse base.
 * No flasher stub is served for it, so the stub is disabled.
 */
public class ESP32S3BETA2ROM extends ESP32S3ROM {

    public static final int IMAGE_CHIP_ID = 4;
    public static final int CHIP_DETECT_MAGIC_VALUE = 0xeb004136;

    public final int EFUSE_BASE = 0x6001a000;
    /**
     * Read registers start 0x30 past the efuse base, at 0x6001a030; EFUSE_RD_REG_BASE() returns
     * this instead of ESP32S3ROM's value.
     */
    public final int EFUSE_RD_REG_BASE = EFUSE_BASE + 0x030;

    public ESP32S3BETA2ROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        super(_portSerial, baud, trace_enabled, logger);
        // Set only after the parent constructor has run, so it overrides any value that
        // constructor assigns.
        this.stub_is_disabled = true;
    }

    @Override
    public String get_chip_description() {
        // The revision is fetched anew on each call through the inherited get_chip_revision, so
        // building the description talks to the chip.
        return "ESP32-S3(beta2) (revision " + get_chip_revision() + ")";
    }

    @Override
    public Class<?> CLASS_NAME() {
        return ESP32S3BETA2ROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return ESP32S3BETA2StubLoader.class;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32S3BETA2FirmwareImage.class;
    }

    @Override
    public String CHIP_NAME() {
        return "ESP32-S3(beta2)";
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
    public String ROM_TEXT() {
        // No stub text or data is supplied for this chip; the null here goes with stub_is_disabled
        // set in the constructor.
        return null;
    }

    @Override
    public String ROM_DATA() {
        return null;
    }
}

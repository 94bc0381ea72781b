package com.quamenix.application.rom;

import com.quamenix.application.firmwareimage.ESP32H2BETA2FirmwareImage;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.stubloader.ESP32H2BETA2StubLoader;
import com.quamenix.application.transport.EspSerialPort;

/**
 * The ESP32-H2 beta 2: ESP32H2BETA1ROM with its own magic word and image chip id. No flasher stub
 * is served for it, so the stub is disabled.
 */
public class ESP32H2BETA2ROM extends ESP32H2BETA1ROM {

    public static final int IMAGE_CHIP_ID = 14;
    public static final int CHIP_DETECT_MAGIC_VALUE = 0xd7b73e80;

    public ESP32H2BETA2ROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        super(_portSerial, baud, trace_enabled, logger);
    }

    @Override
    public Class<?> CLASS_NAME() {
        return ESP32H2BETA2ROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return ESP32H2BETA2StubLoader.class;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32H2BETA2FirmwareImage.class;
    }

    @Override
    public String CHIP_NAME() {
        return "ESP32-H2(beta2)";
    }

    @Override
    public int IMAGE_CHIP_ID() {
        return IMAGE_CHIP_ID;
    }

    @Override
    public int CHIP_DETECT_MAGIC_VALUE() {
        return CHIP_DETECT_MAGIC_VALUE;
    }
}

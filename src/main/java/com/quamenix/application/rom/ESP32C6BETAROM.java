package com.quamenix.application.rom;

import com.quamenix.application.firmwareimage.ESP32C6BETAFirmwareImage;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.transport.EspSerialPort;

/**
 * The ESP32-C6 beta variant of ESP32C3ROM: its own magic word and image chip id, the C3's
 * registers and efuse layout. No flasher stub is served for it, so the stub is disabled and there
 * is no stub class.
 */
public class ESP32C6BETAROM extends ESP32C3ROM {

    public static final int IMAGE_CHIP_ID = 7;
    public static final int CHIP_DETECT_MAGIC_VALUE = 0x0da1806f;

    public ESP32C6BETAROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        super(_portSerial, baud, trace_enabled, logger);
        this.stub_is_disabled = true;
    }

    @Override
    public String get_chip_description() {
        String chip_name = get_pkg_version() == 0 ? "ESP32-C6" : "unknown ESP32-C6";
        return chip_name + " (beta, revision " + get_chip_revision() + ")";
    }

    @Override
    public String[] get_chip_features() {
        return new String[]{"WiFi 6", "BLE", "IEEE802.15.4"};
    }

    @Override
    public Class<?> CLASS_NAME() {
        return ESP32C6BETAROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return null;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32C6BETAFirmwareImage.class;
    }

    @Override
    public String CHIP_NAME() {
        return "ESP32-C6 BETA";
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
    public String ROM_TEXT() {
        return null;
    }

    @Override
    public String ROM_DATA() {
        return null;
    }
}

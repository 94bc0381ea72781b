package com.quamenix.application.firmwareimage;

import com.quamenix.application.rom.ESP32C6BETAROM;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Uses the ESP32 image layout unchanged; only the ROM class, and so its chip id and flash ranges,
 * differs.
 */
public class ESP32C6BETAFirmwareImage extends ESP32FirmwareImage {
    Class<?> ROM_LOADER = ESP32C6BETAROM.class;

    public ESP32C6BETAFirmwareImage(RandomAccessFile load_file) throws IOException, NoSuchFieldException, IllegalAccessException {
        super(load_file);
    }

    // returns the class directly since the field is not yet set while the super constructor runs
    @Override
    public Class<?> ROM_LOADER() {
        return ESP32C6BETAROM.class;
    }
}

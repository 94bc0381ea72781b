/*
 * Builds the ESP32C3 stub loader from an ESP32C3ROM instance by sharing its port, trace flag and
 * secure_download_mode. The overridden getters return the public fields, which gives stub mode
 * true, 16384-byte write blocks and a status length of 2.
 */
package com.quamenix.application.rom.stubloader;

import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.ESP32C3ROM;

public class ESP32C3StubLoader extends ESP32C3ROM {
    public  int FLASH_WRITE_SIZE = 0x4000;
    public  int STATUS_BYTES_LENGTH =  0x2;

    public  boolean IS_STUB = true;
    public ESP32C3StubLoader(ESP32C3ROM rom, EspUploaderLogger logger) {
        // The baud rate is always 115200 here and is never copied from rom.
        super(rom._port, 115200, rom._trace_enabled, logger);
        this.secure_download_mode = rom.secure_download_mode;
        this._port = rom._port;
        this._trace_enabled = rom._trace_enabled;

        this.flush_input();
    }

    @Override
    public boolean IS_STUB() {
       return IS_STUB;
    }

    @Override
    public int FLASH_WRITE_SIZE() {
        return FLASH_WRITE_SIZE;
    }

    @Override
    public int STATUS_BYTES_LENGTH() {
        return STATUS_BYTES_LENGTH;
    }
}

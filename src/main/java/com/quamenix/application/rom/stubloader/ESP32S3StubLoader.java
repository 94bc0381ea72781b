/*
 * Turns an ESP32S3ROM loader into its stub counterpart, sharing its port and copying its trace and
 * secure-download settings. The getters return the public fields, so blocks are 0x4000 bytes by
 * default and drop to 0x800 when rom uses USB.
 */
package com.quamenix.application.rom.stubloader;

import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.ESP32S3ROM;

public class ESP32S3StubLoader extends ESP32S3ROM {
    public  int FLASH_WRITE_SIZE = 0x4000;
    public  int STATUS_BYTES_LENGTH =  0x2;

    public  boolean IS_STUB = true;
    public ESP32S3StubLoader(ESP32S3ROM rom, EspUploaderLogger logger) {
        super(rom._port, 115200, rom._trace_enabled,logger);
        this.secure_download_mode = rom.secure_download_mode;
        this._port = rom._port;
        this._trace_enabled = rom._trace_enabled;

        this.flush_input();
        // The check runs after the fields are initialized. For example, over USB
        // FLASH_WRITE_SIZE() then returns 2048 instead of 16384, and ESP_RAM_BLOCK is also set to
        // 0x800.
        if(rom.uses_usb()){
            this.ESP_RAM_BLOCK = 0x800;
            this.FLASH_WRITE_SIZE = 0x800;
        }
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

/*
 * Creates the stub variant of an ESP32H2BETA1ROM loader on the same port, keeping that loader's
 * trace flag and secure-download setting. The getters read the public fields, so reassigning a
 * field changes the answer: by default true, 0x4000 and 2.
 */
package com.quamenix.application.rom.stubloader;

import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.ESP32H2BETA1ROM;

public class ESP32H2BETA1StubLoader extends ESP32H2BETA1ROM {
    public  int FLASH_WRITE_SIZE = 0x4000;
    public  int STATUS_BYTES_LENGTH =  0x2;

    public  boolean IS_STUB = true;
    public ESP32H2BETA1StubLoader(ESP32H2BETA1ROM rom, EspUploaderLogger logger) {
        // The rate passed up is a constant 115200 rather than rom's own rate.
        super(rom._port, 115200, rom._trace_enabled,logger);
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

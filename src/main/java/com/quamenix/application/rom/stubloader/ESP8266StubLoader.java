/*
 * Wraps an ESP8266ROM loader as its stub counterpart, sharing its port, trace flag and
 * secure-download setting. Unlike the other stub loaders it keeps the inherited
 * STATUS_BYTES_LENGTH() but overrides the erase-size calculation.
 */
package com.quamenix.application.rom.stubloader;

import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.ESP8266ROM;

public class ESP8266StubLoader extends ESP8266ROM {
    public int FLASH_WRITE_SIZE = 0x4000;
    public boolean IS_STUB = true;

    public ESP8266StubLoader(ESP8266ROM rom, EspUploaderLogger logger) {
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

    /**
     * Ignores offset and returns size as given. For example, offset 0x1000 with size 0x3000 yields
     * 0x3000.
     */
    @Override
    public int get_erase_size(int offset, int size) {

        return size;
    }

    @Override
    public int FLASH_WRITE_SIZE() {
        return FLASH_WRITE_SIZE;
    }
}

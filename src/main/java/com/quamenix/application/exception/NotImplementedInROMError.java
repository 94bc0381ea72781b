package com.quamenix.application.exception;

import com.quamenix.application.ESPLoader;

/**
 * A function that the chip's ROM loader lacks and only the flasher stub provides.
 */
public class NotImplementedInROMError extends RuntimeException {
    public NotImplementedInROMError(ESPLoader bootloader, String desc) {
        super(String.format("%s ROM does not support function %s.", bootloader.CHIP_NAME(), desc));
    }
}

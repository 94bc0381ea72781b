package com.quamenix.application.exception;

import com.quamenix.application.ESPLoader;

/**
 * A function that this chip does not have at all.
 */
public class NotSupportedError extends RuntimeException {
    public NotSupportedError(ESPLoader esp, String desc) {
        super(String.format("Function %s is not supported for %s.", desc, esp.CHIP_NAME()));
    }
}

/*
 * Logging contract: message printing with variable arguments, overwriting output, and progress
 * reports with an integer value.
 */
package com.quamenix.application.logger;

public interface EspUploaderLogger {
    void print(String message, Object... args);

    void print(boolean end, String message, Object... args);

    void print_overwrite(String message, boolean last);

    void writeProgress(String msg, int p);
}

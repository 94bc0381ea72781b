package com.quamenix.application.transport;

/**
 * Options for EspSerialPort.open. The ports keep the rate and line settings they were built with,
 * so no option is read.
 */
public class SerialOptions {
}

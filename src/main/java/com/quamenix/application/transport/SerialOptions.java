package com.quamenix.application.transport;

/**
 * Line settings for EspSerialPort.open: baud rate, data bits, stop bits and parity.
 */
public class SerialOptions {
    public int baudRate = 115200;
    public int dataBits = 8;
    public int stopBits = 1;
    public int parity = 0;
}

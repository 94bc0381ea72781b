package com.quamenix.application.transport;

/**
 * Name and rate of a port; its text is what "Serial port ..." prints.
 */
public class SerialPortInfo {
    private final String portName;
    private final int baudRate;

    public SerialPortInfo(String portName, int baudRate) {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    @Override
    public String toString() {
        return String.format("%s (%d baud)", portName, baudRate);
    }
}

/*
 * Replacement for usb-serial-for-android's UsbSerialPort (not served by any registry here): one
 * serial port of a driver. Timeouts are in milliseconds.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Returns the number of bytes read, 0 when nothing came within timeout. */
    int read(byte[] dest, int timeout) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void close() throws IOException;
}

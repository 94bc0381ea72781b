/*
 * Replacement for usb-serial-for-android's UsbSerialDriver (not served by any registry here):
 * a driver bound to one USB device, offering its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}

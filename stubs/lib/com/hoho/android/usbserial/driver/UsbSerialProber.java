/*
 * Replacement for usb-serial-for-android's UsbSerialProber (not served by any registry here):
 * finds the driver for a device from a ProbeTable; the default prober takes any device with a CDC
 * interface (communications class 2 or CDC data class 10) as CDC ACM.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(null);
    }

    /** Returns a driver for device, or null when none fits. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table != null ? table.findDriver(device) : null;
        for (int i = 0; table == null && i < device.getInterfaceCount(); i++) {
            int cls = device.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA)
                driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null)
            return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Replacement for usb-serial-for-android's ProbeTable (not served by any registry here): maps
 * vendor/product id pairs to driver classes.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<String, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public void addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(vendorId + ":" + productId, driverClass);
    }

    Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return drivers.get(device.getVendorId() + ":" + device.getProductId());
    }
}

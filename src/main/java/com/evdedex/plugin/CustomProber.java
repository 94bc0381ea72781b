package com.evdedex.plugin;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Used only after the default prober finds no driver, so it adds 0x16d0/0x087e without replacing
 * any default mapping.
 */
class CustomProber {
    // Maps an extra vendor/product id pair to the CDC ACM driver
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x16d0, 0x087e, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}

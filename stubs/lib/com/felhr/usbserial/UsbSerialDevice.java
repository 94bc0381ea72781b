/*
 * Replacement for felhr UsbSerial's UsbSerialDevice (not served by any registry here): felhr's
 * calls over the usb-serial-for-android replacement's CDC ACM port and read thread; failures are
 * printed, not thrown.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;

/**
 * Carries felhr's calls over one CDC ACM port; unlike felhr, which chooses an FTDI, CP210x, CH34x
 * or other driver from the device ids and returns null for unsupported devices,
 * createUsbSerialDevice always builds a CdcAcmSerialDriver and uses its first port.
 */
public class UsbSerialDevice implements UsbSerialInterface {
    private interface Call {
        void run() throws IOException;
    }

    private final UsbSerialPort port;
    private final UsbDeviceConnection connection;
    private SerialInputOutputManager reader;
    private int baudRate = 9600, dataBits = DATA_BITS_8, stopBits = STOP_BITS_1, parity = PARITY_NONE;

    private UsbSerialDevice(UsbSerialPort port, UsbDeviceConnection connection) {
        this.port = port;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice(new CdcAcmSerialDriver(device).getPorts().get(0), connection);
    }

    private static boolean call(Call c) {
        try {
            c.run();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void applyParameters() {
        call(() -> port.setParameters(baudRate, dataBits, stopBits, parity));
    }

    public boolean open() {
        return call(() -> port.open(connection));
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applyParameters();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applyParameters();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        applyParameters();
    }

    public void setParity(int parity) {
        this.parity = parity;
        applyParameters();
    }

    /** CDC ACM has no flow control to set. */
    public void setFlowControl(int flowControl) {
    }

    public void read(final UsbReadCallback callback) {
        reader = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                callback.onReceivedData(data);
            }

            @Override
            public void onRunError(Exception e) {
                e.printStackTrace();
            }
        });
        reader.start();
    }

    public void write(byte[] buffer) {
        // The write blocks for up to 5000 ms here. felhr's write instead queues the bytes for its
        // own write thread.
        call(() -> port.write(buffer, 5000));
    }

    public void setDTR(boolean state) {
        call(() -> port.setDTR(state));
    }

    public void setRTS(boolean state) {
        call(() -> port.setRTS(state));
    }

    public void close() {
        if (reader != null)
            reader.stop();
        reader = null;
        call(port::close);
    }
}

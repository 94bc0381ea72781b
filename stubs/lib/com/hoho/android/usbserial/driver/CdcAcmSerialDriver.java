/*
 * Replacement for usb-serial-for-android's CdcAcmSerialDriver (not served by any registry here):
 * CDC ACM over UsbDeviceConnection. Claims the communications (class 2) and data (class 10)
 * interfaces, sets baud and framing with SET_LINE_CODING and DTR/RTS with SET_CONTROL_LINE_STATE,
 * and moves data over the data interface's bulk IN and OUT endpoints. One port per device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Speaks CDC ACM through the raw connection for any device, where the library chooses among many
 * chip drivers. Port.open here does not reject a second open, and it does not handle devices whose
 * CDC function has a single interface.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control, data;
        private UsbEndpoint in, out;
        private boolean dtr, rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            this.connection = connection;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                    control = intf;
                else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                    data = intf;
            }
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true))
                throw new IOException("could not claim interfaces");
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint ep = data.getEndpoint(i); // the data interface has only bulk endpoints
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    in = ep;
                else
                    out = ep;
            }
        }

        /** A class request to the control interface (request type 0x21: host to device). */
        private void control(int request, int value, byte[] buffer) throws IOException {
            if (connection.controlTransfer(0x21, request, value, control.getId(), buffer, buffer == null ? 0 : buffer.length, 5000) < 0)
                throw new IOException("control transfer failed");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: dwDTERate (LE), bCharFormat (0: 1, 1: 1.5, 2: 2 stop bits), bParityType, bDataBits
            byte charFormat = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
            control(SET_LINE_CODING, 0, new byte[]{(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), charFormat, (byte) parity, (byte) dataBits});
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int offset = 0; offset < src.length; ) {
                int n = connection.bulkTransfer(out, src, offset, Math.min(src.length - offset, 16384), timeout);
                if (n <= 0)
                    throw new IOException("bulk OUT failed");
                offset += n;
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null)
                throw new IOException("port closed");
            return Math.max(c.bulkTransfer(in, dest, dest.length, timeout), 0);
        }

        private void lineState() throws IOException {
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            lineState();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            lineState();
        }

        @Override
        public void close() throws IOException {
            if (connection == null)
                throw new IOException("port not open");
            connection.releaseInterface(control);
            connection.releaseInterface(data);
            connection.close();
            connection = null;
        }
    }
}

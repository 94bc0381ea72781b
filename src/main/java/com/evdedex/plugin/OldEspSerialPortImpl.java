/*
 * Adapts a USB serial device from the felhr UsbSerial library to both EspSerialPort and
 * ISerialPortStream. The constructor opens the named device, sets the given baud, 8N1 and no flow
 * control, and registers mReadCallback, which queues every received byte in the bounded queue
 * data. readBytes drains that queue under serialPortLock with the same timeout rules as
 * EspSerialPortImpl, while writes, baud changes and DTR/RTS call the driver directly under the
 * lock. close releases the device; open then builds a new connection and UsbSerialDevice from the
 * stored device map before opening again.
 */
package com.evdedex.plugin;

import ArduinoUploader.ISerialPortStream;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.quamenix.application.transport.EspSerialPort;
import com.quamenix.application.transport.SerialOptions;
import com.quamenix.application.transport.SerialPortInfo;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class OldEspSerialPortImpl implements EspSerialPort, ISerialPortStream {
    protected UsbSerialDevice serialPort;
    protected String portName;
    protected int baudRate;
    protected int dataBit = UsbSerialInterface.DATA_BITS_8;
    protected int stopBit = UsbSerialInterface.STOP_BITS_1;
    protected int parityMode = UsbSerialInterface.PARITY_NONE;
    /**
     * Set only after serialPort.open() succeeds and cleared by close(); readBytes stops looping
     * once it is false.
     */
    protected volatile boolean is_open;
    private UsbDeviceConnection connection;
    final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
    /**
     * Up to 16384 received bytes as 0..255; put in the callback blocks while it is full.
     */
    protected ArrayBlockingQueue<Integer> data = new ArrayBlockingQueue<Integer>(DEFAULT_READ_BUFFER_SIZE);
    private int readTimeout = 0;
    private int writeTimeout = 0;
    private UsbManager usbManager;
    HashMap<String, UsbDevice> usbDevices;
    /**
     * Guards serialPort, baudRate, the timeouts and readBytes' draining of data.
     */
    private Object serialPortLock = new Object();

    public OldEspSerialPortImpl(Context context, String name, int baudRate) {
        this.baudRate = baudRate;
        this.portName = name;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbDevices = usbManager.getDeviceList();
        UsbDevice device = usbDevices.get(portName);
        connection = usbManager.openDevice(device);
        // createUsbSerialDevice chooses the driver for the device itself, so there is no prober
        // step as in EspSerialPortImpl.
        serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);

        synchronized (serialPortLock) {
            // A failed open leaves is_open false.
            if (!serialPort.open())
                return;
            serialPort.setBaudRate(this.baudRate);
            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
            is_open = true;
            data.clear();
            // read() registers the callback last, after clear(), so no byte it delivers is wiped
            // by that clear.
            serialPort.read(mReadCallback);
        }
    }

    @Override
    public int writeBytes(byte[] buffer, int count) {
        synchronized (serialPortLock) {
            byte[] data = new byte[count];
            System.arraycopy(buffer, 0, data, 0, count);
            // count is returned whatever the driver does with the data; no error value is passed
            // back.
            serialPort.write(data);
            return count;
        }
    }

    /**
     * Sends count bytes from buffer[start], e.g. start 4 and count 3 sends buffer[4..6].
     */
    public int writeBytes(byte[] buffer, int count, int start) {
        synchronized (serialPortLock) {
            byte[] data = new byte[count];
            System.arraycopy(buffer, start, data, 0, count);
            serialPort.write(data);
            return count;
        }
    }

    @Override
    public int readBytes(byte[] buffer, int count) {
        // The lock is held for the whole read. A poll that times out ends the read with the bytes
        // copied so far, or -1 if there are none; with readTimeout 0, an empty queue ends it at once.
        synchronized (serialPortLock) {
            int ii = 0;
            int bytesRead = 0;
            // An interrupt during poll is swallowed and the same slot is polled again. Example:
            // readTimeout 50 with three bytes queued and count 8 returns 3 after the fourth poll
            // waits 50 ms.
            while (is_open && ii < count) {
                try {
                    // A poll timeout yields null, which unboxing turns into a NullPointerException
                    int value = data.poll(this.readTimeout, TimeUnit.MILLISECONDS);
                    if (value != -1) {
                        buffer[ii] = (byte) value;
                        bytesRead++;
                        ii++;
                    } else {
                        return -1;
                    }
                } catch (InterruptedException _e) {
                } catch (NullPointerException _e) {
                    return bytesRead > 0 ? bytesRead : -1;
                }
            }
            return bytesRead;
        }
    }

    /**
     * count is an end index, not a length: start 2 and count 5 reads at most 3 bytes into
     * buffer[2..4] and returns that number.
     */
    public int readBytes(byte[] buffer, int count, int start) {
        synchronized (serialPortLock) {
            int ii = start;
            int bytesRead = 0;
            while (is_open && ii < count) {
                try {
                    int value = data.poll(this.readTimeout, TimeUnit.MILLISECONDS);
                    if (value != -1) {
                        buffer[ii] = (byte) value;
                        ii++;
                        bytesRead++;
                    } else {
                        return -1;
                    }
                } catch (InterruptedException _e) {
                } catch (NullPointerException _e) {
                    return bytesRead > 0 ? bytesRead : -1;
                }
            }
            return bytesRead;
        }
    }


    @Override
    public SerialPortInfo getInfo() {
        return new SerialPortInfo(this.portName, this.baudRate);
    }

    @Override
    public void setComPortTimeouts(int readTimeout, int writeTimeout) {
        synchronized (serialPortLock) {
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
        }
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        synchronized (serialPortLock) {
            this.readTimeout = readTimeout;
        }
    }

    @Override
    public int getReadTimeout() {
        synchronized (serialPortLock) {
            return this.readTimeout;
        }
    }

    @Override
    public void setWriteTimeout(int writeTimeout) {
        synchronized (serialPortLock) {
            this.writeTimeout = writeTimeout;
        }
    }

    @Override
    public void open(SerialOptions serialOptions) {
        synchronized (serialPortLock) {
            if (!is_open) {
                // close() closed the connection, so a reopen takes a new one. Reopening sends only
                // baud and flow control; data bits, stop bits and parity are not set again here.
                if (connection == null) {
                    connection = usbManager.openDevice(usbDevices.get(portName));
                    serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevices.get(portName), connection);
                }
                // A failed open returns with is_open false; the new connection stays, so the next
                // open() tries it again without asking UsbManager.
                if (!serialPort.open())
                    return;
                serialPort.setBaudRate(this.baudRate);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                is_open = true;
                data.clear();
                // Each reopen registers mReadCallback on the new UsbSerialDevice.
                serialPort.read(mReadCallback);
            }
        }
    }

    @Override
    public void changeBaud(int baudRate) {
        // The rate is stored and sent at once; a reopen later sends this stored rate.
        synchronized (serialPortLock) {
            this.baudRate = baudRate;
            serialPort.setBaudRate(this.baudRate);
        }
    }

    @Override
    public int getBaud() {
        synchronized (serialPortLock) {
            return this.baudRate;
        }
    }

    @Override
    public void setDTR(boolean b) {
        synchronized (serialPortLock) {
            // Goes straight to the driver; no result reaches the caller.
            serialPort.setDTR(b);
        }
    }

    @Override
    public void setRTS(boolean b) {
        synchronized (serialPortLock) {
            serialPort.setRTS(b);
        }
    }

    @Override
    public void close() {
        synchronized (serialPortLock) {
            // is_open goes false first so read loops stop; bytes already in data stay until open()
            // or flushData clears them.
            is_open = false;
            serialPort.close();
            // A null connection makes the next open() build a new connection and UsbSerialDevice.
            connection = null;
        }
    }

    @Override
    public void flushData() {
        // Drops every byte the callback queued that readBytes has not taken.
        data.clear();
    }

    @Override
    public int bytesAvailable() {
        synchronized (serialPortLock) {
            return data.size();
        }
    }

    private UsbSerialInterface.UsbReadCallback mReadCallback =
            new UsbSerialInterface.UsbReadCallback() {
                @Override
                public void onReceivedData(byte[] received) {
                    // Called by the library with each received chunk; b & 0xff queues the unsigned
                    // value, e.g. byte 0xF0 (-16) becomes 240, and an interrupt during a blocked
                    // put drops that byte.
                    for (byte b : received) {
                        try {
                            data.put(b & 0xff);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
}

/*
 * Connects the EspSerialPort transport to a USB serial device through usb-serial-for-android. The
 * constructor looks the device up by name, takes a driver from the default prober or CustomProber,
 * opens its first port at the given baud with 8N1, and starts a SerialInputOutputManager whose
 * listener queues each received byte in data. readBytes drains that queue with per-byte timeouts,
 * while writes, baud changes and DTR/RTS go straight to the port, all under serialPortLock. close
 * stops the reader and drops the connection so open can rebuild both; methods that touch
 * serialPort need a constructor that found a driver.
 */
package com.evdedex.plugin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.quamenix.application.transport.EspSerialPort;
import com.quamenix.application.transport.SerialOptions;
import com.quamenix.application.transport.SerialPortInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EspSerialPortImpl implements EspSerialPort {
    protected String portName;
    protected UsbSerialPort serialPort;
    protected int baudRate;
    protected int dataBit = UsbSerialPort.DATABITS_8;
    protected int stopBit = UsbSerialPort.STOPBITS_1;
    protected int parityMode = UsbSerialPort.PARITY_NONE;
    /**
     * True only from a successful open in the constructor or open() until close(); read loops end
     * once it is false.
     */
    protected volatile boolean is_open;
    private UsbDeviceConnection connection;
    final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
    /**
     * Holds received bytes as 0..255 for up to 16384 entries; when full, the listener's put blocks
     * the SerialInputOutputManager thread until readBytes or flushData makes room.
     */
    protected ArrayBlockingQueue<Integer> data = new ArrayBlockingQueue<Integer>(DEFAULT_READ_BUFFER_SIZE);
    /**
     * Milliseconds each poll in readBytes waits for a byte; 0 means a poll does not wait.
     */
    private int readTimeout = 0;
    private SerialInputOutputManager usbIoManager;
    private UsbManager usbManager;
    HashMap<String, UsbDevice> usbDevices;
    private int writeTimeout = 0;
    /**
     * Guards serialPort, the timeouts and reads of data; the listener fills data without it and
     * relies on the queue's own locking.
     */
    private Object serialPortLock = new Object();

    /**
     * name is a key of UsbManager.getDeviceList(). With no such device, no driver, no permission or
     * a failed open, the constructor returns early and is_open stays false.
     */
    public EspSerialPortImpl(Context context, String name, int baudRate) {
        this.baudRate = baudRate;
        this.dataBit = UsbSerialPort.DATABITS_8;
        this.stopBit = UsbSerialPort.STOPBITS_1;
        this.parityMode = UsbSerialPort.PARITY_NONE;
        this.portName = name;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device map is read once here; open() later looks the port up in this same map, so a
        // device attached afterwards under a new name is not seen.
        usbDevices = usbManager.getDeviceList();
        UsbDevice device = usbDevices.get(portName);
        if (device == null) {
            Log.w("SerialPortStreamImpl", "connection failed: device not found");
            return;
        }
        // The default prober covers the library's known chips; the custom table with its one extra
        // vendor/product pair is tried only when that finds nothing.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        if (driver == null) {
            Log.w("SerialPortStreamImpl", "connection failed: no driver for device");
            return;
        }
        // Only the first port of the driver is used.
        serialPort = driver.getPorts().get(0);
        connection = usbManager.openDevice(device);
        if (connection == null) {
            // openDevice gives null when the app lacks USB permission, and hasPermission separates
            // that case from other failures in the log.
            if (!usbManager.hasPermission(driver.getDevice())) {
                Log.w("SerialPortStreamImpl", "connection failed: permission denied");
            } else {
                Log.w("SerialPortStreamImpl", "connection failed: open failed");
            }
            return;
        }
        synchronized (serialPortLock) {
            try {
                // The port must be open before setParameters. is_open is set only after the reader
                // starts, so an IOException leaves it false and closes the port again.
                serialPort.open(connection);
                serialPort.setParameters(this.baudRate, this.dataBit, this.stopBit, this.parityMode);
                usbIoManager = new SerialInputOutputManager(serialPort, mReadCallback);
                usbIoManager.start();
                is_open = true;
                data.clear();
            } catch (IOException e) {
                e.printStackTrace();
                // close() stops the reader just started, closes the port and nulls connection, so
                // a later open() asks UsbManager for a new one.
                close();
            }
        }
    }

    @Override
    public int writeBytes(byte[] buffer, int count) {
        synchronized (serialPortLock) {
            // write takes a whole array, so exactly count bytes are copied out. A failed write
            // returns -1.
            byte[] data = new byte[count];
            System.arraycopy(buffer, 0, data, 0, count);
            try {
                // The timeout is in milliseconds; 0, the default, waits without limit.
                serialPort.write(data, writeTimeout);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            return count;
        }
    }

    /**
     * Writes count bytes starting at buffer[start], e.g. start 4 and count 3 sends buffer[4..6]; a
     * range past the array end throws from arraycopy instead of returning -1.
     */
    public int writeBytes(byte[] buffer, int count, int start) {
        synchronized (serialPortLock) {
            byte[] data = new byte[count];
            System.arraycopy(buffer, start, data, 0, count);
            try {
                serialPort.write(data, writeTimeout);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            return count;
        }
    }

    /**
     * The lock is held through every poll, so writes, close() and setters on other threads wait
     * until the read ends. Example: readTimeout 100, count 4, two bytes queued and no more
     * arriving gives 2 after the third poll waits 100 ms.
     */
    @Override
    public int readBytes(byte[] buffer, int count) {
        synchronized (serialPortLock) {
            int ii = 0;
            int bytesRead = 0;
            // A single poll that waits readTimeout ms with nothing queued ends the read with the
            // bytes copied so far, or -1 if there are none. With readTimeout 0, an empty queue
            // ends it at once. An interrupt is swallowed and the same slot is polled again.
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
     * Fills buffer from index start, with count acting as an end index: start 2 and count 5 reads
     * at most 3 bytes into buffer[2..4] and returns how many were read.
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

    /**
     * Does nothing while is_open; otherwise reopens the stored port with the stored baudRate and
     * 8N1 settings and a fresh reader.
     */
    @Override
    public void open(SerialOptions serialOptions) {
        synchronized (serialPortLock) {
            if (!is_open) {
                try {
                    // close() lets the driver close the connection, so a reopen needs a new one.
                    if (connection == null)
                        connection = usbManager.openDevice(usbDevices.get(portName));
                    serialPort.open(connection);
                    serialPort.setParameters(this.baudRate, this.dataBit, this.stopBit, this.parityMode);
                    // The previous reader is detached before stopping so a stopping reader has no
                    // listener to hand bytes to.
                    if (usbIoManager != null) {
                        usbIoManager.setListener(null);
                        usbIoManager.stop();
                    }
                    usbIoManager = new SerialInputOutputManager(serialPort, mReadCallback);
                    usbIoManager.start();
                    is_open = true;
                    data.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }
            }
        }
    }

    @Override
    public void changeBaud(int baudRate) {
        // The rate is stored before setParameters, so a failure still changes getBaud and getInfo,
        // and the next open() sends the stored value.
        synchronized (serialPortLock) {
            this.baudRate = baudRate;
            try {
                serialPort.setParameters(this.baudRate, this.dataBit, this.stopBit, this.parityMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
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
        // Failures are printed only; the caller gets no sign that the line did not change.
        synchronized (serialPortLock) {
            try {
                serialPort.setDTR(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRTS(boolean b) {
        synchronized (serialPortLock) {
            try {
                serialPort.setRTS(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        // is_open goes false first so read loops stop; queued bytes stay in data until open() or
        // flushData clears them.
        synchronized (serialPortLock) {
            is_open = false;
            if (usbIoManager != null) {
                // The listener is removed before stop so late bytes from the ending reader are not
                // queued.
                usbIoManager.setListener(null);
                usbIoManager.stop();
            }
            usbIoManager = null;
            try {
                serialPort.close();
            } catch (IOException ignored) {

            }
            // Dropping connection is what makes open() request a new one from UsbManager.
            connection = null;
        }
    }

    @Override
    public void flushData() {
        synchronized (serialPortLock) {
            data.clear();
        }
    }

    @Override
    public int bytesAvailable() {
        synchronized (serialPortLock) {
            return data.size();
        }
    }

    private SerialInputOutputManager.Listener mReadCallback =
            new SerialInputOutputManager.Listener() {

                // Only logs; is_open is left true, so readBytes then ends through poll timeouts
                // once the queue is empty.
                @Override
                public void onRunError(Exception e) {
                    Log.e("SerialPortStreamImpl", "connection lost: " + e.getMessage());
                }

                @Override
                public void onNewData(byte[] received) {
                    for (byte b : received) {
                        try {
                            // b & 0xff queues the unsigned value, e.g. byte 0xF0 (-16) becomes
                            // 240, which readBytes casts back; an interrupt during a blocked put
                            // drops that byte.
                            data.put(b & 0xff);
                        } catch (InterruptedException e) {
                        }
                    }
                }

            };
}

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

import java.io.IOException;
import java.util.HashMap;

/**
 * Helper class that wraps the USB-connected serial port device
 */
public class SerialPortMonitorImpl
{

    /**
     * Written only while holding serialPortLock; being volatile, a read made without the lock
     * still sees the latest value.
     */
    protected volatile boolean is_open; // Is USB Serial port open

    // Below are the default parameters for the Serialport Monitor
    protected int baudRate;
    protected int dataBit = UsbSerialPort.DATABITS_8;
    protected int stopBit = UsbSerialPort.STOPBITS_1;
    protected int parityMode = UsbSerialPort.PARITY_NONE;

    private int readTimeout = 0;
    private int writeTimeout = 0;

    private Context mContext;
    protected UsbSerialPort serialPort;
    private UsbManager usbManager;

    private SerialInputOutputManager.Listener mReadCallback;
    HashMap<String,UsbDevice> usbDevices;
    private UsbDeviceConnection connection;

    protected String portName; //Serial port name
    final int DEFAULT_READ_BUFFER_SIZE = 16 * 1024;
    /**
     * Construction function of the SerialPortMonitor object
     *
     * @param portName Serial Port Name
     * @param baudRate Serial Port Baudrate
     * @param callback Msg callback function
     */
    public SerialPortMonitorImpl(Context context, String portName, int baudRate, SerialInputOutputManager.Listener callback)
    {
        this.baudRate = baudRate;
        this.mContext = context;
        this.dataBit = UsbSerialPort.DATABITS_8;
        this.stopBit = UsbSerialPort.STOPBITS_1;
        this.parityMode = UsbSerialPort.PARITY_NONE;
        this.mReadCallback = callback;
        this.portName = portName;

        usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        usbDevices = usbManager.getDeviceList();
        UsbDevice device = usbDevices.get(this.portName);
        if (device == null) {
            Log.w("SerialPortMonitorImpl", "connection failed: device not found");
            return;
        }

        // Find a driver for the selected device, falling back to the custom prober.
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device);
        }
        if (driver == null) {
            Log.w("SerialPortMonitorImpl", "connection failed: no driver for device");
            return;
        }

        // Only port 0 is used, and any other ports on the device are ignored.
        serialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
        connection = usbManager.openDevice(device);

        // On this return, or the one above, the constructor leaves connection, and possibly
        // serialPort, null.
        if (connection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                Log.w("SerialPortMonitorImpl", "connection failed: permission denied");
            }else {
                Log.w("SerialPortMonitorImpl", "connection failed: open failed");
            }
            return;
        }
    }

    /**
     * Set Baudrate
     * @param baudrate baudrate (9600, 115200, etc)
     */
    public void setBaudRate(int baudrate)
    {
        this.baudRate = baudrate;
        synchronized (serialPortLock) {
            try {
                // setParameters always receives all four stored values together, so every setter
                // re-sends the full configuration.
                serialPort.setParameters(baudRate,dataBit,stopBit,parityMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set Read timeout parameter (at least 200)
     * @param timeout time out time
     */
    public void setReadTimeout(int timeout)
    {
        synchronized (serialPortLock) {
            // Values below 200 are raised to 200, so 50 becomes 200 while 500 stays 500.
            if (timeout < 200) {
                this.readTimeout = 200;
            }
            else {
                this.readTimeout = timeout;
            }
        }
    }

    public void setWriteTimeout(int timeout)
    {
        synchronized (serialPortLock) {
            this.writeTimeout = timeout;
        }
    }

    /**
     * Open the SerialPort
     * @throws IOException failed to open serial port
     */
    public void open() throws IOException {
        synchronized (serialPortLock) {
            if(is_open)
                return;

            try {
                // close() lets the driver close the connection, so a reopen needs a new one.
                if (connection == null)
                    connection = usbManager.openDevice(usbDevices.get(portName));
                serialPort.open(connection);
                serialPort.setParameters(baudRate,dataBit,stopBit,parityMode);

                // Any earlier manager is stopped before a new one starts, so two background
                // readers never feed the callback at once. Its listener is cleared first so it
                // stops delivering data to the callback.
                if (usbIoManager != null) {
                    usbIoManager.setListener(null);
                    usbIoManager.stop();
                }

                // With no callback, no background reader is started, and the port is only used for
                // writes and control lines.
                if(mReadCallback != null){
                    usbIoManager = new SerialInputOutputManager(serialPort);
                    usbIoManager.setListener(mReadCallback);
                    usbIoManager.start();
                }

                // This is set only after open, parameters and reader setup have all succeeded.
                this.is_open = true;
            } catch (IOException e) {
                // close() clears is_open and stops the reader before the original error is
                // rethrown. If close() itself throws, that exception propagates instead.
                close();
                throw e;
            }
        }
    }

    /**
     * Close USB Serial Port
     * @throws IOException failed to close
     */
    public void close() throws IOException {
        synchronized (serialPortLock) {
            // This is cleared before anything can throw, so the monitor counts as closed even if
            // serialPort.close() fails.
            this.is_open = false;

            if (usbIoManager != null) {
                usbIoManager.setListener(null);
                usbIoManager.stop();
            }
            // Nulled so a later open() does not stop an already stopped manager.
            usbIoManager = null;
            connection = null;

            try {
                serialPort.close();
            } catch (IOException e) {
                throw e;
            }
        }
    }

    /**
     * Set DTR pin (Data Terminal Ready pin from the device)
     * @param enable   True/False
     */
    public void setDtrEnable(boolean enable)
    {
        synchronized (serialPortLock) {
            try {
                serialPort.setDTR(enable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set RTS pin (Request to Send pin from the device)
     * @param enable   True/False
     */
    public void setRtsEnable(boolean enable)
    {
        synchronized (serialPortLock) {
            try {
                serialPort.setRTS(enable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set number of data bits
     * @param numDataBits
     */
    public void setNumDataBits(int numDataBits)
    {
        synchronized (serialPortLock) {
            this.dataBit = numDataBits;

            try {
                serialPort.setParameters(baudRate,dataBit,stopBit,parityMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set number of stop bits
     * @param stopbit
     */
    public void setNumStopBits(int stopbit)
    {
        synchronized (serialPortLock) {
            this.stopBit = stopbit;

            try {
                serialPort.setParameters(baudRate,dataBit,stopBit,parityMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set parity mode
     * @param parity Parity mode
     */
    public void setParity(int parity)
    {
        synchronized (serialPortLock) {

            this.parityMode = parity;

            try {
                serialPort.setParameters(baudRate,dataBit,stopBit,parityMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private SerialInputOutputManager  usbIoManager;
    /**
     * One lock serializes opening, closing, configuration and writes on the port.
     */
    private Object serialPortLock = new Object();
    /**
     * Write bytes to the serial port (RX from device's perspective)
     * Send a series of bytes out through serial port
     * @param buffer    buffer to send
     * @param count     length of buffer to send
     * @param offset    offset to start sending from
     * @return          the number of bytes sent, or -1 when the write failed
     */
    public int writeBytes(byte[] buffer, int count, int offset) {
        // The timeout set by setWriteTimeout is used; 0, the default, waits without limit.
        return writeBytes(buffer, count, offset, writeTimeout);
    }

    public int writeBytes(byte[] buffer, int count, int offset, int timeout) {
        synchronized (serialPortLock) {
            // The slice is copied so write() gets an array starting at index 0 that is exactly
            // count long. For example, offset 4 and count 10 sends buffer[4] through buffer[13].
            // arraycopy throws IndexOutOfBoundsException if offset plus count exceeds
            // buffer.length.
            byte[] data = new byte[count];
            System.arraycopy(buffer, offset, data, 0, count);

            try {
                this.serialPort.write(data, timeout);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            return count;
        }
    }

}

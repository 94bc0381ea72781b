/*
 * Replacement for usb-serial-for-android's SerialInputOutputManager (not served by any registry
 * here): a read thread that hands each non-empty read of a port to a listener until stopped.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Only reads the port. The library's manager also has a writeAsync queue that its run loop sends.
 */
public class SerialInputOutputManager implements Runnable {
    /** Short, so stop() ends the thread soon. */
    private static final int READ_TIMEOUT = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port) {
        this(port, null);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer, READ_TIMEOUT);
                Listener l = listener;
                if (n > 0 && l != null)
                    l.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            Listener l = listener;
            if (running && l != null)
                l.onRunError(e);
        }
    }
}

/*
 * Stand-in for a USB board (not real hardware): the custom UsbDeviceConnection shadow hands it what
 * the host writes and the line state it sets, and answers bulk IN reads from what it sends.
 */
package standin;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class Board {
    private final LinkedBlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
    protected boolean dtr;
    protected boolean rts;
    protected int baud;

    /** Bytes the host wrote (bulk OUT). */
    public abstract void received(byte[] data);

    /** SET_CONTROL_LINE_STATE: the host changed DTR and RTS. */
    public void lineState(boolean dtr, boolean rts) {
        this.dtr = dtr;
        this.rts = rts;
    }

    /** SET_LINE_CODING: the host changed the baud rate. */
    public void lineCoding(int baud) {
        this.baud = baud;
    }

    /** Queues bytes for the host to read. */
    protected void send(byte[] data) {
        synchronized (toHost) { // a read that wakes on the first byte takes the rest too
            for (byte b : data)
                toHost.add(b);
        }
    }

    /** Drops what the host has not read yet, as a reset does. */
    protected void clearOutput() {
        toHost.clear();
    }

    /**
     * Answers a bulk IN read: waits up to timeoutMs (0: no limit) for the first byte, then takes
     * what is queued, at most length bytes. Returns 0 when nothing came in time.
     */
    public int read(byte[] dest, int length, int timeoutMs) {
        try {
            Byte first = timeoutMs > 0 ? toHost.poll(timeoutMs, TimeUnit.MILLISECONDS) : toHost.take();
            if (first == null)
                return 0;
            dest[0] = first;
            int n = 1;
            Byte next;
            synchronized (toHost) {
                while (n < length && (next = toHost.poll()) != null)
                    dest[n++] = next;
            }
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /**
     * What the board holds, one line per flashed region in address order, as
     * String.format("offset 0x%x, length %d, md5 %s", offset, length, lowercaseHexMd5).
     */
    public List<String> regions() {
        return Collections.emptyList();
    }
}

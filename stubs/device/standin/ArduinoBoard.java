/*
 * Stand-in for an Arduino board (not real hardware): after the DTR reset its bootloader answers the
 * STK500v1 subset the uploader uses (sync, load address, program page, read page, leave) into a
 * flash array of the model's sketch size, at the model's baud rate only; otherwise it echoes.
 */
package standin;

import ArduinoUploader.Hardware.ArduinoModel;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArduinoBoard extends Board {
    private static final int INSYNC = 0x14, OK = 0x10, NOSYNC = 0x15, EOP = 0x20;
    private final ArduinoModel model;
    private final byte[] flash;
    private final boolean[] written;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean bootloader;
    private int address;

    /** An Uno R3 (board codes 0 and 2). */
    public ArduinoBoard() {
        this(ArduinoModel.UnoR3);
    }

    public ArduinoBoard(ArduinoModel model) {
        this.model = model;
        flash = new byte[model.getFlashSize()];
        Arrays.fill(flash, (byte) 0xFF);
        written = new boolean[flash.length / model.getPageSize()];
    }

    @Override
    public synchronized void lineState(boolean dtr, boolean rts) {
        if (dtr && !this.dtr) {
            bootloader = true;
            pending.reset();
            clearOutput();
        }
        super.lineState(dtr, rts);
    }

    @Override
    public synchronized void received(byte[] data) {
        if (!bootloader) {
            send(data);
            return;
        }
        if (baud != model.getBaudRate())
            return;
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int at = 0;
        while (at < buf.length) {
            int cmd = buf[at] & 0xFF;
            int left = buf.length - at;
            // Any other command byte is consumed alone with no reply, unlike an STK500v1
            // bootloader, which answers commands such as get parameter (0x41) or read signature
            // (0x75).
            int len = cmd == 0x30 || cmd == 0x51 ? 2 : cmd == 0x55 ? 4 : cmd == 0x74 ? 5
                    : cmd == 0x64 ? (left < 3 ? Integer.MAX_VALUE : 5 + ((buf[at + 1] & 0xFF) << 8 | buf[at + 2] & 0xFF)) : 1;
            if (len > left)
                break;
            if (len > 1)
                answer(Arrays.copyOfRange(buf, at, at + len));
            at += len;
        }
        pending.reset();
        pending.write(buf, at, buf.length - at);
    }

    private void answer(byte[] c) {
        if (c[c.length - 1] != EOP) {
            send(new byte[]{NOSYNC});
            return;
        }
        int size = c.length > 3 ? (c[1] & 0xFF) << 8 | c[2] & 0xFF : 0;
        byte[] data = new byte[0];
        switch (c[0]) {
            case 0x55:
                address = ((c[2] & 0xFF) << 8 | c[1] & 0xFF) * 2;
                break;
            case 0x64:
                System.arraycopy(c, 4, flash, address, size);
                for (int a = address; a < address + size; a += model.getPageSize())
                    written[a / model.getPageSize()] = true;
                break;
            case 0x74:
                data = Arrays.copyOfRange(flash, address, address + size);
                break;
            case 0x51:
                bootloader = false;
                break;
        }
        byte[] reply = new byte[data.length + 2];
        reply[0] = INSYNC;
        System.arraycopy(data, 0, reply, 1, data.length);
        reply[reply.length - 1] = OK;
        send(reply);
    }

    /** The sketch bytes the board holds from the given address on. */
    public synchronized byte[] flash(int from, int length) {
        return Arrays.copyOfRange(flash, from, from + length);
    }

    @Override
    public synchronized List<String> regions() {
        List<String> lines = new ArrayList<>();
        int page = model.getPageSize();
        for (int p = 0; p < written.length; p++) {
            if (!written[p] || (p > 0 && written[p - 1]))
                continue;
            int end = p;
            while (end < written.length && written[end])
                end++;
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(flash(p * page, (end - p) * page));
                lines.add(String.format("offset 0x%x, length %d, md5 %032x", p * page, (end - p) * page, new BigInteger(1, md5)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return lines;
    }
}

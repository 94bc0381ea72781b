// Stands in for the ArduinoSketchUploader library, which no registry here serves: it speaks only a
// subset of STK500v1 (the Optiboot-style bootloader's protocol) and no other bootloader protocol.
package ArduinoUploader;

import android.content.Context;

import ArduinoUploader.Hardware.ArduinoModel;
import CSharpStyle.IProgress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Uploads an Intel HEX sketch: opens the port class on the options' port name at the model's rate,
 * resets the board into its bootloader, writes every page that holds sketch bytes, reads them all
 * back and compares, then leaves programming mode.
 */
public class ArduinoSketchUploader {
    private static final int STK_INSYNC = 0x14, STK_OK = 0x10, CRC_EOP = 0x20;
    private static final int READ_TIMEOUT_MS = 1000, SYNC_TIMEOUT_MS = 200, SYNC_TRIES = 5;

    private final Context context;
    private final Class<? extends ISerialPortStream> portClass;
    private final ArduinoSketchUploaderOptions options;
    private final IArduinoUploaderLogger logger;
    private final IProgress<Double> progress;
    private ISerialPortStream port;

    public ArduinoSketchUploader(Context context, Class<? extends ISerialPortStream> portClass,
                                 ArduinoSketchUploaderOptions options, IArduinoUploaderLogger logger,
                                 IProgress<Double> progress) {
        this.context = context;
        this.portClass = portClass;
        this.options = options;
        this.logger = logger;
        this.progress = progress;
    }

    public void UploadSketch() {
        ArduinoModel model = options.getArduinoModel();
        int pageSize = model.getPageSize();
        byte[] flash = new byte[model.getFlashSize()];
        Arrays.fill(flash, (byte) 0xFF);
        boolean[] used = new boolean[flash.length / pageSize];
        readHex(options.getFileName(), flash, used, pageSize);

        int pages = 0;
        for (boolean u : used)
            if (u) pages++;
        try {
            port = portClass.getConstructor(Context.class, String.class, int.class)
                    .newInstance(context, options.getPortName(), model.getBaudRate());
        } catch (ReflectiveOperationException e) {
            throw new ArduinoUploaderException("Could not open port " + options.getPortName(), e);
        }
        try {
            logger.Debug("Resetting " + model + " on " + options.getPortName() + "...");
            // Leonardo and Micro get this same DTR/RTS pulse here, while the library resets those
            // boards by opening and closing the port at 1200 baud.
            port.setDTR(false);
            port.setRTS(false);
            sleep(250);
            port.setDTR(true);
            port.setRTS(true);
            sleep(50);
            // Writing begins right after sync, whereas the library first reads the device
            // signature, sends the device parameters and enters programming mode.
            sync();

            int done = 0;
            progress.Report(0.0);
            logger.Debug("Writing " + pages + " pages...");
            for (int p = 0; p < used.length; p++) {
                if (!used[p]) continue;
                loadAddress(p * pageSize);
                byte[] cmd = new byte[5 + pageSize];
                cmd[0] = 0x64;
                cmd[1] = (byte) (pageSize >> 8);
                cmd[2] = (byte) pageSize;
                cmd[3] = 'F';
                System.arraycopy(flash, p * pageSize, cmd, 4, pageSize);
                cmd[4 + pageSize] = CRC_EOP;
                command(cmd, 0);
                progress.Report((double) ++done / (2 * pages));
            }
            logger.Debug("Verifying " + pages + " pages...");
            for (int p = 0; p < used.length; p++) {
                if (!used[p]) continue;
                loadAddress(p * pageSize);
                byte[] read = command(new byte[]{0x74, (byte) (pageSize >> 8), (byte) pageSize, 'F', CRC_EOP}, pageSize);
                if (!Arrays.equals(read, Arrays.copyOfRange(flash, p * pageSize, (p + 1) * pageSize)))
                    throw new ArduinoUploaderException(String.format("Verify failed in page at 0x%05x", p * pageSize));
                progress.Report((double) ++done / (2 * pages));
            }
            command(new byte[]{0x51, CRC_EOP}, 0);
        } finally {
            port.close();
        }
        logger.Info("All done, " + pages + " pages written and verified.");
    }

    /** Fills flash with the file's data records and marks the pages they touch. */
    private static void readHex(String fileName, byte[] flash, boolean[] used, int pageSize) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new ArduinoUploaderException("Could not read " + fileName, e);
        }
        int base = 0;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty()) continue;
            byte[] rec;
            try {
                if (line.charAt(0) != ':' || line.length() % 2 != 1) throw new NumberFormatException();
                rec = new byte[line.length() / 2];
                for (int i = 0; i < rec.length; i++)
                    rec[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
            } catch (NumberFormatException e) {
                throw new ArduinoUploaderException("Bad record in line " + (n + 1));
            }
            int len = rec.length < 5 ? -1 : rec[0] & 0xFF;
            if (rec.length != len + 5)
                throw new ArduinoUploaderException("Bad record length in line " + (n + 1));
            int sum = 0;
            for (byte b : rec) sum += b;
            if ((sum & 0xFF) != 0)
                throw new ArduinoUploaderException("Bad checksum in line " + (n + 1));
            int addr = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
            int type = rec[3];
            if (type == 0) {
                int start = base + addr;
                if (start + len > flash.length)
                    throw new ArduinoUploaderException(String.format(
                            "Sketch too big: data at 0x%05x, the model has %d bytes for the sketch", start + len - 1, flash.length));
                System.arraycopy(rec, 4, flash, start, len);
                for (int a = start; a < start + len; a++)
                    used[a / pageSize] = true;
            } else if (type == 1) {
                return;
            } else if ((type == 2 || type == 4) && len == 2) {
                int value = ((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF);
                base = type == 2 ? value << 4 : value << 16;
            } else if (type != 3 && type != 5) {
                throw new ArduinoUploaderException("Bad record type in line " + (n + 1));
            }
        }
    }

    private void sync() {
        port.setReadTimeout(SYNC_TIMEOUT_MS);
        byte[] reply = new byte[2];
        for (int i = 0; i < SYNC_TRIES; i++) {
            port.flushData();
            port.writeBytes(new byte[]{0x30, CRC_EOP}, 2);
            if (port.readBytes(reply, 2) == 2 && reply[0] == STK_INSYNC && reply[1] == STK_OK) {
                logger.Debug("In sync with the bootloader.");
                port.setReadTimeout(READ_TIMEOUT_MS);
                return;
            }
        }
        throw new ArduinoUploaderException("The board does not answer (no sync after " + SYNC_TRIES + " tries)");
    }

    private void loadAddress(int byteAddress) {
        int word = byteAddress >> 1;
        command(new byte[]{0x55, (byte) word, (byte) (word >> 8), CRC_EOP}, 0);
    }

    /** Sends a command and returns the dataLength bytes between STK_INSYNC and STK_OK. */
    private byte[] command(byte[] cmd, int dataLength) {
        port.writeBytes(cmd, cmd.length);
        byte[] reply = new byte[dataLength + 2];
        if (port.readBytes(reply, reply.length) != reply.length)
            throw new ArduinoUploaderException(String.format("The board does not answer command 0x%02x", cmd[0]));
        if (reply[0] != STK_INSYNC || reply[reply.length - 1] != STK_OK)
            throw new ArduinoUploaderException(String.format("The board lost sync on command 0x%02x", cmd[0]));
        return Arrays.copyOfRange(reply, 1, 1 + dataLength);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new ArduinoUploaderException("Interrupted", e);
        }
    }
}

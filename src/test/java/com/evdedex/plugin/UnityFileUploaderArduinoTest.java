/*
 * Runs UnityFileUploader.UploadArduino under Robolectric against an attached ArduinoBoard and
 * checks the alert text, the messages Unity got and what the board's flash holds. Each upload
 * starts a fresh activity, attaches the board through Boards, answers the USB permission request
 * with a broadcast, waits for the background task and then presses the alert's OK. The Intel HEX
 * files are written by the test itself, so one test can place the sketch at any address, and
 * another can make a file unreadable or too big for the flash.
 */
package com.evdedex.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ArduinoUploader.Hardware.ArduinoModel;
import standin.ArduinoBoard;
import standin.Boards;

import static ArduinoUploader.Hardware.ArduinoModel.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ShadowBoardConnection.class)
public class UnityFileUploaderArduinoTest {
    /**
     * The Unity message sent on success; a failed upload must leave UnityPlayer.messages empty
     * instead.
     */
    private static final String SUCCESS = "ArduinoSketchUploader.LogMessage: result_success";
    /** The model each board code selects in UploadArduinoAsyncTask. */
    private static final ArduinoModel[] MODEL_OF_CODE = {UnoR3, NanoR3, UnoR3, NanoR2, Mega2560, Leonardo, Micro};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 300 bytes make 19 data records: 18 of 16 bytes and a last one of 12.
     */
    private final byte[] sketch = new byte[300];

    @Before
    public void setUp() {
        // A fixed seed gives the same sketch on every run, so a failure can be reproduced.
        new Random(7).nextBytes(sketch);
    }

    @Test
    public void uploadsTheSketchToEveryBoardCode() throws Exception {
        // Codes 0 to 6 index MODEL_OF_CODE, so codes 0 and 2 both exercise an Uno R3.
        for (int code = 0; code <= 6; code++) {
            UnityPlayer.messages.clear();
            ArduinoBoard board = new ArduinoBoard(MODEL_OF_CODE[code]);
            // The Mega's sketch sits above 64 KB, behind an extended linear address record.
            int at = code == 4 ? 0x10100 : 0;
            assertEquals("code " + code, "Upload success.", upload(board, code, hex(at, sketch, false)));
            assertTrue("code " + code, UnityPlayer.messages.contains(SUCCESS));
            // Reads the board's flash back at the same address the HEX file targeted.
            assertArrayEquals("code " + code, sketch, board.flash(at, sketch.length));
            // The byte just past the sketch must still read 0xFF, showing the upload wrote no more
            // than the sketch.
            assertEquals("code " + code, (byte) 0xFF, board.flash(at + sketch.length, 1)[0]);
        }
    }

    @Test
    public void badFileTooBigSketchOrSilentBoardEndInTheErrorAlert() throws Exception {
        int room = UnoR3.getFlashSize();
        // Three failing cases: a checksum error in the first data record, 32 bytes starting 16
        // before the end of an Uno's flash so half of them overflow it, and a valid file sent with
        // code 0 to a Nano R2.
        File[] files = {hex(0, sketch, true), hex(room - 16, new byte[32], false), hex(0, sketch, false)};
        // The last board is a Nano R2, whose bootloader listens at another rate than code 0's Uno.
        ArduinoModel[] boards = {UnoR3, UnoR3, NanoR2};
        for (int i = 0; i < files.length; i++) {
            UnityPlayer.messages.clear();
            ArduinoBoard board = new ArduinoBoard(boards[i]);
            assertEquals("case " + i, "An error occurred during upload. Please try again.", upload(board, 0, files[i]));
            assertTrue("case " + i, UnityPlayer.messages.isEmpty());
            // An empty region list means nothing at all reached the board's flash.
            assertTrue("case " + i, board.regions().isEmpty());
        }
    }

    /** Runs UploadArduino as Unity and the system would, presses the alert's OK and returns its text. */
    private String upload(ArduinoBoard board, int code, File hex) throws Exception {
        // A new activity per upload keeps the state of one upload out of the next.
        UnityFileUploader activity = Robolectric.buildActivity(UnityFileUploader.class).setup().get();
        UsbDevice device = Boards.attach(activity, board);
        activity.UploadArduino(code, hex.getPath());
        // Plays the system's answer to the permission request: granted, for this device, and
        // addressed to the app's own package.
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling the main looper delivers the broadcast so that the upload gets started.
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting for the background work before idling again keeps the main thread's progress
        // updates from racing doInBackground's final read of progressPercent.
        activity.uploadArduinoAsyncTask.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // If no alert is showing, alert() returns null and the lines after it throw, which fails
        // the test.
        AlertDialog alert = alert();
        String text = shadowOf(alert).getMessage().toString();
        // Pressing OK and idling again lets the alert's click handler run before the activity is
        // finished.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
        return text;
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A ProgressDialog is itself an AlertDialog and may be the latest dialog, so it is
        // excluded, and only a dialog still on screen counts.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Writes data at address `at` as Intel HEX, 16 bytes a record; badChecksum spoils the first data record's. */
    private File hex(int at, byte[] data, boolean badChecksum) throws Exception {
        // The file opens with a type 4 record carrying the upper 16 address bits; for at = 0x10100
        // that record is :020000040001F9.
        StringBuilder text = new StringBuilder(record(4, 0, new byte[]{(byte) (at >> 24), (byte) (at >> 16)}));
        for (int i = 0; i < data.length; i += 16) {
            // Each data record carries only the low 16 bits of its address, so the Mega's first
            // record is at 0x0100.
            String line = record(0, (at + i) & 0xFFFF, Arrays.copyOfRange(data, i, Math.min(i + 16, data.length)));
            if (badChecksum && i == 0)
                line = line.substring(0, line.length() - 3) + (line.charAt(line.length() - 3) == '0' ? '1' : '0') + line.substring(line.length() - 2);
            text.append(line);
        }
        // The end-of-file record, :00000001FF.
        text.append(record(1, 0, new byte[0]));
        File file = tmp.newFile();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static String record(int type, int address, byte[] data) {
        // The record header is a colon, then the byte count, the 16-bit address and the type, all
        // in hex.
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        // The whole address is added rather than its low byte; the extra multiples of 256 vanish
        // under the final & 0xFF.
        int sum = data.length + (address >> 8) + address + type;
        for (byte b : data) {
            // %X on a negative Byte prints it plus 256, so (byte) -1 gives FF and every data byte
            // takes two digits.
            line.append(String.format("%02X", b));
            sum += b;
        }
        // The two's complement of the sum makes all bytes of the record, checksum included, add up
        // to 0 mod 256.
        return line.append(String.format("%02X\n", -sum & 0xFF)).toString();
    }
}

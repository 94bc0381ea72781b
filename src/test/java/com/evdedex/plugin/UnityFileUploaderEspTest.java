/*
 * Drives UnityFileUploader's ESP uploads and serial monitor as Unity would, through
 * host.UnityHost. host.start picks the kind of board attached ("esp8266", "esp32" or "none"), and
 * host.call runs semicolon-separated calls with USB permission granted or refused, collecting the
 * alerts and toasts shown. The tests check those against the chip's flash and the messages Unity
 * received, and also exercise the two EspSerialPort implementations and SerialPortMonitorImpl
 * directly on the board's device.
 */
package com.evdedex.plugin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.quamenix.application.transport.EspSerialPort;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.UnityHost;
import standin.EspChip;
import standin.ShadowBoardConnection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** UnityFileUploader's ESP jobs, driven as Unity would (host.UnityHost) against the ESP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardConnection.class)
public class UnityFileUploaderEspTest {
    /**
     * The alert text for every failed or cancelled upload.
     */
    private static final String ERROR = "An error occurred during upload. Please try again.";
    private static final String SUCCESS = "ArduinoSketchUploader.LogMessage: result_success";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh host.
     */
    private final UnityHost host = new UnityHost();

    /** A file of random bytes (not starting with an image's magic byte, which the loader would patch). */
    private File image(int size, int seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        data[0] = 0;
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Asserts the chip holds the files at their offsets (the loader may pad each with 0xff) and nothing else. */
    private void assertHolds(Object... offsetAndFile) throws Exception {
        // The cast holds only after host.start has attached an ESP board.
        byte[] flash = ((EspChip) host.board).flash;
        for (int i = 0; i < offsetAndFile.length; i += 2) {
            byte[] data = Files.readAllBytes(((File) offsetAndFile[i + 1]).toPath());
            int offset = (Integer) offsetAndFile[i];
            // Only the file's own length is compared, so padding after it does not matter.
            assertArrayEquals(data, Arrays.copyOfRange(flash, offset, offset + data.length));
        }
        // Each file must make exactly one written region; any other count fails.
        assertEquals(offsetAndFile.length / 2, host.board.regions().size());
    }

    @Test
    public void uploadEsp8266WritesTheImageAtZero() throws Exception {
        File bin = image(6000, 1);
        host.start("esp8266");
        // The true argument grants the USB permission request.
        host.call("UploadEsp8266 " + bin, true);
        assertEquals(asList("Upload success."), host.alerts);
        assertEquals(asList(SUCCESS), UnityPlayer.messages);
        assertHolds(0, bin);
    }

    @Test
    public void uploadEsp32WritesFourFilesAtTheirOffsets() throws Exception {
        File bootApp = image(4000, 2), bootloader = image(20000, 3), app = image(70000, 4), partitions = image(3072, 5);
        host.start("esp32");
        host.call("UploadEsp32 " + bootApp + " " + bootloader + " " + app + " " + partitions, true);
        assertEquals(asList("Upload success."), host.alerts);
        assertEquals(asList(SUCCESS), UnityPlayer.messages);
        // The offsets do not follow the argument order: the bootloader goes to 0x1000, partitions
        // to 0x8000, bootApp to 0xE000 and app to 0x10000.
        assertHolds(0x1000, bootloader, 0x8000, partitions, 0xE000, bootApp, 0x10000, app);
    }

    @Test
    public void aFailedUploadLeavesTheBoardFreeForTheNext() throws Exception {
        File bin = image(6000, 8);
        host.start("esp8266");
        // A missing file followed by a good one in a single sequence: the first must fail without
        // keeping the board, so the second can still succeed.
        host.call("UploadEsp8266 " + new File(tmp.getRoot(), "missing.bin") + "; UploadEsp8266 " + bin, true);
        // Alerts arrive in call order, so the error alert comes before the success alert.
        assertEquals(asList(ERROR, "Upload success."), host.alerts);
        assertHolds(0, bin);
    }

    @Test
    public void cancelDuringUploadShowsTheErrorAlert() throws Exception {
        // 400000 bytes keep the upload running long enough for the Cancel to arrive mid-write.
        File bin = image(400000, 6);
        host.start("esp8266");
        // Neither the success alert nor the success message may appear after a cancel.
        host.call("UploadEsp8266 " + bin + "; Cancel", true);
        assertEquals(asList(ERROR), host.alerts);
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void serialMonitorOpensEchoesWritesChangesBaudAndCloses() throws Exception {
        host.start("esp32");
        // Runs the whole monitor lifecycle in one sequence, with permission granted.
        host.call("OpenSerialPort; WriteBytes hello; SetBaudRate 115200; CloseSerialPort", true);
        List<String> messages = UnityPlayer.messages;
        assertEquals("SerialMonitorPlugin.SerialMonitorMessage: serialPort_opened", messages.get(0));
        assertEquals("SerialMonitorPlugin.SerialMonitorMessage: serialPort_closed", messages.get(messages.size() - 1));
        // WriteBytes shows what it sent, and the board's echo comes through the read thread.
        assertEquals("hellohello", messages.stream().filter(m -> m.startsWith("SerialMonitorPlugin.SerialPrint: "))
                .map(m -> m.substring(m.indexOf(": ") + 2)).collect(Collectors.joining()));
        // Reads the board's private baud field to confirm that SetBaudRate reached the device.
        assertEquals(115200, (int) ReflectionHelpers.getField(host.board, "baud"));
        assertTrue(host.alerts.isEmpty());
    }

    @Test
    public void serialMonitorTellsUnityOfAGoneBoardAndAFailedWrite() throws Exception {
        host.start("esp32");
        // The board is unplugged before the permission answer comes.
        host.activity.OpenSerialPort();
        // Removing the device before the permission broadcast is delivered means the monitor never
        // opens.
        shadowOf((UsbManager) host.activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(UnityFileUploader.usbDevice);
        host.activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(host.activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, UnityFileUploader.usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        host.call("WriteBytes lost", true);
        // Only the closed message appears: no opened message, and the later WriteBytes prints
        // nothing.
        assertEquals(asList("SerialMonitorPlugin.SerialMonitorMessage: serialPort_closed"), UnityPlayer.messages);

        // A write that fails (the connection is gone) is not echoed as sent.
        host.start("esp32");
        host.call("OpenSerialPort", true);
        ((UsbDeviceConnection) ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity, "serialPortMonitor"), "connection")).close();
        host.call("WriteBytes lost", true);
        // Only the opened message remains, so the failed write produced no SerialPrint.
        assertEquals(asList("SerialMonitorPlugin.SerialMonitorMessage: serialPort_opened"), UnityPlayer.messages);
    }

    @Test
    public void serialPortsReopenAfterCloseAndHandOverShortReads() throws Exception {
        host.start("esp32");
        // The name of the only device attached by host.start.
        String name = ((UsbManager) host.activity.getSystemService(Context.USB_SERVICE)).getDeviceList().keySet().iterator().next();
        for (int i = 0; i < 2; i++) { // one port on the board at a time
            // The first pass uses EspSerialPortImpl and the second OldEspSerialPortImpl, each
            // closed before the next opens.
            EspSerialPort port = i == 0 ? new EspSerialPortImpl(host.activity, name, 115200) : new OldEspSerialPortImpl(host.activity, name, 115200);
            // Closing a port that was never opened must not throw.
            port.close();
            port.open(null);
            port.writeBytes("abc".getBytes(), 3); // the board echoes
            await(() -> port.bytesAvailable() >= 3);
            byte[] got = new byte[8];
            // With nothing more coming, a read of 8 hands over the 3 that came.
            assertEquals(3, port.readBytes(got, 8));
            port.writeBytes("de".getBytes(), 2);
            await(() -> port.bytesAvailable() >= 2);
            // The three-argument readBytes is called by reflection; "abcde" in got[0..4] shows the
            // two bytes landed at index 3.
            assertEquals(2, (int) ReflectionHelpers.callInstanceMethod(port, "readBytes",
                    from(byte[].class, got), from(int.class, 8), from(int.class, 3)));
            assertEquals("abcde", new String(got, 0, 5));
            port.close();
        }
        // A list safe to add to from the monitor's read thread while the test thread reads it.
        List<String> heard = new CopyOnWriteArrayList<>();
        SerialPortMonitorImpl monitor = new SerialPortMonitorImpl(host.activity, name, 9600, new SerialInputOutputManager.Listener() {
            public void onNewData(byte[] data) { heard.add(new String(data)); }
            public void onRunError(Exception e) { }
        });
        monitor.open();
        monitor.close();
        // Open, close and open again checks that the monitor can be reopened after a close.
        monitor.open();
        // The write reports both bytes, and the board's echo then reaches the listener.
        assertEquals(2, monitor.writeBytes("fg".getBytes(), 2, 0));
        await(() -> String.join("", heard).equals("fg"));
        assertEquals("fg", String.join("", heard));
        monitor.close();
    }

    /** Waits up to 5 s for what the board echoes to come in. */
    private static void await(BooleanSupplier arrived) throws InterruptedException {
        // Polls every 5 ms and returns quietly on timeout, leaving the assertion after it to fail.
        for (long end = System.currentTimeMillis() + 5000; !arrived.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(5);
    }

    @Test
    public void withoutABoardEachCallToastsAndAsksNothing() throws Exception {
        // No board attached, so each call stops before asking for permission.
        host.start("none");
        host.call("UploadEsp8266 a.bin; UploadEsp32 a b c d; OpenSerialPort", true);
        assertEquals(Collections.nCopies(3, "USB Device not recognized."), host.toasts);
        assertTrue(host.alerts.isEmpty());
    }

    @Test
    public void refusedPermissionToastsAndStartsNothing() throws Exception {
        host.start("esp32");
        // The false argument refuses the permission request.
        host.call("UploadEsp32 a b c d; OpenSerialPort", false);
        assertEquals(Collections.nCopies(2, "USB permission denied."), host.toasts);
        assertTrue(host.alerts.isEmpty());
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
        // An empty region list shows nothing was written to the flash.
        assertEquals(Collections.emptyList(), host.board.regions());
    }

    @Test
    public void showNativeErrorAlertShowsTheErrorAlert() throws Exception {
        host.start("none");
        // Shows the same error alert without any upload and without messaging Unity.
        host.call("ShowNativeErrorAlert", true);
        assertEquals(asList(ERROR), host.alerts);
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }
}

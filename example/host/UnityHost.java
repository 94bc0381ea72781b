/*
 * The example: plays Unity's part for the plug-in under Robolectric, with a stand-in board attached.
 * mvn -q test -Dtest=UnityHost -Ddevice=esp32 -Dcall="UploadEsp32 a.bin b.bin c.bin d.bin"
 * -Ddevice: esp8266, esp32, arduino (an Uno R3), arduino:MODEL (e.g. arduino:Mega2560) or none;
 * -Dcall: calls "Name arg arg" separated by ';', where the pseudo-call Cancel presses the progress
 * dialog's Cancel; -Dpermission=denied refuses access.
 */
package host;

import ArduinoUploader.Hardware.ArduinoModel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.evdedex.plugin.UnityFileUploader;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.ArduinoBoard;
import standin.Board;
import standin.Boards;
import standin.EspChip;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ShadowBoardConnection.class)
public class UnityHost {
    private static final long TASK_LIMIT_MS = 120000;

    public UnityFileUploader activity;
    public Board board;
    public final List<String> toasts = new ArrayList<>();
    public final List<String> alerts = new ArrayList<>();

    @Test
    public void run() throws Exception {
        start(System.getProperty("device", "none"));
        call(System.getProperty("call", "ShowNativeErrorAlert"), !"denied".equals(System.getProperty("permission")));
        System.out.println("== Unity received");
        UnityPlayer.messages.forEach(System.out::println);
        System.out.println("== toasts");
        toasts.forEach(System.out::println);
        System.out.println("== alerts");
        alerts.forEach(System.out::println);
        System.out.println("== board holds");
        if (board != null)
            board.regions().forEach(System.out::println);
    }

    /** Builds the activity and attaches the named board (esp8266, esp32, arduino[:MODEL] or none). */
    public void start(String device) {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityFileUploader.class).setup().get();
        board = device.equals("esp8266") ? EspChip.esp8266() : device.equals("esp32") ? EspChip.esp32()
                : device.equals("arduino") ? new ArduinoBoard()
                : device.startsWith("arduino:") ? new ArduinoBoard(ArduinoModel.valueOf(device.substring(8))) : null;
        if (board != null)
            Boards.attach(activity, board);
    }

    /** Makes the calls; each one that asks for USB permission gets the answer grant. */
    public void call(String calls, boolean grant) throws Exception {
        String[] list = calls.split(";");
        for (int i = 0; i < list.length; i++) {
            String[] words = list[i].trim().split("\\s+", 2);
            boolean task = words[0].equals("Cancel");
            int shown = ShadowToast.shownToastCount();
            if (task) {
                ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                invoke(words[0], words.length > 1 ? words[1] : "");
                if ((words[0].startsWith("Upload") || words[0].equals("OpenSerialPort")) && UnityFileUploader.usbDevice != null) {
                    activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                            .setPackage(activity.getPackageName())
                            .putExtra(UsbManager.EXTRA_DEVICE, UnityFileUploader.usbDevice)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
                    task = grant && words[0].startsWith("Upload");
                }
            }
            if (i + 1 < list.length && list[i + 1].trim().equals("Cancel"))
                shadowOf(Looper.getMainLooper()).idle(); // shows the progress dialog
            else
                settle(task);
            if (ShadowToast.shownToastCount() > shown)
                toasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    private void invoke(String name, String args) throws Exception {
        for (Method m : UnityFileUploader.class.getMethods()) {
            if (!m.getName().equals(name))
                continue;
            Class<?>[] types = m.getParameterTypes();
            String[] words = types.length == 0 ? new String[0] : args.split("\\s+", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                values[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i]) : words[i];
            m.invoke(activity, values);
            return;
        }
        throw new IllegalArgumentException("no call " + name);
    }

    /** Idles the main looper (until a running task ends and its alert shows), then presses the alert's OK. */
    private void settle(boolean task) throws InterruptedException {
        long end = System.currentTimeMillis() + TASK_LIMIT_MS;
        long quiet = System.currentTimeMillis() + 100; // lets a read thread deliver what the board sent
        do { // as often as a running app's main thread would
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        } while ((task && alert() == null || System.currentTimeMillis() < quiet) && System.currentTimeMillis() < end);
        AlertDialog alert = alert();
        if (alert != null) {
            alerts.add(shadowOf(alert).getMessage().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The alert showing now, if any (the progress dialog is no alert here). */
    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }
}

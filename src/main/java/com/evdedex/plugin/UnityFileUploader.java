/*
 * Flashes firmware to a board on the phone's USB port and runs a serial monitor on it, for a Unity
 * player activity. The Upload* methods and OpenSerialPort each take the first attached USB device,
 * store what the later step needs in fields, register a receiver and ask the user for USB
 * permission. When permission is granted, the receiver either starts a background upload task (an
 * Arduino sketch uploader, or Esptool for ESP8266 and ESP32) or opens the serial monitor. The
 * upload task shows a progress dialog and then a result alert. The serial monitor passes received
 * text and open or closed events to Unity objects through UnitySendMessage.
 */
package com.evdedex.plugin;

import ArduinoUploader.ArduinoSketchUploader;
import ArduinoUploader.ArduinoSketchUploaderOptions;
import ArduinoUploader.ArduinoUploaderException;
import ArduinoUploader.Hardware.ArduinoModel;
import ArduinoUploader.IArduinoUploaderLogger;

import CSharpStyle.IProgress;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.quamenix.application.Esptool;
import com.quamenix.application.help.FileFlashPrepare;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.transport.EspSerialPort;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnityFileUploader extends UnityPlayerActivity {

    /**
     * Both receivers filter on this one action, and every permission request is sent with it, so a
     * grant goes to whichever receiver is registered at that moment.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Setting the package makes the broadcast explicit and keeps it inside this app, which Android
     * 14 and later require when the PendingIntent wrapping it is mutable.
     */
    private static Intent usbPermissionIntent() {
        return new Intent(ACTION_USB_PERMISSION).setPackage(UnityPlayer.currentActivity.getPackageName());
    }
    /**
     * Set by the task itself in onPreExecute, so the dialog's Cancel button can reach the task
     * that is running now.
     */
    public UploadEspAsyncTask uploadEspAsyncTask;
    public UploadArduinoAsyncTask uploadArduinoAsyncTask;

    public enum BoardType{
        ARDUINO,
        ESP8266,
        ESP32,
    }

    /**
     * Static and replaced by every Upload* and OpenSerialPort call; the background tasks and the
     * serial monitor take the port name from usbDevice rather than from the device in the
     * permission broadcast.
     */
    public static UsbManager usbManager;
    public static UsbDevice usbDevice;

    /**
     * Numeric model code from Unity, mapped in doInBackground: 0 and 2 give Uno R3, 1 Nano R3, 3
     * Nano R2, 4 Mega2560, 5 Leonardo, 6 Micro; any other value leaves the options without model,
     * file or port.
     */
    private int arduinoBoardType;
    private String arduinoFilePath;
    private String esp8266Filepath;
    private String esp32BootAppPath;
    private String esp32BootLoader80Path;
    private String esp32MainFilePath;
    private String esp32MainPartitionPath;
    /**
     * Chooses which task the permission receiver starts and which images the ESP task flashes; the
     * last Upload* call to pass the device check sets it.
     */
    private BoardType boardType = BoardType.ARDUINO;
    private ProgressDialog progressDialog;
    /**
     * Read once by the background thread when the upload ends, to decide success; reset to 0 in
     * onPreExecute before each run.
     */
    private volatile int progressPercent;

    /**
     * The background task and the main thread both report progress; under this lock it only
     * rises, so a late update from one never lowers what the other set.
     */
    private synchronized void raiseProgress(int progress) {
        progressPercent = Math.max(progressPercent, progress);
    }

    /**
     * Only prepares the upload and asks for permission; the flashing itself starts later, in
     * usbDeviceReceiver, which reads arduinoBoardType and arduinoFilePath set here.
     */
    public void UploadArduino(int boardType, String filePath) {
        usbManager = (UsbManager) UnityPlayer.currentActivity.getSystemService(Context.USB_SERVICE);

        // Cleared first, so an empty device list ends in the toast below instead of reusing the
        // device from an earlier call.
        usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Takes the first value only. HashMap iteration order is not defined, so with several
        // devices attached, which one is used is not fixed.
        for (UsbDevice device : deviceList.values()) {
            usbDevice = device;
            break;
        }

        if(usbDevice == null) {
            Toast.makeText(UnityPlayer.currentActivity, "USB Device not recognized.", Toast.LENGTH_SHORT).show();
            return;
        }

        this.boardType = BoardType.ARDUINO;
        arduinoBoardType = boardType;
        arduinoFilePath = filePath;

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The overload with a flag exists from API 33; RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app, which is what the package-scoped intent sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.currentActivity.registerReceiver(usbDeviceReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            UnityPlayer.currentActivity.registerReceiver(usbDeviceReceiver, filter);
        }

        PendingIntent permissionIntent;

        // From API 31 a mutability flag is compulsory. It must be mutable because UsbManager adds
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the intent before sending it. Both upper
        // branches pass the same flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), 0);
        }

        // The answer comes back as the ACTION_USB_PERMISSION broadcast. If the app already holds
        // permission for the device, the system sends it at once with granted set to true.
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Same flow as UploadArduino; only the single image path is stored, and it is flashed at
     * offset 0 by UploadEspAsyncTask.
     */
    public void UploadEsp8266(String filePath)
    {
        usbManager = (UsbManager) UnityPlayer.currentActivity.getSystemService(Context.USB_SERVICE);

        usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            usbDevice = device;
            break;
        }

        if(usbDevice == null) {
            Toast.makeText(UnityPlayer.currentActivity, "USB Device not recognized.", Toast.LENGTH_SHORT).show();
            return;
        }

        boardType = BoardType.ESP8266;
        esp8266Filepath = filePath;

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.currentActivity.registerReceiver(usbDeviceReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            UnityPlayer.currentActivity.registerReceiver(usbDeviceReceiver, filter);
        }

        PendingIntent permissionIntent;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), 0);
        }

        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Same flow as UploadArduino, storing four image paths that UploadEspAsyncTask maps to fixed
     * flash offsets.
     */
    public void UploadEsp32(String bootAppPath, String bootloaderPath, String appPath, String partitionsPath)
    {
        usbManager = (UsbManager) UnityPlayer.currentActivity.getSystemService(Context.USB_SERVICE);

        usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            usbDevice = device;
            break;
        }

        if(usbDevice == null) {
            Toast.makeText(UnityPlayer.currentActivity, "USB Device not recognized.", Toast.LENGTH_SHORT).show();
            return;
        }

        boardType = BoardType.ESP32;
        esp32BootAppPath = bootAppPath;
        esp32BootLoader80Path = bootloaderPath;
        esp32MainFilePath = appPath;
        esp32MainPartitionPath = partitionsPath;

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.currentActivity.registerReceiver(usbDeviceReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            UnityPlayer.currentActivity.registerReceiver(usbDeviceReceiver, filter);
        }

        PendingIntent permissionIntent;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), 0);
        }

        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Unregisters itself after a grant with a device, or after a denial, so the next Upload* call
     * can register it again.
     */
    private final BroadcastReceiver usbDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    // Only checked for null; the tasks started below use the static usbDevice
                    // chosen before the request.
                    UsbDevice device = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        switch (boardType){
                            case ARDUINO:
                                UploadArduinoAsync();
                                break;
                            case ESP8266:
                                UploadEsp8266Async();
                                break;
                            case ESP32:
                                UploadEsp32Async();
                                break;
                        }
                        UnityPlayer.currentActivity.unregisterReceiver(usbDeviceReceiver);
                    }
                } else {
                    Toast.makeText(UnityPlayer.currentActivity, "USB permission denied.", Toast.LENGTH_SHORT).show();
                    UnityPlayer.currentActivity.unregisterReceiver(usbDeviceReceiver);
                }
            }
        }
    };

    private void UploadArduinoAsync() {
        new UploadArduinoAsyncTask().execute();
    }

    /**
     * ESP8266 and ESP32 share one task class, which branches on boardType in doInBackground.
     */
    private void UploadEsp8266Async() {
        new UploadEspAsyncTask().execute();
    }

    private void UploadEsp32Async() {
        new UploadEspAsyncTask().execute();
    }

    /**
     * Progress values come in pairs: tag 0 with a Double fraction for the bar, or tag 1 with a
     * String shown as the dialog message.
     */
    class UploadArduinoAsyncTask extends AsyncTask<Void, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            uploadArduinoAsyncTask = this;

            progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
            progressDialog.setTitle("Uploading to Arduino...");
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The back key and outside taps cannot close it; only the Cancel button, which calls
            // cancel(true). That interrupts the background thread and makes onCancelled run
            // instead of onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadArduinoAsyncTask.cancel(true);
                }
            });
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            // Needed because raiseProgress only raises: a 100 left from an earlier upload would
            // otherwise make this run count as a success straight away.
            progressPercent = 0;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ArduinoSketchUploaderOptions options = new ArduinoSketchUploaderOptions();

            switch (arduinoBoardType) {
                case 0:
                case 2:
                    options.setArduinoModel(ArduinoModel.UnoR3);
                    options.setFileName(arduinoFilePath);
                    options.setPortName(usbDevice.getDeviceName());
                    break;
                case 1:
                    options.setArduinoModel(ArduinoModel.NanoR3);
                    options.setFileName(arduinoFilePath);
                    options.setPortName(usbDevice.getDeviceName());
                    break;
                case 3:
                    options.setArduinoModel(ArduinoModel.NanoR2);
                    options.setFileName(arduinoFilePath);
                    options.setPortName(usbDevice.getDeviceName());
                    break;
                case 4:
                    options.setArduinoModel(ArduinoModel.Mega2560);
                    options.setFileName(arduinoFilePath);
                    options.setPortName(usbDevice.getDeviceName());
                    break;
                case 5:
                    options.setArduinoModel(ArduinoModel.Leonardo);
                    options.setFileName(arduinoFilePath);
                    options.setPortName(usbDevice.getDeviceName());
                    break;
                case 6:
                    options.setArduinoModel(ArduinoModel.Micro);
                    options.setFileName(arduinoFilePath);
                    options.setPortName(usbDevice.getDeviceName());
                    break;
            }

            // Of the log levels, only Info and Debug are used: Debug text becomes the dialog
            // message, and an Info line starting with "All done" forces progress to 100.
            ArduinoSketchUploader uploader = new ArduinoSketchUploader(UnityPlayer.currentActivity.getBaseContext(),
                    OldEspSerialPortImpl.class, options, new IArduinoUploaderLogger() {
                @Override
                public void Error(String message, Exception ex) {
                }

                @Override
                public void Info(String message) {
                    // This counts the upload as complete even if the last fraction reported was
                    // below 1.0.
                    if(message.startsWith("All done")) raiseProgress(100);
                }

                @Override
                public void Debug(String message) {
                    publishProgress(1, message);
                }

                @Override
                public void Warn(String message) {
                }

                @Override
                public void Trace(String message) {
                }
            }, new IProgress<Double>() {
                // The value is a fraction: 0.456 becomes (int)45.6 = 45 percent, so only exactly
                // 1.0 gives 100 through this path.
                @Override
                public void Report(Double value) {
                    // Recorded here too, so success does not wait on the main thread.
                    raiseProgress((int)(value * 100));
                    publishProgress(0, value);
                }
            });

            // Every exception from the uploader ends in false and the error alert.
            try {
                uploader.UploadSketch();
            } catch (ArduinoUploaderException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // If UploadSketch returns normally but progress never reached 100, it is still
            // reported as a failure.
            return progressPercent >= 100;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // The tag was boxed as an Integer by publishProgress; the cast unboxes it to pick the
            // branch.
            if((int)values[0] == 0)
            {
                // For example, 0.5 becomes 50 on the bar, and the value is also fed to
                // raiseProgress.
                int progress = (int)((Double)values[1] * 100);
                progressDialog.setProgress(progress);
                raiseProgress(progress);
            }
            else
            {
                progressDialog.setMessage((String)values[1]);
            }
        }

        /**
         * Runs on the main thread after Cancel; the user sees the same alert as for a failed
         * upload.
         */
        @Override
        protected void onCancelled() {
            // Handle cancellation
            ShowErrorAlert();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                ShowSuccessAlert();
            } else {
                ShowErrorAlert();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Progress values use the same tag pairs as the Arduino task, except tag 0 carries an Integer
     * percent, not a fraction.
     */
    class UploadEspAsyncTask extends AsyncTask<Void, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            uploadEspAsyncTask = this;

            progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
            // Any boardType other than ESP8266 gets the ESP32 title.
            progressDialog.setTitle(boardType == BoardType.ESP8266 ? "Uploading to ESP8266..." : "Uploading to ESP32...");
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadEspAsyncTask.cancel(true);
                }
            });
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            progressPercent = 0;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Each entry pairs a flash offset with the image file written there.
            List<FileFlashPrepare> filePaths = new ArrayList<>();
            if(boardType == BoardType.ESP8266)
            {
                // The ESP8266 image is one file written from address 0.
                FileFlashPrepare image = new FileFlashPrepare(0x0, new File(esp8266Filepath));
                filePaths.add(image);
            }
            else if(boardType == BoardType.ESP32)
            {
                // The ESP32 images go to four fixed addresses: bootloader 0x1000, partitions
                // 0x8000, boot app 0xE000, application 0x10000. They are added in a different
                // order from their addresses.
                FileFlashPrepare bootApp = new FileFlashPrepare(0x0E000, new File(esp32BootAppPath));
                FileFlashPrepare bootLoader80 = new FileFlashPrepare(0x01000, new File(esp32BootLoader80Path));
                FileFlashPrepare mainFile = new FileFlashPrepare(0x10000, new File(esp32MainFilePath));
                FileFlashPrepare mainPartition = new FileFlashPrepare(0x8000, new File(esp32MainPartitionPath));

                filePaths.add(bootApp);
                filePaths.add(bootLoader80);
                filePaths.add(mainFile);
                filePaths.add(mainPartition);
            }

            // A single port opened at 115200 baud on the chosen device; kept in the array so the
            // finally block can close it.
            EspSerialPort[] serialPorts = new EspSerialPort[] { new EspSerialPortImpl(UnityPlayer.currentActivity.getBaseContext(), usbDevice.getDeviceName(), 115200) };

            try {
                // print_overwrite lines become the dialog message and writeProgress sends whole
                // percents; the two print overloads are dropped.
                Esptool.main_func(serialPorts, filePaths, true, new EspUploaderLogger() {
                    @Override
                    public void print(String message, Object... args) {
                    }

                    @Override
                    public void print(boolean isVerbose, String message, Object... args) {
                    }

                    @Override
                    public void print_overwrite(String message, boolean isLast) {
                        publishProgress(1, message);
                    }

                    @Override
                    public void writeProgress(String lastCommand, int progress) {
                        // Recorded here too, so success does not wait on the main thread.
                        raiseProgress(progress);
                        publishProgress(0, progress);
                    }
                });
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return false;
            } catch (InstantiationException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            } finally {
                // main_func closes the port only when it ends normally. Closed here after a
                // failure too, so its reader does not keep the board from the next upload.
                serialPorts[0].close();
            }

            // As in the Arduino task, a normal return counts only if writeProgress reached 100.
            return progressPercent >= 100;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if((int)values[0] == 0)
            {
                // Esptool already reports whole percent, so the value is used as is. Reaching 100
                // is what makes doInBackground report success.
                progressDialog.setProgress((int)values[1]);
                raiseProgress((int)values[1]);
            }
            else
            {
                progressDialog.setMessage((String)values[1]);
            }
        }

        /**
         * Runs after Cancel on the main thread, with the same alert as a failure.
         */
        @Override
        protected void onCancelled() {
            // Handle cancellation
            ShowErrorAlert();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                ShowSuccessAlert();
            } else {
                ShowErrorAlert();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shown for failures and cancellations. OK only closes the dialog; nothing is sent to Unity on
     * this path.
     */
    private void ShowErrorAlert()
    {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(UnityPlayer.currentActivity);
        alertbox.setMessage("An error occurred during upload. Please try again.");
        alertbox.setCancelable(false);
        // Set the positive button
        alertbox.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertbox.create();
        alertbox.show();
    }

    /**
     * Unity gets "result_success" only when the user taps OK, not when the upload itself ends.
     */
    private void ShowSuccessAlert()
    {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(UnityPlayer.currentActivity);
        alertbox.setMessage("Upload success.");
        alertbox.setCancelable(false);
        // Set the positive button
        alertbox.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnitySendMessage("result_success");
                        dialog.cancel();
                    }
                });
        alertbox.create();
        alertbox.show();
    }

    public void UnitySendMessage(String message)
    {
        // Goes to the Unity GameObject "ArduinoSketchUploader", method LogMessage.
        UnityPlayer.UnitySendMessage("ArduinoSketchUploader", "LogMessage", message);
    }

    /**
     * Lets Unity show the native error alert by itself.
     */
    public void ShowNativeErrorAlert()
    {
        ShowErrorAlert();
    }

    /**
     * Null whenever no monitor is open; WriteBytes, SetBaudRate and CloseSerialPort do nothing
     * while it is null.
     */
    SerialPortMonitorImpl serialPortMonitor = null;

    /**
     * Opens at currentBaudRate, so the rate last applied to an open monitor is used again, or 9600
     * on first use.
     */
    private void StartSerialMonitor() {
        serialPortMonitor = new SerialPortMonitorImpl(UnityPlayer.currentActivity.getBaseContext(), usbDevice.getDeviceName(), currentBaudRate, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                // Decoded with the platform default charset, UTF-8 on Android, and passed on chunk
                // by chunk as it arrives.
                SerialPrint(new String(data));
            }

            // On a read error the monitor is closed and cleared, and Unity is told the port
            // closed, as CloseSerialPort does.
            @Override
            public void onRunError(Exception e) {
                try {
                    serialPortMonitor.close();
                    serialPortMonitor = null;
                    SerialMonitorMessage("serialPort_closed");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        try {
            serialPortMonitor.open();
            SerialMonitorMessage("serialPort_opened");
        } catch (IOException | RuntimeException e) {
            // As after a read error: the unopened monitor is dropped and Unity hears it closed.
            e.printStackTrace();
            serialPortMonitor = null;
            SerialMonitorMessage("serialPort_closed");
        }
    }

    /**
     * Same permission handling as usbDeviceReceiver, but on a grant it opens the serial monitor
     * instead of starting an upload.
     */
    private final BroadcastReceiver usbSerialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    UsbDevice device = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        StartSerialMonitor();
                        UnityPlayer.currentActivity.unregisterReceiver(usbSerialReceiver);
                    }
                } else {
                    Toast.makeText(UnityPlayer.currentActivity, "USB permission denied.", Toast.LENGTH_SHORT).show();
                    UnityPlayer.currentActivity.unregisterReceiver(usbSerialReceiver);
                }
            }
        }
    };

    /**
     * Same device selection and permission request as the Upload* methods; the monitor opens only
     * after the grant arrives in usbSerialReceiver.
     */
    public void OpenSerialPort()
    {
        usbManager = (UsbManager) UnityPlayer.currentActivity.getSystemService(Context.USB_SERVICE);

        usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            usbDevice = device;
            break;
        }

        if(usbDevice == null) {
            Toast.makeText(UnityPlayer.currentActivity, "USB Device not recognized.", Toast.LENGTH_SHORT).show();
            return;
        }

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.currentActivity.registerReceiver(usbSerialReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            UnityPlayer.currentActivity.registerReceiver(usbSerialReceiver, filter);
        }

        PendingIntent permissionIntent;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0,
                    usbPermissionIntent(), 0);
        }

        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Does nothing when no monitor is open. If close throws, the field keeps the monitor and Unity
     * gets no message.
     */
    public void CloseSerialPort() {
        if(serialPortMonitor != null) {
            try {
                serialPortMonitor.close();
                serialPortMonitor = null;
                SerialMonitorMessage("serialPort_closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void WriteBytes(String message) {
        if(serialPortMonitor != null) {
            // The text is sent as UTF-8 bytes.
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            // The sent text is echoed back to Unity's serial print, so it appears in the monitor
            // output. Nothing happens while no port is open or when the write fails.
            if (serialPortMonitor.writeBytes(bytes, bytes.length, 0) == bytes.length)
                SerialPrint(message);
        }
    }

    /**
     * Starts at 9600 and changes only through SetBaudRate while a monitor is open.
     */
    private int currentBaudRate = 9600;
    /**
     * Called while no monitor is open, it is ignored, and the next open uses the rate stored
     * before.
     */
    public void SetBaudRate(int baudRate) {
        if(serialPortMonitor != null) {
            serialPortMonitor.setBaudRate(baudRate);
            currentBaudRate = baudRate;
        }
    }

    public void SerialPrint(String message)
    {
        // Carries serial data to the Unity object "SerialMonitorPlugin".
        UnityPlayer.UnitySendMessage("SerialMonitorPlugin", "SerialPrint", message);
    }

    public void SerialMonitorMessage(String message)
    {
        // Carries monitor state to the same object: "serialPort_opened" or "serialPort_closed".
        UnityPlayer.UnitySendMessage("SerialMonitorPlugin", "SerialMonitorMessage", message);
    }
}

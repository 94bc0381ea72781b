/*
 * Stand-in for plugging a board into the phone (not real hardware): builds a CDC ACM UsbDevice,
 * lists it in Robolectric's UsbManager with permission granted, and remembers its Board for
 * ShadowBoardConnection.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Boards {
    /** By device object, so a reader left running by an earlier test keeps talking to its own board. */
    private static final Map<UsbDevice, Board> boards = new IdentityHashMap<>();

    public static UsbDevice attach(Context context, Board board) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10) });
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC ACM", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { control, data });

        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                // Every device reports the serial 0001, and the caller's package name is ignored.
                return "0001";
            }
        };
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x303a), ClassParameter.from(int.class, 0x1001),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_COMM),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "Stand-in"), ClassParameter.from(String.class, board.getClass().getSimpleName()),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { configuration }),
                ClassParameter.from(IUsbSerialReader.class, serial),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        boards.put(device, board);
        // Permission is granted as the device is listed, unlike Android, where an app must first
        // obtain it through UsbManager.requestPermission before it can open the device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static Board boardOf(UsbDevice device) {
        return boards.get(device);
    }
}

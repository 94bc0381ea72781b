/*
 * Stand-in for the USB host stack behind android.hardware.usb.UsbDeviceConnection (not ours): a
 * Robolectric custom shadow that routes control and bulk transfers to the Board attached to the
 * connection's device (see Boards). Once closed, a connection claims nothing and its transfers fail.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowBoardConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private volatile boolean closed;

    private Board board() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return Boards.boardOf(device);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        // Always reports success, whereas Android returns whether the host stack actually released
        // the interface.
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (closed)
            return -1;
        if (request == 0x20) // SET_LINE_CODING: baud rate first, little endian
            board().lineCoding((buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8
                    | (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 3] & 0xff) << 24);
        else if (request == 0x22) // SET_CONTROL_LINE_STATE
            board().lineState((value & 1) != 0, (value & 2) != 0);
        // Returns the full length for every request, even IN requests whose buffer it never fills,
        // and ignores timeout, whereas Android returns the bytes actually transferred or a
        // negative value on failure.
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (closed)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            board().received(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] in = new byte[length];
        int n = board().read(in, length, timeout);
        System.arraycopy(in, 0, buffer, offset, n);
        return n;
    }
}

/*
 * Feeds fixed byte sequences through SlipTransport's packet reader, using a port built as a
 * dynamic proxy, and checks the decoded packets and error messages. failure returns the message of
 * the RuntimeException that hasNext raises.
 */
package com.quamenix.application;

import com.quamenix.application.transport.EspSerialPort;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Iterator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SlipTransportTest {

    /** A port holding the given bytes; a read with nothing left times out (-1), as EspSerialPortImpl's does. */
    private static Iterator<byte[]> reader(int... bytes) {
        ArrayDeque<Byte> queue = new ArrayDeque<>();
        for (int b : bytes)
            queue.add((byte) b);
        // bytesAvailable returns the queue size; any other call is treated as a read of args[1]
        // bytes into args[0], and an empty queue returns -1.
        EspSerialPort port = (EspSerialPort) Proxy.newProxyInstance(EspSerialPort.class.getClassLoader(),
                new Class<?>[]{EspSerialPort.class}, (proxy, method, args) -> {
                    if (method.getName().equals("bytesAvailable"))
                        return queue.size();
                    byte[] buffer = (byte[]) args[0];
                    int n = 0;
                    while (n < (int) args[1] && !queue.isEmpty())
                        buffer[n++] = queue.poll();
                    return n == 0 ? -1 : n;
                });
        return new SlipTransport(port).getSlip_reader().iterator();
    }

    private static String failure(Iterator<byte[]> packets) {
        try {
            packets.hasNext();
            fail("no error");
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test(timeout = 10000)
    public void decodesEscapesAndStopsOnATimeoutInsideAPacket() {
        // 0xdb 0xdc decodes to 0xc0 and 0xdb 0xdd decodes to 0xdb; after the closing 0xc0, a
        // second packet starts with 0x05, and then the data runs out.
        Iterator<byte[]> packets = reader(0xc0, 0x01, 0xdb, 0xdc, 0xdb, 0xdd, 0xc0, 0xc0, 0x05);
        assertTrue(packets.hasNext());
        assertArrayEquals(new byte[]{0x01, (byte) 0xc0, (byte) 0xdb}, packets.next());
        assertTrue(failure(packets).startsWith("Packet content transfer stopped (received 1 bytes)"));
    }

    @Test(timeout = 10000)
    public void rejectsNoiseAndBadEscapes() {
        // These three inputs are an empty port, a first byte of 0x55 that is not a packet start,
        // and 0xdb followed by 0x01, which is not a valid escape.
        assertTrue(failure(reader()).endsWith("No serial data received."));
        assertTrue(failure(reader(0x55)).startsWith("Invalid head of packet (0x55)"));
        assertTrue(failure(reader(0xc0, 0xdb, 0x01)).startsWith("Invalid SLIP escape (0xdb, 0x1)"));
    }
}

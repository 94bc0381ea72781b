/*
 * Decodes SLIP framing from a serial port into whole packets, produced lazily by a generator that
 * callers get from getSlip_reader. Each packet must start and end with 0xc0; inside it, 0xdb 0xdc
 * stands for 0xc0, 0xdb 0xdd stands for 0xdb, and any other byte is taken as is. The decoder's
 * state (the packet being built, a pending escape, and whether any packet has completed) lives in
 * local variables of run and persists across yields. trace does nothing, so its messages are built
 * but not recorded.
 */
package com.quamenix.application;

import com.quamenix.application.transport.EspSerialPort;

import io.herrmann.generator.Generator;

public class SlipTransport {
    public void trace(String message, Object... vars) {
    }
    EspSerialPort _port;
    Generator<byte[]> slip_reader;

    public SlipTransport(EspSerialPort port) {
        this._port = port;
        slip_reader = new Generator<byte[]>() {
            @Override
            public void run() throws InterruptedException {
                // null means between packets, waiting for an opening 0xc0; an empty array means
                // the opening byte has been seen.
                byte[] partial_packet = null;
                boolean in_escape = false;
                boolean successful_slip = false;
                // Runs until the producing thread is interrupted or an exception is thrown.
                while (!Thread.currentThread().isInterrupted()) {
                    int waiting = _port.bytesAvailable();
                    // With nothing waiting, a one-byte read is requested so the call waits for the
                    // next byte or its timeout; otherwise all waiting bytes are read at once.
                    int numRead = waiting == 0 ? 1 : waiting;
                    byte[] buffer = new byte[numRead];
                    int actually_read = _port.readBytes(buffer, numRead);
                    // A read of -1 (the timeout passed) or 0 bytes means the stream stopped. The
                    // message depends on whether a packet was in progress and whether any packet
                    // was ever received.
                    if (actually_read <= 0) {
                        String no_serial = "Serial data stream stopped: Possible serial noise or corruption.";
                        if (partial_packet == null) {
                            if (!successful_slip)
                                no_serial += "No serial data received.";
                        } else
                            no_serial = String.format("Packet content transfer stopped (received %d bytes)", partial_packet.length);
                        trace(no_serial);
                        throw new RuntimeException(no_serial);
                    }
                    trace(String.format("Read %d bytes: %s", numRead, Utils.bytesToHex(buffer)));
                    for (byte b : buffer) {
                        // Example: c0 01 db dc 02 c0 yields the packet 01 c0 02. The closing c0
                        // returns the decoder to waiting, so the next packet needs its own opening
                        // c0.
                        if (partial_packet == null) { // waiting for packet header
                            if (b == (byte) 0xc0) {
                                partial_packet = new byte[0];
                            }
                            else {
                                trace(String.format("Read invalid data: %s", Utils.bytesToHex(buffer)));
                                // Drains whatever is still buffered on the port so it can be
                                // traced before the exception is thrown.
                                byte[] remaining = new byte[_port.bytesAvailable()];
                                _port.readBytes(remaining, remaining.length);
                                trace(String.format("Remaining data in serial buffer: %s", Utils.bytesToHex(remaining)));
                                throw new RuntimeException(String.format("Invalid head of packet (0x%s): Possible serial noise or corruption.", Integer.toHexString(b & 0xff)));
                            }
                        } else if (in_escape) {
                            // An escape consumes exactly one following byte, and only dc or dd are
                            // valid after db.
                            in_escape = false;
                            if (b == (byte) 0xdc)
                                partial_packet = Utils._appendBuffer(partial_packet, new byte[]{(byte) 0xc0});
                            else if (b == (byte) 0xdd)
                                partial_packet = Utils._appendBuffer(partial_packet, new byte[]{(byte) 0xdb});
                            else {
                                trace(String.format("Read invalid data: %s", Utils.bytesToHex(buffer)));
                                byte[] remaining = new byte[_port.bytesAvailable()];
                                _port.readBytes(remaining, remaining.length);
                                trace(String.format("Remaining data in serial buffer: %s", Utils.bytesToHex(remaining)));
                                throw new RuntimeException(String.format("Invalid SLIP escape (0xdb, 0x%s)", Integer.toHexString(b & 0xff)));
                            }
                        } else if (b == (byte) 0xdb)
                            in_escape = true;
                        else if (b == (byte) 0xc0) {
                            // The closing delimiter hands the finished packet to the generator's
                            // consumer, then resets the state. successful_slip stays true from
                            // then on, so a later timeout omits the no-data note.
                            trace(String.format("Received full packet: %s", Utils.bytesToHex(partial_packet)));
                            this.yield(partial_packet);
                            partial_packet = null;
                            successful_slip = true;
                        } else
                            partial_packet = Utils._appendBuffer(partial_packet, new byte[]{b});
                    }
                }
            }
        };

    }

    public Generator<byte[]> getSlip_reader() {
        return slip_reader;
    }
}

package com.quamenix.application.transport;

/**
 * The serial port that the loader talks through. readBytes returns the number of bytes read, or -1
 * when the read timeout passes first.
 */
public interface EspSerialPort {
    int writeBytes(byte[] buffer, int count);

    int readBytes(byte[] buffer, int count);

    SerialPortInfo getInfo();

    void setComPortTimeouts(int readTimeout, int writeTimeout);

    void setReadTimeout(int readTimeout);

    int getReadTimeout();

    void setWriteTimeout(int writeTimeout);

    void open(SerialOptions serialOptions);

    void changeBaud(int baudRate);

    int getBaud();

    void setDTR(boolean b);

    void setRTS(boolean b);

    void close();

    void flushData();

    int bytesAvailable();
}

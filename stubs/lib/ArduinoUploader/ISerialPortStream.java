// Stands in for the ArduinoSketchUploader library, which no registry here serves.
package ArduinoUploader;

/**
 * The serial port the uploader talks through. An implementation has a (Context, String portName,
 * int baudRate) constructor that opens the port; readBytes returns -1 when the read timeout passes.
 */
public interface ISerialPortStream {
    int writeBytes(byte[] buffer, int count);

    int readBytes(byte[] buffer, int count);

    void setReadTimeout(int readTimeout);

    void setDTR(boolean b);

    void setRTS(boolean b);

    void flushData();

    void close();
}

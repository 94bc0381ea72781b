// Stands in for the ArduinoSketchUploader library, which no registry here serves.
package ArduinoUploader.Hardware;

/** Each model's flash room for the sketch (flash less the bootloader), page size and upload rate. */
public enum ArduinoModel {
    UnoR3(32256, 128, 115200),
    NanoR3(30720, 128, 57600),
    NanoR2(14336, 128, 19200),
    Mega2560(253952, 256, 115200),
    Leonardo(28672, 128, 57600),
    Micro(28672, 128, 57600);

    private final int flashSize;
    private final int pageSize;
    private final int baudRate;

    ArduinoModel(int flashSize, int pageSize, int baudRate) {
        this.flashSize = flashSize;
        this.pageSize = pageSize;
        this.baudRate = baudRate;
    }

    public int getFlashSize() {
        return flashSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getBaudRate() {
        return baudRate;
    }
}

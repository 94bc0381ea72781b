// Stands in for the ArduinoSketchUploader library, which no registry here serves.
package ArduinoUploader;

public class ArduinoUploaderException extends RuntimeException {
    public ArduinoUploaderException(String message) {
        super(message);
    }

    public ArduinoUploaderException(String message, Throwable cause) {
        super(message, cause);
    }
}

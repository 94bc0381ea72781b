// Stands in for the ArduinoSketchUploader library, which no registry here serves.
package ArduinoUploader;

public interface IArduinoUploaderLogger {
    void Error(String message, Exception ex);

    void Info(String message);

    void Debug(String message);

    void Warn(String message);

    void Trace(String message);
}

// Stands in for the ArduinoSketchUploader library (its CSharpStyle.IProgress), which no registry here serves.
package CSharpStyle;

public interface IProgress<T> {
    void Report(T value);
}

// Stands in for the ArduinoSketchUploader library, which no registry here serves.
package ArduinoUploader;

import ArduinoUploader.Hardware.ArduinoModel;

public class ArduinoSketchUploaderOptions {
    private String fileName;
    private String portName;
    private ArduinoModel arduinoModel;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public ArduinoModel getArduinoModel() {
        return arduinoModel;
    }

    public void setArduinoModel(ArduinoModel arduinoModel) {
        this.arduinoModel = arduinoModel;
    }
}

package unnamed;

import java.util.ArrayList;

public class SensorItem {
    public String deviceName;
    public String sensorName;
    public String text;

    public int deviceID;
    public int sensorID;
    public int classID;
    public ArrayList<SensorItem> children;

    /**
     * text is not set here and stays null until assigned; children starts empty.
     */
    public SensorItem(String _deviceName, String _sensorName, int _device, int _sensor, int _class)
    {
        deviceName = _deviceName;
        sensorName = _sensorName;
        deviceID = _device;
        sensorID = _sensor;
        classID = _class;
        children = new ArrayList<SensorItem>();
    }
}

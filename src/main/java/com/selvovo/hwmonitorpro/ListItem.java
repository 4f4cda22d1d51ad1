package com.selvovo.hwmonitorpro;

import java.util.ArrayList;

public class ListItem {
    public String deviceName;
    public String sensorName;
    public String sensorValue;

    public int deviceID;
    public int sensorID;
    public int classID;
    public ArrayList<ListItem> children;

    /**
     * sensorValue is not set here and stays null until assigned; children starts empty.
     */
    public ListItem(String _deviceName, String _sensorName, int _device, int _sensor, int _class)
    {
        deviceName = _deviceName;
        sensorName = _sensorName;
        deviceID = _device;
        sensorID = _sensor;
        classID = _class;
        children = new ArrayList<ListItem>();
    }
}

/*
 * A named, numbered group of SensorItem entries with a lookup by device, sensor and class ids.
 */
package unnamed;

import java.util.ArrayList;

public class SensorGroup {
    public String name;
    public int id;
    public int iconIndex;
    public ArrayList<SensorItem> items;

    public SensorGroup(String _name, int _id)
    {
        id = _id;
        name = _name;
        iconIndex = 0;
        items = new ArrayList<SensorItem>();
    }

    /**
     * Returns the first item whose three ids all match. Returns null when items is null, is empty
     * or has no such entry.
     */
    public SensorItem findItem(int _device, int _sensor, int _class)
    {
        if (items != null)
        {
            for (SensorItem pListItem: items)
            {
                if ((pListItem.deviceID == _device) && (pListItem.sensorID == _sensor) && (pListItem.classID == _class))
                {
                    return pListItem;
                }
            }
        }
        return null;
    }
}

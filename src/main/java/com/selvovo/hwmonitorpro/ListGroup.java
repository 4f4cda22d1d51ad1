package com.selvovo.hwmonitorpro;

import java.util.ArrayList;

public class ListGroup {
    public String name;
    public int id;
    public int imageNumber;
    public ArrayList<ListItem> items;

    public ListGroup(String _name, int _id)
    {
        id = _id;
        name = _name;
        imageNumber = 0;
        items = new ArrayList<ListItem>();
    }

    /**
     * Returns the first item whose device, sensor and class IDs all match. Returns null when none
     * matches or items is null.
     */
    public ListItem pFindItem(int _device, int _sensor, int _class)
    {
        if (items != null)
        {
            for (ListItem pListItem: items)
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

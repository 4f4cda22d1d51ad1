/*
 * Holds a device's class code, its name and seven Sensor lists split by kind, each with its own
 * count field. All fields are public, so callers fill the lists directly. pFindSensor uses a
 * sensor class code to choose one of those lists, then scans it for a matching ID.
 */
package com.selvovo.hwmonitorpro;

import java.util.ArrayList;

public class Device {
    public int m_iClass;
    public String m_szName;

    public ArrayList<Sensor> voltagesList;
    public ArrayList<Sensor> temperaturesList;
    public ArrayList<Sensor> currentsList;
    public ArrayList<Sensor> levelsList;
    public ArrayList<Sensor> utilizationsList;
    public ArrayList<Sensor> clockList;
    public ArrayList<Sensor> powersList;

    public int m_iNbVoltages;
    public int m_iNbTemperatures;
    public int m_iNbCurrents;
    public int m_iNbLevels;
    public int m_iNbUtilizations;
    public int m_iNbClocks;
    public int m_iNbPowers;

    /**
     * The lists start empty and the counts start at zero. Nothing in this class changes a count
     * afterwards, so adding a sensor to a list leaves the matching count as it was.
     */
    public Device(int _class)
    {
        m_iClass = _class;
        m_szName = "";

        voltagesList        = new ArrayList<Sensor>();
        temperaturesList    = new ArrayList<Sensor>();
        currentsList        = new ArrayList<Sensor>();
        levelsList          = new ArrayList<Sensor>();
        utilizationsList    = new ArrayList<Sensor>();
        clockList           = new ArrayList<Sensor>();
        powersList          = new ArrayList<Sensor>();

        m_iNbVoltages = 0;
        m_iNbTemperatures = 0;
        m_iNbCurrents = 0;
        m_iNbLevels = 0;
        m_iNbUtilizations = 0;
        m_iNbClocks = 0;
        m_iNbPowers = 0;
    }

    // Only the low 12 bits of a sensor's ID are compared with _sensor_id
    public Sensor pFindSensor(int _sensor_id, int _sensor_class)
    {
        // Stays null when the class code matches no case, or when no sensor in the chosen list
        // matches.
        Sensor pResult = null;

        // The class codes map to lists as follows: 4096 voltages, 8192 temperatures, 16384
        // currents, 20480 powers, 49152 levels, 57344 utilizations and 61440 clocks.
        switch (_sensor_class)
        {
            case 4096:
            {
                for (Sensor sensor: voltagesList)
                {
                    // For example, an ID of 0x2005 masks to 5 and so matches a _sensor_id of 5.
                    // The masked value never exceeds 4095, so any larger _sensor_id finds nothing.
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        // This break leaves only the for loop, so when several IDs share the same
                        // low bits, the first match in list order wins.
                        break;
                    }
                }
            }
            // Without this break, control would fall into the next case and could overwrite
            // pResult with a sensor from another list.
            break;

            case 8192:
            {
                for (Sensor sensor: temperaturesList)
                {
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        break;
                    }
                }
            }
            break;

            case 16384:
            {
                for (Sensor sensor: currentsList)
                {
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        break;
                    }
                }
            }
            break;

            case 20480:
            {
                for (Sensor sensor: powersList)
                {
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        break;
                    }
                }
            }
            break;

            case 49152:
            {
                for (Sensor sensor: levelsList)
                {
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        break;
                    }
                }
            }
            break;

            case 57344:
            {
                for (Sensor sensor: utilizationsList)
                {
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        break;
                    }
                }
            }
            break;

            case 61440:
            {
                for (Sensor sensor: clockList)
                {
                    if ((sensor.m_iID & 0xfff) == _sensor_id)
                    {
                        pResult = sensor;
                        break;
                    }
                }
            }
            break;

        }

        return (pResult);
    }
}

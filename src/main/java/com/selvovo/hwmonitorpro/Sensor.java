/*
 * Holds one sensor's ID, name, unit and readings; the ID keeps only bits 12–21 of the class code.
 */
package com.selvovo.hwmonitorpro;

public class Sensor
{
    public int m_iID;
    public float m_fValue;
    public float m_fMinValue;
    public float m_fMaxValue;
    public String m_szName = "";
    public String m_szUnit;

    public Sensor(int _class)
    {
        m_iID = _class & 0x3ff000;
        m_fValue = -1;
        m_fMinValue = 10000000000.0f;
        m_fMaxValue = -10000000000.0f;
    }
}

/*
 * Plain holder bundling three public TextView references that callers set and read.
 */
package com.selvovo.hwmonitorpro;

import android.widget.TextView;

public class ChildViewHolder
{
    public TextView deviceName;
    public TextView sensorName;
    public TextView sensorValue;
}

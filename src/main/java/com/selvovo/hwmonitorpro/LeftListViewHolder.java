package com.selvovo.hwmonitorpro;

import android.widget.TextView;

/**
 * Caches the name and description text views of one left-list row.
 */
public class LeftListViewHolder {
    public TextView name;
    public TextView description;
}

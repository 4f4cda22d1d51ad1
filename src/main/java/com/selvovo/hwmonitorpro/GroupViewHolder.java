package com.selvovo.hwmonitorpro;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a group row's title text view and its image view.
 */
public class GroupViewHolder {
    public TextView textViewGroup;
    public ImageView image;
}

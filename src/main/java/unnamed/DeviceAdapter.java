/*
 * Feeds the device ListView from items, one row per DeviceEntry. A row inflates left_list_item
 * only once and keeps its two TextViews in a LeftListViewHolder stored as the view's tag, so a
 * recycled row skips findViewById. Both items and inflater must be set before the list asks for
 * its first row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvovo.hwmonitorpro.LeftListViewHolder;
import com.selvovo.hwmonitorpro.R;

import java.util.ArrayList;

/**
 * The rows of the device list: each shows a device's name and IP address.
 */
public final class DeviceAdapter extends BaseAdapter {
    public ArrayList<DeviceEntry> items;
    public LayoutInflater inflater;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeftListViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.left_list_item, parent, false);
            holder = new LeftListViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.description = convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            // A recycled view is taken as holding a LeftListViewHolder, which is true only for
            // views that this method inflated.
            holder = (LeftListViewHolder) convertView.getTag();
        }
        DeviceEntry entry = items.get(position);
        // Every entry's device must be set by now; DeviceEntry leaves it null, which would throw
        // here.
        holder.name.setText(entry.device.name);
        holder.description.setText(entry.device.ip);
        return convertView;
    }
}

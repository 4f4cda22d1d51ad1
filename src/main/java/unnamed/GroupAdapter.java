/*
 * Backs an ExpandableListView of sensor groups. Counts and items come straight from groups and
 * each group's items list, and the list reads them again on every redraw. Group rows inflate
 * group_item and child rows inflate child_item. Each keeps its views in a holder stored as the
 * view's tag, so that recycled rows reuse them. The groups, icons and inflater fields must all be
 * set before the list is shown.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.selvovo.hwmonitorpro.ChildViewHolder;
import com.selvovo.hwmonitorpro.GroupViewHolder;
import com.selvovo.hwmonitorpro.R;

import java.util.ArrayList;

/**
 * The sensor groups and their items: a group row shows its name and icons[iconIndex], a child row
 * the device, the sensor and its text.
 */
public final class GroupAdapter extends BaseExpandableListAdapter {
    public ArrayList<SensorGroup> groups;
    /**
     * Indexed by each group's iconIndex, which SensorGroup sets to 0, so the array needs at least
     * one entry, and an index past its end throws in getGroupView.
     */
    public Integer[] icons;
    public LayoutInflater inflater;

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only its position within its group, so two groups share ids;
        // hasStableIds returns false, so the list does not rely on them across changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_item, parent, false);
            holder = new GroupViewHolder();
            holder.textViewGroup = convertView.findViewById(R.id.group_name);
            holder.image = convertView.findViewById(R.id.group_icon);
            convertView.setTag(holder);
        } else {
            // The cast holds only because group and child rows use different holder classes and
            // the list recycles each kind only into its own getter.
            holder = (GroupViewHolder) convertView.getTag();
        }
        SensorGroup group = groups.get(groupPosition);
        holder.textViewGroup.setText(group.name);
        // setImageResource takes a drawable resource id, so icons must hold R.drawable ids.
        holder.image.setImageResource(icons[group.iconIndex]);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.child_item, parent, false);
            holder = new ChildViewHolder();
            holder.deviceName = convertView.findViewById(R.id.device_name);
            holder.sensorName = convertView.findViewById(R.id.sensor_name);
            holder.sensorValue = convertView.findViewById(R.id.sensor_value);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        SensorItem item = groups.get(groupPosition).items.get(childPosition);
        holder.deviceName.setText(item.deviceName);
        holder.sensorName.setText(item.sensorName);
        // SensorItem leaves text null until it is assigned, and TextView shows a null text as
        // empty.
        holder.sensorValue.setText(item.text);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Sensor rows are display only, so tapping one selects nothing.
        return false;
    }
}

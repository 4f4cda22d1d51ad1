/*
 * Shows the selected monitor's sensor readings in an expandable list, one group per sensor kind.
 * onCreateView inflates the layout and hands its toolbar to the host activity. onViewCreated then
 * builds the group list, the adapter and the handler, and runs a first refresh(). refresh()
 * empties the groups and calls loadSensors(), which holds the monitor between bLock() and
 * vRelease() while it creates or reuses groups and items and formats each reading. onResume() and
 * onPause() start and stop the posted refresh task and the battery receiver as a pair.
 */
package com.selvovo.hwmonitorpro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.Config;
import unnamed.GroupAdapter;
import unnamed.RefreshTask;
import unnamed.SensorGroup;
import unnamed.SensorItem;
import unnamed.SensorMonitor;

/**
 * Sensor groups in the order they were first found, each holding items keyed by sensor index,
 * sub-index and group id. The handler is created in onViewCreated(), so until then onResume()
 * posts nothing.
 */
public class RightFragment extends Fragment {
    /**
     * The same list object is given to the adapter in onViewCreated(), so clearing or adding here
     * changes what the list shows. It stays null until then, which is why findGroup() checks it.
     */
    public ArrayList<SensorGroup> groups;
    public ExpandableListView listView;
    /**
     * Set only in onViewCreated(); refresh() and loadSensors() both dereference it, so they must
     * not run before the view is created.
     */
    public GroupAdapter adapter;
    public Handler handler = null;
    /**
     * The numeric argument is passed through as given. This task is what onResume() posts and
     * onPause() removes, so the two methods must keep referring to this one instance.
     */
    public final RefreshTask refreshTask = new RefreshTask(11, this);

    @Override
    public final void onPause() {
        Config config = Config.get();

        super.onPause();
        // The handler stays null until onViewCreated() runs, so this can be called before the view
        // exists.
        if (handler != null)
            handler.removeCallbacks(refreshTask);

        // These conditions must match the ones in onResume(), so every battery receiver registered
        // there is unregistered here.
        if (config.batteryMonitor) {
            SensorMonitor sensorMonitor = config.localMonitor;

            if (sensorMonitor != null)
                getActivity().unregisterReceiver(sensorMonitor.batteryInfoReceiver);
        }
    }

    @Override
    public final void onResume() {
        Config config = Config.get();

        super.onResume();
        if (handler != null)
            handler.post(refreshTask);

        // Same guards as in onPause(): the receiver is registered only when onPause() will later
        // unregister it.
        if (config.batteryMonitor) {
            SensorMonitor sensorMonitor = config.localMonitor;

            if (sensorMonitor != null)
                getActivity().registerReceiver(sensorMonitor.batteryInfoReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Linear scan that returns the first group with a matching id, or null when the list does not
     * exist yet or nothing matches. loadSensors() adds a group only after this misses, so ids stay
     * unique within the list.
     */
    public final SensorGroup findGroup(int id) {
        if (groups == null)
            return null;

        for (SensorGroup group : groups) {
            if (group.id == id)
                return group;
        }

        return null;
    }

    /**
     * Adds each group that has readings, then adds or updates one item per sensor and sub-index.
     * Existing items are found and reused, so repeated calls only rewrite item.text. Each hex id
     * is both the group id and the type passed to every monitor call in its block.
     */
    public final void loadSensors() {
        SensorGroup group;
        SensorItem item;
        Config config = Config.get();
        // The monitor is read again on each call, so a change of the selected monitor takes effect
        // on the next load.
        Monitor monitor = config.selected;

        // When bLock() fails, nothing is read and this method does not notify the adapter. Each
        // successful bLock() is paired with the vRelease() at the end, so a new early return
        // placed between them would skip the release.
        if (monitor == null || !monitor.bLock())
            return;

        // The one-argument count decides whether the kind appears at all; the per-device counts
        // below decide how many items each device adds.
        if (monitor.GetNumberOfSensors(0x2000) > 0) {
            group = findGroup(0x2000);

            // A new group is appended, so after refresh() clears the list the groups appear in
            // this method's block order: temperatures, voltages, fans, and so on.
            if (group == null) {
                group = new SensorGroup("Temperatures", 0x2000);
                // iconIndex selects an entry of adapter.icons set in onViewCreated(); index 1
                // there is R.drawable.temperature.
                group.iconIndex = 1;
                groups.add(group);
            }

            // GetNumberOfDevices() is called again on every pass of this loop.
            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x2000);

                for (int j = 0; j < count; j++) {
                    // Lookup by device index, sensor index and kind: a hit reuses the item, and a
                    // miss creates it.
                    item = group.findItem(i, j, 0x2000);

                    if (item == null) {
                        // The label is read only when the item is created, so later calls update
                        // the value but never the name.
                        String label = monitor.GetSensorName(i, j, 0x2000);

                        item = new SensorItem(name, label, i, j, 0x2000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x2000);

                    // 0 means Celsius; any other value is shown as Fahrenheit. For example, 40.0
                    // becomes 40 × 1.8 + 32 = 104.0 °F. String.format uses the default locale, so
                    // the decimal separator can be a comma.
                    if (config.temperatureUnit == 0)
                        item.text = String.format("%.1f", value) + " \u00B0C";
                    else
                        item.text = String.format("%.1f", value * 1.8f + 32) + " \u00B0F";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x1000) > 0) {
            group = findGroup(0x1000);

            if (group == null) {
                group = new SensorGroup("Voltages", 0x1000);
                // Index 0 is R.drawable.voltage.
                group.iconIndex = 0;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x1000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x1000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x1000);

                        item = new SensorItem(name, label, i, j, 0x1000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x1000);
                    // Two decimals: a reading of 12.0 shows as "12.00 V".
                    item.text = String.format("%.2f", value) + " V";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x3000) > 0) {
            group = findGroup(0x3000);

            if (group == null) {
                group = new SensorGroup("Fans", 0x3000);
                group.iconIndex = 2;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x3000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x3000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x3000);

                        item = new SensorItem(name, label, i, j, 0x3000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x3000);
                    // The cast truncates toward zero: 1234.9 shows as "1234 RPM".
                    item.text = String.format("%d", (int)value) + " RPM";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x6000) > 0) {
            group = findGroup(0x6000);

            if (group == null) {
                group = new SensorGroup("Fans PWM", 0x6000);
                // Index 3 is R.drawable.fanpwm.
                group.iconIndex = 3;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x6000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x6000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x6000);

                        item = new SensorItem(name, label, i, j, 0x6000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x6000);
                    item.text = String.format("%d", (int)value) + " %";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x5000) > 0) {
            group = findGroup(0x5000);

            if (group == null) {
                group = new SensorGroup("Powers", 0x5000);
                // Index 4 is R.drawable.power.
                group.iconIndex = 4;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x5000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x5000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x5000);

                        item = new SensorItem(name, label, i, j, 0x5000);
                        group.items.add(item);
                    }

                    // The unit is read on every pass, unlike the label, so a change of unit by the
                    // monitor shows up on the next load.
                    String unit = monitor.GetSensorUnit(i, j, 0x5000);
                    float value = monitor.GetSensorValue(i, j, 0x5000);

                    // Without a unit from the monitor, watts are assumed. With one, the monitor's
                    // unit string follows the value.
                    if (unit == null)
                        item.text = String.format("%.3f", value) + " W";
                    else
                        item.text = String.format("%.3f %s", value, unit);
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x4000) > 0) {
            group = findGroup(0x4000);

            if (group == null) {
                group = new SensorGroup("Currents", 0x4000);
                // Index 5 is R.drawable.current; the Capacities group below uses the same index.
                group.iconIndex = 5;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x4000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x4000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x4000);

                        item = new SensorItem(name, label, i, j, 0x4000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x4000);
                    item.text = String.format("%.3f", value) + " A";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0xA000) > 0) {
            group = findGroup(0xA000);

            if (group == null) {
                group = new SensorGroup("Capacities", 0xA000);
                // Same icon as Currents.
                group.iconIndex = 5;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0xA000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0xA000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0xA000);

                        item = new SensorItem(name, label, i, j, 0xA000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0xA000);
                    // One decimal with a fixed mWh suffix.
                    item.text = String.format("%.1f", value) + " mWh";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0xF000) > 0) {
            group = findGroup(0xF000);

            if (group == null) {
                group = new SensorGroup("Clocks", 0xF000);
                // Index 10 is R.drawable.clock.
                group.iconIndex = 10;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0xF000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0xF000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0xF000);

                        item = new SensorItem(name, label, i, j, 0xF000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0xF000);

                    // Zero, negative and NaN readings all fail this test and show "stopped". For
                    // example, 1800.7 shows as "1800 MHz".
                    if (value > 0)
                        item.text = String.format("%d", (int)value) + " MHz";
                    else
                        item.text = "stopped";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0xE000) > 0) {
            group = findGroup(0xE000);

            if (group == null) {
                group = new SensorGroup("Utilizations", 0xE000);
                // Index 9 is R.drawable.utilization.
                group.iconIndex = 9;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0xE000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0xE000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0xE000);

                        item = new SensorItem(name, label, i, j, 0xE000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0xE000);
                    item.text = String.format("%.1f", value) + " %";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x10000) > 0) {
            group = findGroup(0x10000);

            if (group == null) {
                group = new SensorGroup("Speeds", 0x10000);
                // Index 11 is R.drawable.bandwidth.
                group.iconIndex = 11;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x10000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x10000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x10000);

                        item = new SensorItem(name, label, i, j, 0x10000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x10000);
                    item.text = String.format("%.2f", value) + " Mbps";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x9000) > 0) {
            group = findGroup(0x9000);

            if (group == null) {
                group = new SensorGroup("Positions", 0x9000);
                // Index 7 is R.drawable.position.
                group.iconIndex = 7;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x9000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x9000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x9000);

                        item = new SensorItem(name, label, i, j, 0x9000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x9000);
                    // No unit suffix is appended; the value is truncated to an integer.
                    item.text = String.format("%d", (int)value);
                }
            }
        }

        if (monitor.GetNumberOfSensors(0xC000) > 0) {
            group = findGroup(0xC000);

            if (group == null) {
                group = new SensorGroup("Levels", 0xC000);
                // Index 8 is R.drawable.level.
                group.iconIndex = 8;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0xC000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0xC000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0xC000);

                        item = new SensorItem(name, label, i, j, 0xC000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0xC000);
                    // No space before the percent sign here, unlike the PWM and utilization
                    // groups: 57.9 shows as "57%".
                    item.text = String.format("%d", (int)value) + "%";
                }
            }
        }

        if (monitor.GetNumberOfSensors(0x11000) > 0) {
            group = findGroup(0x11000);

            if (group == null) {
                group = new SensorGroup("Performance", 0x11000);
                // Index 12 is R.drawable.performance, the last entry. Index 6 (R.drawable.pumppwm)
                // is not used by any block in this method.
                group.iconIndex = 12;
                groups.add(group);
            }

            for (int i = 0; i < monitor.GetNumberOfDevices(); i++) {
                String name = monitor.GetDeviceName(i);
                int count = monitor.GetNumberOfSensors(i, 0x11000);

                for (int j = 0; j < count; j++) {
                    item = group.findItem(i, j, 0x11000);

                    if (item == null) {
                        String label = monitor.GetSensorName(i, j, 0x11000);

                        item = new SensorItem(name, label, i, j, 0x11000);
                        group.items.add(item);
                    }

                    float value = monitor.GetSensorValue(i, j, 0x11000);
                    item.text = String.format("%d", (int)value);
                }
            }
        }

        // The lock is released before the adapter redraws.
        monitor.vRelease();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds from scratch: after the clear, every group and item is a new object, whereas
     * calling loadSensors() on its own reuses existing ones and rewrites only their text. It needs
     * groups and adapter, so it must follow onViewCreated().
     */
    public final void refresh() {
        Config config = Config.get();

        // With the list empty, every findGroup() call in loadSensors() misses.
        groups.clear();

        if (config.selected != null)
            loadSensors();

        // This notify also runs when there is no monitor, so the list is redrawn empty.
        adapter.notifyDataSetChanged();
    }

    /**
     * The order matters: groups must exist before the adapter gets them, and the handler must
     * exist before onResume() can post the refresh task.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Activity activity;

        // The list view is looked up in the view returned by onCreateView().
        listView = view.findViewById(R.id.ParentLevel);
        groups = new ArrayList<>();

        activity = getActivity();
        adapter = new GroupAdapter();
        // icons indexed by SensorGroup.iconIndex
        adapter.icons = new Integer[] {
                R.drawable.voltage, R.drawable.temperature, R.drawable.fan, R.drawable.fanpwm, R.drawable.power,
                R.drawable.current, R.drawable.pumppwm, R.drawable.position, R.drawable.level, R.drawable.utilization,
                R.drawable.clock, R.drawable.bandwidth, R.drawable.performance};
        // The adapter keeps this reference rather than a copy made here, so later changes to
        // groups reach it.
        adapter.groups = groups;
        adapter.inflater = LayoutInflater.from(activity);

        listView.setAdapter(adapter);

        // The no-argument Handler binds to the current thread's Looper, which is the main thread
        // in this lifecycle callback, so the posted task runs there.
        handler = new Handler();
        // Fills the list once before the first onResume() post.
        refresh();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view;
        Toolbar toolbar;

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.right_fragment, container, false);
        // This toolbar is passed to the host through a cast to BaseActivity, so the fragment must
        // be hosted by a BaseActivity or the cast throws.
        toolbar = view.findViewById(R.id.my_toolbar);

        ((BaseActivity) getActivity()).setToolbar(toolbar);

        return view;
    }
}

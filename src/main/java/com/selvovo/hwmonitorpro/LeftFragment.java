/*
 * Builds and shows the list of monitored devices, which is backed by the shared Config.entries
 * list. On a fresh start, or when Config is new, it creates the local sensor monitor with
 * candidate temperature file paths and the device's first non-loopback IPv4 address. It then
 * appends the remote devices saved in the app's private file. refreshDevices copies up to ten
 * entries into DeviceEntry wrappers for the adapter. A tap stores the device as Config.selected,
 * initialises it, and shows it either in the right-hand fragment or in a separate activity. A
 * RefreshTask is posted on resume and removed on pause, and onAttach registers the fragment in
 * MainActivity.leftFragment.
 */
package com.selvovo.hwmonitorpro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.Config;
import unnamed.DeviceAdapter;
import unnamed.DeviceEntry;
import unnamed.DeviceLongClickListener;
import unnamed.FragmentChecks;
import unnamed.FragmentHost;
import unnamed.ListFragmentBase;
import unnamed.MonitorTask;
import unnamed.RefreshTask;
import unnamed.SensorMonitor;

public class LeftFragment extends ListFragmentBase {

    /**
     * This same ArrayList object is handed to the adapter as its items, so clearing and refilling
     * it in refreshDevices changes the rows without creating a new adapter.
     */
    public ArrayList<DeviceEntry> devices;
    /**
     * Posted to handler in onResume and removed in onPause, so it is only queued while the
     * fragment is in the foreground.
     */
    public final RefreshTask refreshTask = new RefreshTask(7,this);
    /**
     * Stays null until onCreate runs, which is why onPause and onResume check it before use.
     */
    public Handler handler = null;
    public DeviceAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        ensureListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Long presses on a row are handed to DeviceLongClickListener together with this fragment.
        listView.setOnItemLongClickListener(new DeviceLongClickListener(this));
    }

    @Override
    public void onAttach() {
        super.onAttach();

        MainActivity activity = (MainActivity)getHostActivity();
        // The static field lets MainActivity.vSendMessage_1 reach this fragment from monitor
        // threads.
        activity.leftFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start, any Config left over from an earlier run is discarded. When the
        // fragment is recreated from saved state, the existing Config is kept.
        if (savedInstanceState == null) {
            Config.instance = null;
        }
        // The no-argument Handler is bound to the looper of the thread running onCreate, so
        // refreshTask runs on that thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Config config = Config.get();
        // Entries are built on a fresh start, and on recreation after the process was killed,
        // when Config is new. Otherwise Config.entries already holds them, and adding them again
        // would duplicate the list.
        if(savedInstanceState == null || config.localMonitor == null) {
            SensorMonitor monitor = new SensorMonitor();
            String address = null;
            // A fixed list of file paths the monitor may read temperatures from; which of them
            // exist depends on the device.
            monitor.temperaturePaths = new String[]{"/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
                    "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
                    "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
                    "/sys/devices/platform/omap_i2c.1/i2c-1/1-0055/power_supply/bq27520-0/temp",
                    "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
                    "/sys/devices/platform/tegra_tmon/temp1_input",
                    "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/ext_temperature",
                    "/sys/devices/platform/tegra-tsensor/tsensor_temperature",
                    "/sys/kernel/debug/tegra_thermal/temp_tj", "/sys/devices/platform/s5p-tmu/temperature",
                    "/sys/devices/platform/s5p-tmu/curr_temp", "/sys/devices/platform/s5p-tmu/temperature",
                    "/sys/class/hwmon/hwmon0/device/temp1_input", "/sys/class/hw_thermal/temp",
                    "/sys/devices/virtual/sec/sec-pa-thermistor/temperature",
                    "/sys/devices/virtual/sec/sec-ap-thermistor/temperature",
                    "/sys/devices/platform/battery/power_supply/battery/temp", "/sys/devices/virtual/nxp/tfa_cal/temp",
                    "/sys/devices/virtual/sec/exynos_tmu/curr_temp", "/sys/htc/cpu_temp", "/vendor/bin/mktemp",
                    "/system/bin/mktemp", "/sys/devices/platform/10080000.ISP/temp",
                    "/sys/devices/platform/10080000.LITTLE/temp", "/sys/devices/platform/10080000.CP/temp",
                    "/sys/devices/platform/10080000.BIG/temp", "/sys/devices/platform/10080000.G3D/temp",
                    "/sys/devices/platform/10080000.NPU/temp", "/sys/devices/virtual/sensors/gyro_sensor/temperature",
                    "/sys/devices/virtual/audio/amp/curr_temperature_0"};
            monitor.mUpdate = new MonitorTask(monitor, 0);
            monitor.name = Build.MODEL;
            // The first non-loopback IPv4 address of the device
            try {
                // The labelled break leaves both loops at the first match. If no interface has
                // such an address, address stays null and so does monitor.ip.
                search:
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            address = inetAddress.getHostAddress().toString();
                            break search;
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            monitor.ip = address;
            config.localMonitor = monitor;
            // The local monitor is added before any saved device, so it is always the first entry,
            // and refreshDevices' cap of ten never drops it.
            config.entries.add(monitor);

            // Saved devices, one "name=value" line each
            // The stream is closed also when a read fails
            try (FileInputStream stream = getHostActivity().openFileInput("hwmonitorpro.dat")) {
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    String[] parts = line.split("=");
                    if (parts.length > 0) {
                        Monitor device = new RemoteMonitor();
                        device.name = parts[0];
                        if (parts.length > 1) {
                            device.ip = parts[1];
                        } else {
                            device.ip = "";
                        }
                        config.entries.add(device);
                    }
                }
                bufferedReader.close();
                reader.close();
                stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A new list and adapter are made every time the view is created, while the monitors
        // themselves persist in Config across recreation.
        this.devices = new ArrayList<>();
        Context ctx = getHostActivity().getBaseContext();
        DeviceAdapter adapter = new DeviceAdapter();
        adapter.inflater = LayoutInflater.from(ctx);
        adapter.items = devices;
        this.adapter = adapter;
        setListAdapter(adapter);
        // The list is filled at once from Config, so it shows content before refreshTask first
        // runs.
        refreshDevices();
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    /**
     * Rebuilds devices from Config.entries in order, stopping at ten. For example, with twelve
     * entries only the first ten are shown, and the local monitor is always among them.
     */
    public final void refreshDevices()
    {
        Config config = Config.get();
        this.devices.clear();
        for(Monitor node : config.entries) {
            if (this.devices.size() >= 10)
            {
                break;
            }
            DeviceEntry entry = new DeviceEntry();
            entry.device = node;
            // Every rebuild points each monitor at the current host activity, replacing the
            // context from any earlier activity instance.
            entry.device.context = getHostActivity();
            this.devices.add(entry);
            this.adapter.notifyDataSetChanged();
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(int position) {
        Config config = Config.get();
        // position indexes adapter.items, which is the same list refreshDevices fills, so the row
        // and the entry match.
        DeviceEntry entry = this.adapter.items.get(position);
        config.selected = entry.device;
        // The monitor is initialised before the right pane is refreshed or the activity is
        // started, so the display reads an initialised monitor.
        config.selected.vInit();
        RightFragment fragment = (RightFragment)getFragmentManager().findFragmentById(R.id.RightFragment);
        // A visible RightFragment means a two-pane layout is in use. Otherwise the details open in
        // RightActivity.
        if((fragment != null) && (fragment.isVisible())) {
            fragment.refresh();
        } else {
            Intent intent = new Intent(getHostActivity().getApplicationContext(), RightActivity.class);
            intent.putExtra("title", entry.device.name + " (" + entry.device.ip + ")");
            FragmentHost host = this.host;
            if (host != null) {
                host.context.startActivity(intent, null);
            } else {
                // Starting the activity needs the attached host; without one, the fragment is
                // reported as not attached instead.
                FragmentChecks.throwIllegalState(this, " not attached to Activity", "Fragment ");
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (handler != null)
        {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null)
        {
            handler.post(refreshTask);
        }
    }
}

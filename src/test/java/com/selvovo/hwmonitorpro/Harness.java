package com.selvovo.hwmonitorpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.Config;
import unnamed.GroupAdapter;

/** Drives the app as a user does, with the main loop running in real time. */
final class Harness {
    static void writeSavedDevices(String... lines) throws IOException {
        try (PrintStream out = new PrintStream(RuntimeEnvironment.getApplication().openFileOutput("hwmonitorpro.dat", 0))) {
            for (String line : lines) {
                out.println(line);
            }
        }
    }

    static List<String> savedDevices() throws IOException {
        return Files.readAllLines(RuntimeEnvironment.getApplication().getFileStreamPath("hwmonitorpro.dat").toPath());
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Saves the main screen's state and stops it, as the system does before it kills the
     * backgrounded process, then starts it from that state in a new process, with a new Config.
     */
    static MainActivity restartKilledProcess(ActivityController<MainActivity> controller) {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        stopMonitors();
        Config.instance = null;
        return Robolectric.buildActivity(MainActivity.class).setup(state).get();
    }

    /** Runs the main loop for the given time, in real time, so that other threads can work. */
    static void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The local monitor's row: the device model and its address. */
    static String localRow() {
        return android.os.Build.MODEL + " (" + Config.get().localMonitor.ip + ")";
    }

    /** The device list as shown: "name (ip)" per row. */
    static List<String> rows() {
        ListView list = MainActivity.leftFragment.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name) + " (" + text(row, R.id.description) + ")");
        }
        return rows;
    }

    /** Fills the Add Device dialog and presses one of its buttons. */
    static AlertDialog addDevice(MainActivity main, String name, String ip, int button) {
        shadowOf(main).clickMenuItem(R.id.menu_add_monitor);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(ip);
        dialog.getButton(button).performClick();
        run(50);
        return dialog;
    }

    /** Clicks a row of the device list and opens the screen that the click starts. */
    static Activity click(MainActivity main, int position) {
        shadowOf(MainActivity.leftFragment.getListView()).performItemClick(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RightActivity.class, intent).setup().get();
    }

    /** Starts the local monitor and waits until it listens on port 25021. */
    static Activity startLocalMonitor(MainActivity main) {
        Activity sensors = click(main, 0);
        runUntil(() -> Config.get().localMonitor.listenSocket != null);
        return sensors;
    }

    static void sendBattery(int temperature, int voltage, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        run(50);
    }

    /** The sensors screen as shown: "group: device sensor value" per item. */
    static List<String> sensors(Activity screen) {
        ExpandableListView list = screen.findViewById(R.id.ParentLevel);
        GroupAdapter adapter = (GroupAdapter) list.getExpandableListAdapter();
        List<String> items = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String group = text(adapter.getGroupView(g, true, null, list), R.id.group_name);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                items.add(group + ": " + text(child, R.id.device_name) + " " + text(child, R.id.sensor_name)
                        + " " + text(child, R.id.sensor_value));
            }
        }
        return items;
    }

    /** Stops every monitor still running, so that the next test finds port 25021 free. */
    static void stopMonitors() {
        for (Monitor monitor : Config.get().entries) {
            monitor.vClose();
        }
    }

    static void close(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_close);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

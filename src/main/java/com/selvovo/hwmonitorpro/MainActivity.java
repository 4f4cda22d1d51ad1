/*
 * The main screen: it loads settings from SharedPreferences into the shared Config on a fresh
 * start. Its menu adds a remote device through a dialog, opens the settings screen (request 2) or
 * the about screen (request 1), or closes the app. finish unregisters the local battery receiver
 * and writes the remote devices back in the name=value format LeftFragment reads. It then closes
 * every monitor and drops Config, so the next launch starts from scratch. A settings result of OK
 * restarts the local monitor, and vSendMessage_1 lets background threads redraw the device list.
 */
package com.selvovo.hwmonitorpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import unnamed.AddDeviceListener;
import unnamed.BaseActivity;
import unnamed.CancelListener;
import unnamed.Config;
import unnamed.DialogBuilder;
import unnamed.DialogParams;
import unnamed.FragmentHost;

public class MainActivity extends BaseActivity {

    /**
     * Set by LeftFragment.onAttach and read from other threads by vSendMessage_1.
     */
    public static LeftFragment leftFragment;

    /**
     * Called from a monitor's thread: redraws the device list on the UI thread, when one is
     * attached.
     */
    public static void vSendMessage_1(int message) {
        // The static field is copied into locals, so the null check and the posted Runnable both
        // use the same fragment even if the field changes meanwhile.
        final LeftFragment fragment = leftFragment;
        // getActivity is null when the fragment is detached, and in that case no redraw is posted.
        final Activity activity = (fragment != null) ? fragment.getActivity() : null;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.refreshDevices();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A Config without the local monitor is new, as after the process was killed in the
        // background; LeftFragment fills it during setContentView.
        boolean restarted = (Config.get().localMonitor == null);
        // restarted must be read before setContentView, because creating LeftFragment's view sets
        // localMonitor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setToolbar(toolbar);
        if (savedInstanceState == null || restarted)
        {
            Config config = Config.get();
            // Read on a fresh start or into a new Config. Defaults apply when nothing is stored:
            // temperature unit 0, remote refresh 5, listening, battery and utilization all on.
            SharedPreferences preferences = getSharedPreferences("HWMPRO_SETTINGS", 0);
            config.temperatureUnit = preferences.getInt("HWMPRO_TEMP_UNIT", 0);
            config.sendFrequency = preferences.getInt("HWMPRO_REMOTE_DATA_REFRESH", 5);
            config.listeningMode = preferences.getBoolean("HWMPRO_LISTEN", true);
            config.batteryMonitor = preferences.getBoolean("HWMPRO_DO_BATTERY", true);
            config.utilizationMonitor = preferences.getBoolean("HWMPRO_DO_UTILIZATION", true);
            // Clearing the selection keeps a device from a previous run from being treated as
            // selected.
            config.selected = null;
        }
    }

    @Override
    public void finish() {
        Config config = Config.get();
        if(config.localMonitor != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, and the empty catch lets the save still run.
                unregisterReceiver(config.localMonitor.batteryInfoReceiver);
            } catch (Exception e) {
                /* Nothing to do */
            }
        }
        // Only the user-added devices are written, one "name=value" line each
        try {
            FileOutputStream stream = openFileOutput("hwmonitorpro.dat", 0);
            PrintStream printStream = new PrintStream(stream);
            for (Monitor node : config.entries) {
                if (node instanceof RemoteMonitor) {
                    printStream.println(node.name + "=" + node.ip);
                }
            }
            printStream.close();
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Monitors are closed only after their names and addresses have been written.
        for(Monitor item : config.entries) {
            item.vClose();
        }
        // Dropping the singleton makes the next launch build a new Config, so LeftFragment reloads
        // the monitors and this activity rereads the settings.
        Config.instance = null;
        super.finish();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the settings request, code 2, is handled; the about screen's result (code 1) is
        // ignored.
        if (request == 2)
        {
            if(result == Activity.RESULT_OK) {
                Config config = Config.get();
                if (config.localMonitor != null) {
                    // The local monitor is restarted by closing it and initialising it again, and
                    // the right pane is redrawn only when it is on screen.
                    config.localMonitor.vClose();
                    config.localMonitor.vInit();
                    RightFragment fragment = (RightFragment) getFragmentManager().findFragmentById(R.id.RightFragment);
                    if ((fragment != null) && (fragment.isVisible())) {
                        fragment.refresh();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_add_monitor)
        {
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "Add Device";
            params.message = "Please enter the name of the machine or its IP address. If both are entered, the IP address will be used first to find the machine.";
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText nameText = new EditText(this);
            nameText.setHint("Name");
            layout.addView(nameText);
            final EditText ipText = new EditText(this);
            ipText.setHint("IP Address");
            // A number keypad with the decimal flag, so dots can be typed into an address such as
            // 192.168.1.5.
            ipText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            layout.addView(ipText);
            params.view = layout;
            params.positiveButtonText = "OK";
            // The listener receives both fields and reads them when OK is pressed, after the user
            // has typed into them.
            params.positiveButtonListener = new AddDeviceListener(nameText,ipText);
            params.negativeButtonText = "CANCEL";
            params.negativeButtonListener = new CancelListener(1);
            builder.create().show();
            return true;
        }
        if (item.getItemId() == R.id.menu_settings)
        {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivityForResult(intent, 2);
            return true;
        }
        if (item.getItemId() == R.id.menu_infos)
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        if (item.getItemId() == R.id.menu_close)
        {
            // Closing goes through finish, so the device list is saved and the monitors are
            // closed.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Settings screen that copies five values from the shared Config into its own fields and shows
 * them in a radio group, three check boxes and a frequency spinner. The fields act as working
 * copies: onRadioButtonClick changes temperatureUnit, and nothing in this class writes the fields
 * back to Config. Spinner, button, radio group and check box events go to SpinnerSelectionListener
 * and ClickListener instances that receive this activity and a code.
 */
package com.selvovo.hwmonitorpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClickListener;
import unnamed.Config;
import unnamed.SpinnerSelectionListener;

public class SettingActivity extends Activity {
    /**
     * These defaults are overwritten in onCreate() by the values from Config.
     */
    public int temperatureUnit = 0; //Celsius
    public int sendFrequency = 5; //seconds
    public boolean listeningMode = true;
    public boolean batteryMonitor = true;
    public boolean utilizationMonitor = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Config config;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        config = Config.get();
        temperatureUnit = config.temperatureUnit;
        sendFrequency = config.sendFrequency;
        listeningMode = config.listeningMode;
        batteryMonitor = config.batteryMonitor;
        utilizationMonitor = config.utilizationMonitor;

        RadioGroup rg = findViewById(R.id.radio_temperature_unit);
        RadioButton rdC = findViewById(R.id.radio_temperature_celsius);
        RadioButton rdF = findViewById(R.id.radio_temperature_fahrenheit);

        // Only 0 and 1 are handled; any other unit leaves both buttons in the state the layout
        // gives them.
        switch (config.temperatureUnit) {
            case 0:
                rdC.setChecked(true);
                rdF.setChecked(false);
                break;
            case 1:
                rdC.setChecked(false);
                rdF.setChecked(true);
                break;
        }

        CheckBox monitorBattery = findViewById(R.id.monitor_battery);
        CheckBox monitorUtilization = findViewById(R.id.monitor_utilization);
        // This local variable hides the field of the same name, hence this.listeningMode below.
        CheckBox listeningMode = findViewById(R.id.listening_mode);
        monitorBattery.setChecked(batteryMonitor);
        monitorUtilization.setChecked(utilizationMonitor);
        listeningMode.setChecked(this.listeningMode);

        // The list order fixes the spinner positions: 0–4 match 1, 2, 5, 10 and 20 seconds.
        List<String> list = new ArrayList<>();
        list.add("1 second");
        list.add("2 seconds");
        list.add("5 seconds");
        list.add("10 seconds");
        list.add("20 seconds");
        ArrayAdapter dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner frequencySpinner = findViewById(R.id.send_frequency_spinner);
        frequencySpinner.setAdapter(dataAdapter);

        // For example, 10 seconds selects position 3. Any unlisted value, such as 3, shows
        // position 2 ("5 seconds"), while the field still holds 3.
        switch (config.sendFrequency) {
            case 1:
                frequencySpinner.setSelection(0);
                break;
            case 2:
                frequencySpinner.setSelection(1);
                break;
            case 5:
                frequencySpinner.setSelection(2);
                break;
            case 10:
                frequencySpinner.setSelection(3);
                break;
            case 20:
                frequencySpinner.setSelection(4);
                break;
            default:
                frequencySpinner.setSelection(2);
                break;
        }

        frequencySpinner.setOnItemSelectedListener(new SpinnerSelectionListener(2, this));

        Button buttonSave = findViewById(R.id.setting_save);
        Button buttonCancel = findViewById(R.id.setting_cancel);
        buttonSave.setOnClickListener(new ClickListener(this, 0));
        buttonCancel.setOnClickListener(new ClickListener(this, 1));
        // The click listener is set on the group as a whole; onRadioButtonClick has no caller in
        // this class.
        rg.setOnClickListener(new ClickListener(this, 2));
        monitorBattery.setOnClickListener(new ClickListener(this, 3));
        monitorUtilization.setOnClickListener(new ClickListener(this, 4));
        listeningMode.setOnClickListener(new ClickListener(this, 5));
    }

    /**
     * The view must be a RadioButton or the cast throws. Any other id leaves temperatureUnit
     * unchanged.
     */
    public void onRadioButtonClick(View view) {
        int id = ((RadioButton)view).getId();

        if (id == R.id.radio_temperature_celsius)
            temperatureUnit = 0;
        else if (id == R.id.radio_temperature_fahrenheit)
            temperatureUnit = 1;
    }
}

/*
 * Opens SettingActivity through MainActivity's settings menu and sets Fahrenheit, a ten-second
 * send frequency and battery monitoring off. It then checks what Config holds after saving, after
 * the main screen restarts, after the process is killed, and after cancelling. The expected
 * defaults are temperature unit 0, frequency 5 and battery monitoring on.
 */
package com.selvovo.hwmonitorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void stopMonitors() {
        Harness.stopMonitors();
    }

    @Test
    public void savedSettingsReachConfigAndSurviveARestart() {
        MainActivity main = Harness.startMain();
        Intent request = openSettings(main);
        SettingActivity settings = change(request);

        settings.findViewById(R.id.setting_save).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not route the finished activity's result back on its own, so the test
        // hands it to main with the same request intent.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // The local monitor is restarted with the new settings.
        Harness.runUntil(() -> Config.get().localMonitor.listenSocket != null);
        assertSettings(1, 10, false);

        Harness.close(main);
        // A fresh main screen must load the saved values rather than the defaults.
        main = Harness.startMain();
        assertSettings(1, 10, false);
        // The reopened settings screen shows those values: the Fahrenheit radio, spinner position
        // 3 and the battery box unchecked.
        settings = Robolectric.buildActivity(SettingActivity.class, openSettings(main)).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_temperature_fahrenheit)).isChecked());
        assertEquals(3, ((Spinner) settings.findViewById(R.id.send_frequency_spinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) settings.findViewById(R.id.monitor_battery)).isChecked());
    }

    @Test
    public void savedSettingsAreReadAgainAfterTheProcessIsKilled() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No result reaches main here, so the save click alone has to store the values that must
        // survive the process kill.
        change(openSettings(controller.get())).findViewById(R.id.setting_save).performClick();

        Harness.restartKilledProcess(controller);
        assertSettings(1, 10, false);
    }

    @Test
    public void cancelledSettingsLeaveConfigAsItWas() {
        MainActivity main = Harness.startMain();
        SettingActivity settings = change(openSettings(main));

        settings.findViewById(R.id.setting_cancel).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Cancel must keep the defaults even though all three controls were changed.
        assertSettings(0, 5, true);
    }

    /**
     * Clicking the menu item makes main start settings for a result. The captured intent builds
     * the activity and, in the first test, also carries its result back.
     */
    private static Intent openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Fahrenheit, 10 seconds, battery off. */
    private static SettingActivity change(Intent request) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
        settings.findViewById(R.id.radio_temperature_fahrenheit).performClick();
        ((Spinner) settings.findViewById(R.id.send_frequency_spinner)).setSelection(3);
        settings.findViewById(R.id.monitor_battery).performClick();
        // Spinner selection callbacks arrive through posted messages, so the harness runs briefly
        // before the screen is returned.
        Harness.run(50);
        return settings;
    }

    private static void assertSettings(int temperatureUnit, int sendFrequency, boolean batteryMonitor) {
        Config config = Config.get();
        assertEquals(temperatureUnit, config.temperatureUnit);
        assertEquals(sendFrequency, config.sendFrequency);
        assertEquals(batteryMonitor, config.batteryMonitor);
    }
}

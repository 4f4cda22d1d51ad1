/*
 * Opens the local monitor from the main screen, feeds it one battery reading and checks the sensor
 * rows it shows. It then switches the temperature unit in Config and reads the rows again.
 */
package com.selvovo.hwmonitorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import unnamed.Config;

@RunWith(RobolectricTestRunner.class)
public class SensorsScreenTest {

    @After
    public void stopMonitors() {
        Harness.stopMonitors();
    }

    @Test
    public void localMonitorShowsTheBatteryAndTheCoreClocks() {
        MainActivity main = Harness.startMain();
        Activity screen = Harness.startLocalMonitor(main);
        assertEquals(Harness.localRow(), screen.getActionBar().getTitle());

        // The battery temperature is sent in tenths of a degree: 315 shows as 31.5 °C, 4012 as
        // 4.01 V and 57 as 57%.
        Harness.sendBattery(315, 4012, 57);
        Harness.run(3100);

        List<String> sensors = Harness.sensors(screen);
        assertTrue(sensors.toString(), sensors.contains("Temperatures: Battery Temperature 31.5 \u00B0C"));
        assertTrue(sensors.toString(), sensors.contains("Voltages: Battery Voltage 4.01 V"));
        assertTrue(sensors.toString(), sensors.contains("Levels: Battery Charge Level 57%"));
        // Exactly one clock row for core 0 is expected, whatever frequency it reports.
        List<String> cores = sensors.stream().filter(s -> s.startsWith("Clocks: System core 0 ")).collect(Collectors.toList());
        assertEquals(sensors.toString(), 1, cores.size());

        // Unit 1 is Fahrenheit: 31.5 × 9 / 5 + 32 = 88.7 °F, which shows up after the next run.
        Config.get().temperatureUnit = 1;
        Harness.run(1100);
        sensors = Harness.sensors(screen);
        assertTrue(sensors.toString(), sensors.contains("Temperatures: Battery Temperature 88.7 \u00B0F"));

        screen.finish();
        Harness.close(main);
    }
}

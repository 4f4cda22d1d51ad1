/*
 * Checks the device list in MainActivity's left pane: the local monitor always comes first, and
 * devices saved in hwmonitorpro.dat follow in file order. Saved devices also survive a process
 * kill, the list is capped at ten rows, and adding through the dialog or removing by long click
 * changes the rows. Each test closes through the menu and then reads the file back, checking what
 * was written.
 */
package com.selvovo.hwmonitorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void startsWithTheLocalMonitorFirst() {
        Harness.startMain();

        List<String> rows = Harness.rows();
        assertEquals(1, rows.size());
        assertEquals(Harness.localRow(), rows.get(0));
    }

    @Test
    public void savedDevicesFollowTheLocalMonitorAndCloseWritesThemBack() throws Exception {
        // A line without '=' gives an empty address, which is shown as "beta ()" and written back
        // as "beta=".
        Harness.writeSavedDevices("alpha=127.0.0.2", "beta");
        MainActivity main = Harness.startMain();

        List<String> rows = Harness.rows();
        assertEquals(Arrays.asList(Harness.localRow(),
                "alpha (127.0.0.2)", "beta ()"), rows);

        // The close menu item both finishes the activity and writes the devices back to the file.
        Harness.close(main);
        assertTrue(main.isFinishing());
        assertEquals(Arrays.asList("alpha=127.0.0.2", "beta="), Harness.savedDevices());
    }

    @Test
    public void savedDevicesAreListedAgainAfterTheProcessIsKilled() throws Exception {
        Harness.writeSavedDevices("alpha=127.0.0.2");
        // Config is cleared before the restart, so the rows must come from the file and not from
        // memory.
        MainActivity main = Harness.restartKilledProcess(Robolectric.buildActivity(MainActivity.class).setup());

        assertEquals(Arrays.asList(Harness.localRow(), "alpha (127.0.0.2)"), Harness.rows());
        Harness.close(main);
        assertEquals(Arrays.asList("alpha=127.0.0.2"), Harness.savedDevices());
    }

    @Test
    public void showsAtMostTenRows() throws Exception {
        String[] lines = new String[12];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "device" + i + "=127.0.0." + (i + 2);
        }
        Harness.writeSavedDevices(lines);
        MainActivity main = Harness.startMain();
        // 1100 ms lets the once-per-second list refresh run at least once before rows are counted.
        Harness.run(1100);

        assertEquals(10, Harness.rows().size());
        Harness.close(main);
        // The cap applies only to the rows shown: all twelve lines are written back.
        assertEquals(Arrays.asList(lines), Harness.savedDevices());
    }

    @Test
    public void addDeviceDialogAddsARowOnlyForOkWithText() throws Exception {
        MainActivity main = Harness.startMain();

        Harness.addDevice(main, "", "", DialogInterface.BUTTON_POSITIVE);
        Harness.addDevice(main, "gamma", "127.0.0.4", DialogInterface.BUTTON_NEGATIVE);
        // OK with both fields empty adds nothing, and so does Cancel with text, so only the local
        // row remains.
        assertEquals(1, Harness.rows().size());

        AlertDialog dialog = Harness.addDevice(main, "gamma", "127.0.0.4", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Add Device", shadowOf(dialog).getTitle().toString());
        assertEquals("gamma (127.0.0.4)", Harness.rows().get(1));
        assertEquals(2, Harness.rows().size());
        Harness.close(main);
        assertEquals(Arrays.asList("gamma=127.0.0.4"), Harness.savedDevices());
    }

    @Test
    public void longClickRemovesTheDevice() throws Exception {
        Harness.writeSavedDevices("alpha=127.0.0.2", "beta=127.0.0.3");
        MainActivity main = Harness.startMain();
        ListView list = MainActivity.leftFragment.getListView();

        // Row 0 is the local monitor, so position 2 is beta. The listener reads neither the view
        // nor the id, so null is enough.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);

        assertEquals(Arrays.asList(Harness.localRow(), "alpha (127.0.0.2)"),
                Harness.rows());
        Harness.close(main);
        assertEquals(Arrays.asList("alpha=127.0.0.2"), Harness.savedDevices());
    }
}

/*
 * Stores the chosen send frequency in the settings screen, which keeps it until save.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.selvovo.hwmonitorpro.SettingActivity;

/**
 * The send frequency spinner: positions 0 to 4 are 1, 2, 5, 10 and 20 seconds.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    private static final int[] SECONDS = {1, 2, 5, 10, 20};

    public final int id;
    public final SettingActivity activity;

    public SpinnerSelectionListener(int id, SettingActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
        // Position 2, for example, gives 5 seconds. A position past 4 would throw, so the spinner
        // must hold exactly five entries.
        activity.sendFrequency = SECONDS[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

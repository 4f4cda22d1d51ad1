/*
 * Handles every click on the settings screen, choosing what to do by the action number fixed at
 * construction. Toggles and the radio button change only the SettingActivity's pending fields.
 * Save copies those fields into the shared Config and the HWMPRO_SETTINGS preferences, then
 * finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED, so Config is untouched. An action
 * outside 0 to 5 does nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.selvovo.hwmonitorpro.SettingActivity;

/**
 * The settings screen's controls: 0 save, 1 cancel, 2 the temperature unit, 3 battery, 4
 * utilization and 5 listening mode.
 */
public final class ClickListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final int action;

    public ClickListener(SettingActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // Saved under the names MainActivity reads at a fresh start.
                Config config = Config.get();
                config.temperatureUnit = activity.temperatureUnit;
                config.sendFrequency = activity.sendFrequency;
                config.listeningMode = activity.listeningMode;
                config.batteryMonitor = activity.batteryMonitor;
                config.utilizationMonitor = activity.utilizationMonitor;
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences.Editor editor = activity.getSharedPreferences("HWMPRO_SETTINGS", 0).edit();
                editor.putInt("HWMPRO_TEMP_UNIT", config.temperatureUnit);
                editor.putInt("HWMPRO_REMOTE_DATA_REFRESH", config.sendFrequency);
                editor.putBoolean("HWMPRO_LISTEN", config.listeningMode);
                editor.putBoolean("HWMPRO_DO_BATTERY", config.batteryMonitor);
                editor.putBoolean("HWMPRO_DO_UTILIZATION", config.utilizationMonitor);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            case 1:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                break;
            case 2:
                // The unit choice is left to the activity, which knows which radio button the view
                // is.
                activity.onRadioButtonClick(view);
                break;
            case 3:
                // Actions 3 to 5 cast the clicked view, so they must be bound only to CheckBoxes,
                // or a ClassCastException follows.
                activity.batteryMonitor = ((CheckBox) view).isChecked();
                break;
            case 4:
                activity.utilizationMonitor = ((CheckBox) view).isChecked();
                break;
            case 5:
                activity.listeningMode = ((CheckBox) view).isChecked();
                break;
        }
    }
}

package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selvovo.hwmonitorpro.MainActivity;
import com.selvovo.hwmonitorpro.RemoteMonitor;

/**
 * OK of the Add Device dialog: lists a remote device with the name and IP typed, unless both are
 * empty.
 */
public final class AddDeviceListener implements DialogInterface.OnClickListener {
    public final EditText nameText;
    public final EditText ipText;

    public AddDeviceListener(EditText nameText, EditText ipText) {
        this.nameText = nameText;
        this.ipText = ipText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameText.getText().toString();
        String ip = ipText.getText().toString();
        if (name.isEmpty() && ip.isEmpty()) {
            return;
        }
        RemoteMonitor device = new RemoteMonitor();
        device.name = name;
        device.ip = ip;
        Config.get().entries.add(device);
        MainActivity.leftFragment.refreshDevices();
    }
}

/*
 * On a long click, drops the row's monitor from Config, closes it, clears the selection if it
 * pointed there, and redraws the list.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.selvovo.hwmonitorpro.LeftFragment;

/**
 * A long click on a row removes its device from the list and stops it.
 */
public final class DeviceLongClickListener implements AdapterView.OnItemLongClickListener {
    public final LeftFragment fragment;

    public DeviceLongClickListener(LeftFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Config config = Config.get();
        // The position indexes the adapter's items, so it holds only while those items follow the
        // list's row order.
        DeviceEntry entry = fragment.adapter.items.get(position);
        config.entries.remove(entry.device);
        entry.device.vClose();
        // Without this, the right pane would keep showing a monitor that has been closed and
        // removed.
        if (config.selected == entry.device) {
            config.selected = null;
        }
        fragment.refreshDevices();
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}

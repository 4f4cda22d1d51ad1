package unnamed;

import com.selvovo.hwmonitorpro.LeftFragment;
import com.selvovo.hwmonitorpro.RightFragment;

/**
 * Redraws a list every second: kind 7 the device list of a LeftFragment, kind 11 the sensors of
 * a RightFragment. Each run reposts itself on that fragment's handler.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object fragment;

    public RefreshTask(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                LeftFragment left = (LeftFragment) fragment;
                left.refreshDevices();
                left.handler.postDelayed(this, 1000L);
                break;
            case 11:
                RightFragment right = (RightFragment) fragment;
                right.loadSensors();
                right.handler.postDelayed(this, 1000L);
                break;
        }
    }
}

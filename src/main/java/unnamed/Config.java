package unnamed;

import com.selvovo.hwmonitorpro.Monitor;

import java.util.ArrayList;

/**
 * The settings and the monitored devices, shared by every screen. MainActivity fills the settings
 * from its preferences; clearing instance starts a new one.
 */
public final class Config {
    public static Config instance;

    /** The monitors in list order: the local monitor first, then the saved devices. */
    public final ArrayList<Monitor> entries = new ArrayList<>();
    public SensorMonitor localMonitor;
    /** The monitor whose sensors the right pane shows. */
    public Monitor selected;

    public int temperatureUnit = 0;
    public int sendFrequency = 5;
    public boolean listeningMode = true;
    public boolean batteryMonitor = true;
    public boolean utilizationMonitor = true;

    public static synchronized Config get() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }
}

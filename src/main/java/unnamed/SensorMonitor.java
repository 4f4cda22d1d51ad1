package unnamed;

import com.selvovo.hwmonitorpro.LocalMonitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The local monitor as LeftFragment builds it: MonitorTask reads the system files through it and
 * tries temperaturePaths when no hwmon or thermal zone gives a temperature.
 */
public class SensorMonitor extends LocalMonitor {
    public String[] temperaturePaths;

    /**
     * The first line of the file as a number. Throws when the file is missing or the line is no
     * number.
     */
    public static int readInt(String path) throws IOException {
        return Integer.parseInt(readString(path));
    }

    /** The first line of the file, or null when it is empty. Throws when the file is missing. */
    public static String readString(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }
}

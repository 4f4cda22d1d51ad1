/*
 * Runs one of two background jobs for a SensorMonitor, chosen by mode. The polling job finds or
 * creates a device group of class 1024 named System and fills its temperature, clock and GPU load
 * sensors from Linux sysfs files. When listening mode is on and a client is listed, it also
 * serializes every group and sensor into monitor.data_buffer and sets monitor.data_len, then posts
 * itself back on monitor.mHandler. The other job opens a listening socket and adds a ServerThread
 * to monitor.serverThreadList for each accepted connection. The polling job reads that list to
 * decide whether to build a packet at all.
 */
package unnamed;

import com.selvovo.hwmonitorpro.Device;
import com.selvovo.hwmonitorpro.LocalMonitor;
import com.selvovo.hwmonitorpro.Monitor;
import com.selvovo.hwmonitorpro.Sensor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * One task type with two roles. Mode 0 runs one polling tick and reposts itself through
 * monitor.mHandler every second. Any other mode runs the blocking accept loop that fills
 * monitor.serverThreadList.
 */
public final class MonitorTask implements Runnable {
    /**
     * Zero selects the polling tick and every other value the accept loop. The field is final, so
     * the instance reposted through the handler keeps its role on every later tick.
     */
    public final int mode;
    /**
     * Holds the state both roles work on: deviceList and its sensors, data_buffer and data_len for
     * the packet, serverThreadList, listenSocket and the handler that schedules the next tick.
     */
    public final SensorMonitor monitor;

    /**
     * Only stores both arguments; nothing is read or opened until run is called.
     */
    public MonitorTask(SensorMonitor monitor, int mode) {
        this.mode = mode;
        this.monitor = monitor;
    }

    /**
     * Each call makes one complete pass of its role. Mode 0 schedules the next call itself as its
     * last step, so a single initial post keeps polling going until a pass throws before reaching
     * the repost.
     */
    @Override
    public final void run() {
        // Declared ahead of the switch. coreFreq is reset to -1 before each core is read, and
        // gpuLoad keeps its starting 0 unless one of the utilization reads replaces it.
        int gpuLoad = 0;
        int coreFreq = 0;
        switch (mode) {
            case 0:
                // Read once here and used for the whole tick, including the listening and
                // utilization flags and sendFrequency.
                Config config = Config.get();
                ArrayList<Device> groups = monitor.deviceList;
                int size = groups.size();
                Device systemGroup = null;
                int index = 0;
                // Linear scan for the first group whose m_iClass is 1024. index is advanced before
                // the test, and the else branch leaves systemGroup null when no group matches.
                while (true) {
                    if (index < size) {
                        Device candidate = groups.get(index);
                        index++;
                        if (candidate.m_iClass == 1024) {
                            systemGroup = candidate;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // Created only when missing. Appending it to deviceList lets later ticks find it
                // instead of adding a second one, and it then counts in the group total sent to
                // clients.
                if (systemGroup == null) {
                    systemGroup = new Device(1024);
                    systemGroup.m_szName = "System";
                    groups.add(systemGroup);
                }
                // These are the group's own lists, so adding a sensor to them adds it to the group
                // directly.
                ArrayList<Sensor> frequencyReadings = systemGroup.clockList;
                ArrayList<Sensor> temperatureReadings = systemGroup.temperaturesList;
                boolean found = false;
                // Probes hwmon0 through hwmon29. A missing or unreadable file only prints a stack
                // trace and moves on to the next number, so gaps in the numbering are tolerated.
                for (int zone = 0; zone < 30; zone++) {
                    try {
                        int rawValue = SensorMonitor.readInt("/sys/class/hwmon/hwmon" + zone + "/temp1_input");
                        // Readings of zero, below zero, or 150000 and above are skipped and do not
                        // set found.
                        if (rawValue > 0 && rawValue < 150000) {
                            String name = SensorMonitor.readString("/sys/class/hwmon/hwmon" + zone + "/name");
                            // Looked up by zone number and type 8192, so each zone keeps one entry
                            // across ticks. The name file is read on every valid tick but is used
                            // only when the entry is first created in temperaturesList.
                            Sensor reading = systemGroup.pFindSensor(zone, 8192);
                            if (reading == null) {
                                reading = new Sensor(8192);
                                // ORs the zone into m_iID, the same number that is passed to
                                // pFindSensor above.
                                reading.m_iID |= zone;
                                reading.m_szName = name;
                                temperatureReadings.add(reading);
                            }
                            // scale the raw reading to degrees
                            if (rawValue > 15000) {
                                // Worked example: 45000 takes this branch and gives 45.0, 4500
                                // gives 45.0 through /100, 450 gives 45.0 through /10, and 45 is
                                // kept as is. A raw 15000 is not above 15000, so it falls to the
                                // /100 branch and gives 150.0.
                                reading.m_fValue = rawValue / 1000.0f;
                            } else if (rawValue > 1500) {
                                reading.m_fValue = rawValue / 100.0f;
                            } else if (rawValue > 150) {
                                reading.m_fValue = rawValue / 10.0f;
                            } else {
                                reading.m_fValue = rawValue;
                            }
                            // Min and max are only widened here and never reset, so they hold the
                            // extremes seen since the entry was created.
                            float f = reading.m_fValue;
                            if (f < reading.m_fMinValue) {
                                reading.m_fMinValue = f;
                            }
                            if (f > reading.m_fMaxValue) {
                                reading.m_fMaxValue = f;
                            }
                            // Set only after a valid reading. One valid hwmon zone is enough to
                            // skip both fallbacks below.
                            found = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Fallback used only when no hwmon zone gave a valid reading. It runs the same
                // steps over thermal_zone0 through thermal_zone29 and takes each entry's name from
                // the zone's type file.
                if (!found) {
                    for (int zone = 0; zone < 30; zone++) {
                        try {
                            // The same 0 to 150000 filter applies; a zone that fails it neither
                            // creates an entry nor sets found.
                            int rawValue = SensorMonitor.readInt("/sys/class/thermal/thermal_zone" + zone + "/temp");
                            if (rawValue > 0 && rawValue < 150000) {
                                String name = SensorMonitor.readString("/sys/class/thermal/thermal_zone" + zone + "/type");
                                Sensor reading = systemGroup.pFindSensor(zone, 8192);
                                if (reading == null) {
                                    reading = new Sensor(8192);
                                    reading.m_iID |= zone;
                                    reading.m_szName = name;
                                    temperatureReadings.add(reading);
                                }
                                if (rawValue > 15000) {
                                    reading.m_fValue = rawValue / 1000.0f;
                                } else if (rawValue > 1500) {
                                    reading.m_fValue = rawValue / 100.0f;
                                } else if (rawValue > 150) {
                                    reading.m_fValue = rawValue / 10.0f;
                                } else {
                                    reading.m_fValue = rawValue;
                                }
                                float f = reading.m_fValue;
                                if (f < reading.m_fMinValue) {
                                    reading.m_fMinValue = f;
                                }
                                if (f > reading.m_fMaxValue) {
                                    reading.m_fMaxValue = f;
                                }
                                found = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Last resort when neither sysfs tree gave a valid reading. The list is
                // monitor.temperaturePaths, and an entry created here takes the path itself as its
                // name.
                if (!found) {
                    for (String path : monitor.temperaturePaths) {
                        try {
                            int rawValue = SensorMonitor.readInt(path);
                            if (rawValue > 0 && rawValue < 150000) {
                                Sensor reading = systemGroup.pFindSensor(0, 8192);
                                if (reading == null) {
                                    reading = new Sensor(8192);
                                    reading.m_szName = path;
                                    temperatureReadings.add(reading);
                                }
                                if (rawValue > 15000) {
                                    reading.m_fValue = rawValue / 1000.0f;
                                } else if (rawValue > 1500) {
                                    reading.m_fValue = rawValue / 100.0f;
                                } else if (rawValue > 150) {
                                    reading.m_fValue = rawValue / 10.0f;
                                } else {
                                    reading.m_fValue = rawValue;
                                }
                                float f = reading.m_fValue;
                                if (f < reading.m_fMinValue) {
                                    reading.m_fMinValue = f;
                                }
                                if (f > reading.m_fMaxValue) {
                                    reading.m_fMaxValue = f;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // CPU core clocks
                int core = 0;
                // Each pass handles one core. Once core reaches m_iNbCPUs, the else branch runs
                // the GPU, packet and repost steps once and returns. The core count is reread on
                // every pass.
                while (true) {
                    int coreCount = monitor.m_iNbCPUs;
                    // Reset before each read so that a failed read leaves -1 rather than the
                    // previous core's frequency.
                    coreFreq = -1;
                    if (core < coreCount) {
                        // Core clocks use type 61440 with the core number as index, are named
                        // "core N", and are stored in clockList.
                        Sensor reading = systemGroup.pFindSensor(core, 61440);
                        if (reading == null) {
                            reading = new Sensor(61440);
                            reading.m_iID |= core;
                            reading.m_szName = "core " + core;
                            frequencyReadings.add(reading);
                        }
                        try {
                            // cpufreq reports scaling_cur_freq in kHz, so the division below gives
                            // MHz: 1800000 becomes 1800.0.
                            coreFreq = SensorMonitor.readInt("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        float frequency = coreFreq / 1000.0f;
                        // A failed read gives -1 / 1000 = -0.001 and a zero read gives 0. Both
                        // fail this test and store -1.0 without touching min or max.
                        if (frequency > 0.0f) {
                            reading.m_fValue = frequency;
                            if (frequency > 0.0f) {
                                if (frequency < reading.m_fMinValue) {
                                    reading.m_fMinValue = frequency;
                                }
                                if (frequency > reading.m_fMaxValue) {
                                    reading.m_fMaxValue = frequency;
                                }
                            }
                        } else {
                            // The entry stays in clockList with -1.0 as its value, so a core that
                            // stops reporting still appears with that value.
                            reading.m_fValue = -1.0f;
                        }
                        core++;
                    } else {
                        // GPU clock, tried from several vendor-specific files
                        int gpuClock = -1;
                        // gpuClock starts at -1, and a read that throws leaves it there. Each
                        // later source is therefore tried only while every earlier one threw, and
                        // the first read that returns ends the chain whatever value it gives.
                        if (gpuClock == -1) {
                            try {
                                gpuClock = SensorMonitor.readInt("/sys/class/kgsl/kgsl-3d0/gpuclk");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (gpuClock == -1) {
                            try {
                                gpuClock = SensorMonitor.readInt("/sys/kernel/tegra_gpu/gpu_rate");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (gpuClock == -1) {
                            try {
                                // This read and the next two are multiplied by 1000 before the
                                // shared division below; the first two sources are used as read.
                                gpuClock = SensorMonitor.readInt("/sys/class/misc/mali0/device/clock") * 1000;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (gpuClock == -1) {
                            try {
                                gpuClock = SensorMonitor.readInt("/sys/class/devfreq/dfrgx/cur_freq") * 1000;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (gpuClock == -1) {
                            try {
                                gpuClock = SensorMonitor.readInt("/sys/class/devfreq/devfreq-vpu.0/cur_freq") * 1000;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Only a positive clock creates or updates the entry. Otherwise an
                        // existing GPU clock entry is set to -1.0, and none is created.
                        if (gpuClock > 0) {
                            // Index 32 with type 61440 is the GPU clock, kept in clockList beside
                            // the core clocks.
                            Sensor reading = systemGroup.pFindSensor(32, 61440);
                            if (reading == null) {
                                reading = new Sensor(61440);
                                reading.m_iID |= 32;
                                reading.m_szName = "GPU";
                                frequencyReadings.add(reading);
                            }
                            // Divided by 1000000: a value of 450000000 gives 450.0.
                            float clock = gpuClock / 1000000.0f;
                            reading.m_fValue = clock;
                            if (clock < reading.m_fMinValue) {
                                reading.m_fMinValue = clock;
                            }
                            if (clock > reading.m_fMaxValue) {
                                reading.m_fMaxValue = clock;
                            }
                        } else {
                            Sensor reading = systemGroup.pFindSensor(32, 61440);
                            if (reading != null) {
                                reading.m_fValue = -1.0f;
                            }
                        }
                        // When config.utilizationMonitor is off, no utilization file is read and
                        // the GPU load entry is neither created nor updated on this tick.
                        if (config.utilizationMonitor) {
                            try {
                                // The value from this first source is used directly. A throw sets
                                // -1, which makes the next source run.
                                gpuLoad = SensorMonitor.readInt("/sys/class/misc/mali0/device/utilization");
                            } catch (Exception e) {
                                e.printStackTrace();
                                gpuLoad = -1;
                            }
                            if (gpuLoad == -1) {
                                try {
                                    // This source is divided by 10, so 455 becomes 45.
                                    gpuLoad = SensorMonitor.readInt("/sys/devices/platform/host1x/gk20a.0/load") / 10;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    gpuLoad = -1;
                                }
                            }
                            if (gpuLoad == -1) {
                                try {
                                    // Parsed only when both earlier sources threw.
                                    String busy = SensorMonitor.readString("/sys/class/kgsl/kgsl-3d0/gpubusy");
                                    int length = busy.length();
                                    // An empty string leaves gpuLoad at -1, so the load entry is
                                    // not updated.
                                    if (length != 0) {
                                        // two space-separated counters: busy and total
                                        String digits = "";
                                        // Both counters start at -1 so that a missing first number
                                        // can be detected below.
                                        int[] counters = new int[2];
                                        counters[1] = -1;
                                        counters[0] = -1;
                                        int count = 0;
                                        // Digits build up in digits, and any other character is
                                        // dropped. A space, or the last character, moves the
                                        // collected digits into the next counter: "300 1000"
                                        // yields 300 and 1000. A third number would index past the
                                        // two-slot array, and the catch then sets gpuLoad to -1.
                                        for (int pos = 0; pos < length; pos++) {
                                            char character = busy.charAt(pos);
                                            if (Character.isDigit(character)) {
                                                digits = digits + character;
                                            }
                                            // The test comes after the append, so a string that
                                            // ends in a digit with no trailing space still has its
                                            // final number stored.
                                            if (character == ' ' || pos == length - 1) {
                                                if (digits.length() > 0) {
                                                    counters[count] = Integer.parseInt(digits);
                                                    count++;
                                                }
                                                digits = "";
                                            }
                                        }
                                        float load;
                                        // A missing first counter or a total of zero or less gives
                                        // 0 and avoids dividing by zero. Otherwise the result is
                                        // busy * 100 / total: 300 and 1000 give 30.0.
                                        if (counters[0] == -1 || counters[1] <= 0) {
                                            load = 0.0f;
                                        } else {
                                            load = (counters[0] * 100.0f) / counters[1];
                                        }
                                        // The cast truncates, so 33.3 becomes 33.
                                        gpuLoad = (int) load;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    gpuLoad = -1;
                                }
                            }
                            // A negative value means every source that was tried failed.
                            if (gpuLoad >= 0) {
                                // Index 16 with type 57344 is the GPU load entry. It is kept in
                                // utilizationsList, not frequencyReadings.
                                Sensor reading = systemGroup.pFindSensor(16, 57344);
                                if (reading == null) {
                                    reading = new Sensor(57344);
                                    reading.m_iID |= 16;
                                    reading.m_szName = "GPU";
                                    systemGroup.utilizationsList.add(reading);
                                }
                                // Stored as a whole-number percentage in float form, and min and
                                // max are widened the same way as for the other sensors.
                                float loadValue = gpuLoad;
                                reading.m_fValue = loadValue;
                                if (loadValue < reading.m_fMinValue) {
                                    reading.m_fMinValue = loadValue;
                                }
                                if (loadValue > reading.m_fMaxValue) {
                                    reading.m_fMaxValue = loadValue;
                                }
                            }
                        }
                        if (config.listeningMode) {
                            // With listening mode off, the counter does not advance and no packet
                            // is built.
                            monitor.remote_refresh_count++;
                            // A packet is built only once remote_refresh_count reaches sendFrequency
                            // and at least one client is listed. It keeps counting while no client
                            // is present. Nothing here resets it, so once the delay is reached a
                            // packet is rebuilt on every tick.
                            if (monitor.remote_refresh_count >= config.sendFrequency && !monitor.serverThreadList.isEmpty()) {
                                // packet: header, one 200-byte entry per group, then 72-byte sensor entries
                                byte[] packet = monitor.data_buffer;
                                // The whole buffer is cleared before each build. Reserved fields
                                // and the padding after names are then zero, and no bytes remain
                                // from an earlier, longer packet.
                                for (int pos = 0; pos < packet.length; pos++) {
                                    packet[pos] = 0;
                                }
                                // Bytes 0 and 8 get fixed values. Byte 4 is written only at the
                                // end, once the total size is known.
                                Monitor.WriteIntToBuffer(packet, 0, 1213682688);
                                Monitor.WriteIntToBuffer(packet, 8, 1748140850);
                                // Bytes 12 to 75 are the 64-byte slot for the monitor name in
                                // UTF-8, zero-padded after the name.
                                for (int pos = 0; pos < 64; pos++) {
                                    packet[pos + 12] = 0;
                                }
                                try {
                                    byte[] bytes = monitor.name.getBytes("UTF-8");
                                    for (int pos = 0; pos < bytes.length; pos++) {
                                        packet[pos + 12] = bytes[pos];
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // monitor.ip must have at least four dot-separated decimal parts.
                                // Fewer parts, or a part that is not a number, throws out of run
                                // before the next tick is posted. The first part lands in the
                                // lowest byte: parts 10, 20, 30, 40 give 0x281E140A.
                                String[] parts = monitor.ip.split("\\.");
                                // Assembled from the four parts and written at byte 76.
                                int address = 0;
                                for (int part = 0; part < 4; part++) {
                                    address |= Integer.parseInt(parts[part]) << (part * 8);
                                }
                                Monitor.WriteIntToBuffer(packet, 76, address);
                                // The group count goes at byte 80, and one 200-byte group entry
                                // per group follows from byte 84.
                                int groupCount = groups.size();
                                Monitor.WriteIntToBuffer(packet, 80, groupCount);
                                // With two groups, the group entries end at byte 484, and the
                                // first sensor table is recorded as 476, that is 84 + 2 * 200 - 8.
                                int dataOffset = (groupCount * 200) + 76;
                                int headerOffset = 84;
                                for (int group = 0; group < groupCount; group++) {
                                    // Each group entry begins with a 64-byte slot for the group
                                    // name.
                                    for (int pos = 0; pos < 64; pos++) {
                                        packet[pos + headerOffset] = 0;
                                    }
                                    try {
                                        byte[] bytes = monitor.GetDeviceName(group).getBytes("UTF-8");
                                        for (int pos = 0; pos < bytes.length; pos++) {
                                            packet[pos + headerOffset] = bytes[pos];
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    Device entry = groups.get(group);
                                    // The group class goes at +64 and a zero at +68. A null list
                                    // element writes class 0.
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 64, entry == null ? 0 : entry.m_iClass);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 68, 0);
                                    // Each of the seven types listed gets a count and offset pair.
                                    // Each table's offset is the previous offset plus the previous
                                    // count times 72, so the tables sit back to back in the order
                                    // 4096, 8192, 16384, 20480, 49152, 57344, 61440.
                                    int count4096 = monitor.GetNumberOfSensors(group, 4096);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 72, count4096);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 76, dataOffset);
                                    // Example: starting at 476 with no 4096 entries, 4 entries of
                                    // type 8192 and 3 of type 61440, the 8192 table is at 476 and
                                    // the remaining tables start at 764. The next group then
                                    // starts at 764 + 3 * 72 = 980.
                                    int offset8192 = (count4096 * 72) + dataOffset;
                                    int count8192 = monitor.GetNumberOfSensors(group, 8192);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 80, count8192);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 84, offset8192);
                                    int offset16384 = offset8192 + (count8192 * 72);
                                    // The zero words keep their slots in the 200-byte entry filled
                                    // between the pairs.
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 88, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 92, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 96, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 100, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 104, monitor.GetNumberOfSensors(group, 16384));
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 108, offset16384);
                                    int offset20480 = offset16384 + (monitor.GetNumberOfSensors(group, 16384) * 72);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 112, monitor.GetNumberOfSensors(group, 20480));
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 116, offset20480);
                                    int offset49152 = offset20480 + (monitor.GetNumberOfSensors(group, 20480) * 72);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 120, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 124, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 128, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 132, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 136, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 140, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 144, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 148, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 152, monitor.GetNumberOfSensors(group, 49152));
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 156, offset49152);
                                    int offset57344 = offset49152 + (monitor.GetNumberOfSensors(group, 49152) * 72);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 160, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 164, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 168, monitor.GetNumberOfSensors(group, 57344));
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 172, offset57344);
                                    int offset61440 = offset57344 + (monitor.GetNumberOfSensors(group, 57344) * 72);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 176, monitor.GetNumberOfSensors(group, 61440));
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 180, offset61440);
                                    // Carried forward so that the next group's tables start right
                                    // after this group's last table.
                                    dataOffset = offset61440 + (monitor.GetNumberOfSensors(group, 61440) * 72);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 184, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 188, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 192, 0);
                                    Monitor.WriteIntToBuffer(packet, headerOffset + 196, 0);
                                    // Moves to the next 200-byte group entry.
                                    headerOffset += 200;
                                }
                                // The sensor entries start right after the last group entry. They
                                // must follow the same group order, type order and counts as the
                                // offsets above, or the recorded offsets will not match where the
                                // bytes land.
                                int entryOffset = headerOffset;
                                for (int group = 0; group < groupCount; group++) {
                                    int sensor = 0;
                                    // Each 72-byte entry holds a 32-byte zero-padded name, 16 zero
                                    // bytes at +32, the sensor ID at +48, then the value fields.
                                    while (sensor < monitor.GetNumberOfSensors(group, 4096)) {
                                        String name = monitor.GetSensorName(group, sensor, 4096);
                                        monitor.GetSensorUnit(group, sensor, 4096);
                                        float value = monitor.GetSensorValue(group, sensor, 4096);
                                        float min = monitor.GetSensorMinValue(group, sensor, 4096);
                                        float max = monitor.GetSensorMaxValue(group, sensor, 4096);
                                        // Cleared per entry before the name bytes are copied in.
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor, 4096));
                                        // ValueEncoder.writeFloat is called with offsets 52, 56
                                        // and 60 for the value, min and max. The calls are nested
                                        // so that each receives the previous call's result, and
                                        // the outermost result is written as an int at +64. Bytes
                                        // 68 to 71 stay zero from the clearing.
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                        sensor++;
                                    }
                                    // The remaining six loops repeat the same 72-byte layout for
                                    // types 8192, 16384, 20480, 49152, 57344 and 61440, in the
                                    // order their offsets were computed.
                                    for (int sensor8192 = 0; sensor8192 < monitor.GetNumberOfSensors(group, 8192); sensor8192++) {
                                        String name = monitor.GetSensorName(group, sensor8192, 8192);
                                        monitor.GetSensorUnit(group, sensor8192, 8192);
                                        float value = monitor.GetSensorValue(group, sensor8192, 8192);
                                        float min = monitor.GetSensorMinValue(group, sensor8192, 8192);
                                        float max = monitor.GetSensorMaxValue(group, sensor8192, 8192);
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        monitor.GetSensorID(group, sensor8192, 8192);
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor8192, 8192));
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                    }
                                    // The same layout for type 16384, which comes after the 8192
                                    // entries as its recorded offset requires.
                                    for (int sensor16384 = 0; sensor16384 < monitor.GetNumberOfSensors(group, 16384); sensor16384++) {
                                        String name = monitor.GetSensorName(group, sensor16384, 16384);
                                        monitor.GetSensorUnit(group, sensor16384, 16384);
                                        float value = monitor.GetSensorValue(group, sensor16384, 16384);
                                        float min = monitor.GetSensorMinValue(group, sensor16384, 16384);
                                        float max = monitor.GetSensorMaxValue(group, sensor16384, 16384);
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor16384, 16384));
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                    }
                                    // The same layout for type 20480.
                                    for (int sensor20480 = 0; sensor20480 < monitor.GetNumberOfSensors(group, 20480); sensor20480++) {
                                        String name = monitor.GetSensorName(group, sensor20480, 20480);
                                        monitor.GetSensorUnit(group, sensor20480, 20480);
                                        float value = monitor.GetSensorValue(group, sensor20480, 20480);
                                        float min = monitor.GetSensorMinValue(group, sensor20480, 20480);
                                        float max = monitor.GetSensorMaxValue(group, sensor20480, 20480);
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor20480, 20480));
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                    }
                                    // The same layout for type 49152.
                                    for (int sensor49152 = 0; sensor49152 < monitor.GetNumberOfSensors(group, 49152); sensor49152++) {
                                        String name = monitor.GetSensorName(group, sensor49152, 49152);
                                        monitor.GetSensorUnit(group, sensor49152, 49152);
                                        float value = monitor.GetSensorValue(group, sensor49152, 49152);
                                        float min = monitor.GetSensorMinValue(group, sensor49152, 49152);
                                        float max = monitor.GetSensorMaxValue(group, sensor49152, 49152);
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor49152, 49152));
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                    }
                                    // The same layout for type 57344, which includes the GPU load
                                    // entry of the System group.
                                    for (int sensor57344 = 0; sensor57344 < monitor.GetNumberOfSensors(group, 57344); sensor57344++) {
                                        String name = monitor.GetSensorName(group, sensor57344, 57344);
                                        monitor.GetSensorUnit(group, sensor57344, 57344);
                                        float value = monitor.GetSensorValue(group, sensor57344, 57344);
                                        float min = monitor.GetSensorMinValue(group, sensor57344, 57344);
                                        float max = monitor.GetSensorMaxValue(group, sensor57344, 57344);
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor57344, 57344));
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                    }
                                    // The last table of each group is type 61440, the core and GPU
                                    // clocks. The next group's 4096 entries follow it directly.
                                    for (int sensor61440 = 0; sensor61440 < monitor.GetNumberOfSensors(group, 61440); sensor61440++) {
                                        String name = monitor.GetSensorName(group, sensor61440, 61440);
                                        monitor.GetSensorUnit(group, sensor61440, 61440);
                                        float value = monitor.GetSensorValue(group, sensor61440, 61440);
                                        float min = monitor.GetSensorMinValue(group, sensor61440, 61440);
                                        float max = monitor.GetSensorMaxValue(group, sensor61440, 61440);
                                        for (int pos = 0; pos < 32; pos++) {
                                            packet[pos + entryOffset] = 0;
                                        }
                                        try {
                                            byte[] bytes = name.getBytes("UTF-8");
                                            for (int pos = 0; pos < bytes.length; pos++) {
                                                packet[pos + entryOffset] = bytes[pos];
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        for (int pos = 0; pos < 16; pos++) {
                                            packet[entryOffset + 32 + pos] = 0;
                                        }
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 48, monitor.GetSensorID(group, sensor61440, 61440));
                                        Monitor.WriteIntToBuffer(packet, entryOffset + 64, ValueEncoder.writeFloat(entryOffset, 60, packet, ValueEncoder.writeFloat(entryOffset, 56, packet, ValueEncoder.writeFloat(entryOffset, 52, packet, 0, value), min), max));
                                        entryOffset += 72;
                                    }
                                }
                                // The total size is stored in the low 24 bits at byte 4: a total
                                // of 980 is written unchanged, and bits above 16777215 are
                                // dropped.
                                Monitor.WriteIntToBuffer(packet, 4, entryOffset & 16777215);
                                // data_len is the byte count from byte 0, unlike the table
                                // offsets, which start at byte 8.
                                monitor.data_len = entryOffset;
                            }
                        }
                        // Reached on every tick, whether or not a packet was built. It reposts
                        // this same instance after 1000 ms.
                        monitor.mHandler.postDelayed(this, 1000L);
                        return;
                    }
                }
            // Listening role: this runs as its own task and returns only when an IOException ends
            // it.
            default:
                try {
                    // This blocks on port 25021 until an IOException ends the loop and the task,
                    // for example when listenSocket is closed.
                    monitor.listenSocket = new ServerSocket(25021);
                    while (true) {
                        // Blocks until a client connects. Each accepted socket gets its own
                        // ServerThread.
                        Socket socket = monitor.listenSocket.accept();
                        // This qualified inner-class creation compiles only because SensorMonitor
                        // is a LocalMonitor subtype that ServerThread can belong to.
                        LocalMonitor.ServerThread connection = monitor.new ServerThread(socket);
                        // The connection is listed in serverThreadList before its thread starts, so
                        // the next tick already counts it. thread_running is set only after start.
                        monitor.serverThreadList.add(connection);
                        connection.t = new Thread(connection);
                        // Each connection runs on a separate thread, so this loop goes straight
                        // back to accept.
                        connection.t.start();
                        connection.thread_running = true;
                        // One toast per accepted connection, showing the socket's string form.
                        monitor.showToastFromBackground("Connected to " + socket.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
        }
    }
}

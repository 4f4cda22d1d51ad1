/*
 * Connects over TCP to a host on port 25021 and keeps the latest packet it sends, so that the
 * Monitor getters can read devices and sensors out of it. vConnect starts a ServerThread, which
 * connects and then reads the socket in a loop. A read that begins with one of the recognised
 * header types resets the shared Transaction and picks the layout sizes. Other reads append
 * XOR-decoded bytes until totalBytes is reached. The getters index transaction.data with those
 * layout sizes, and GetNumberOfDevices reports 0 until the packet is complete. vClose stops the
 * loop by clearing thread_running and closing the socket, then waits for the thread to end.
 */
package com.selvovo.hwmonitorpro;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

public class RemoteMonitor extends Monitor
{
    public static final String TAG = "RemoteMonitor";

    /**
     * Created by the reader thread and set back to null whenever the connection ends, which also
     * ends the read loop.
     */
    private Socket socket = null;
    /**
     * Volatile because vClose clears it from another thread. The reader thread sets it true only
     * once it runs, and the read loop continues only while it stays true.
     */
    private volatile boolean thread_running;
    /**
     * Set to 1 after a successful connect, and back to 0 when a connect fails or the connection is
     * closed or lost.
     */
    public  int status = 0;

    /**
     * These four fields describe the current packet's layout: the size of a device record, the
     * size of a sensor record, how many sensor classes exist, and where the value sits in a sensor
     * record. A header rewrites all four, and these defaults equal the set listed for type
     * 1213681920.
     */
    private int sizeofDeviceData = 184;
    private int sizeofSensorData = 68;
    private int numberofSensorTypes = 14;
    private int sensorDataOffsetValue = 56;

    /**
     * Holds one socket read of up to 12288 bytes. Header fields are taken from it raw, and payload
     * bytes are XOR-decoded out of it into the transaction.
     */
    private byte[] buffer = new byte[12288];
    private Thread thread;
    /**
     * Filled by the reader thread and read by every getter, so any header replaces what the
     * getters see.
     */
    private Transaction transaction;

    public RemoteMonitor()
    {
        Arrays.fill(buffer, (byte) 0);
        transaction = new Transaction();
        thread = null;
        thread_running = false;
    }

    @Override
    public void vClose()
    {
        // This is cleared before closing. When the close makes the reader's blocked read throw,
        // the reader then skips its own cleanup and leaves its loop.
        thread_running = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            status = 0;
        }
        // Wait for the reader thread to finish
        if (thread != null) {
            while (thread.isAlive()) {

            }
        }
    }

    @Override
    public void vInit()
    {
        // Initialising only starts the connection attempt; the outcome shows up later in status.
        vConnect();
    }

    public void vConnect()
    {
        // A new reader thread is started only when none is running. Otherwise it makes the same
        // vSendMessage_1(1) call that the thread makes after connecting.
        if (thread_running == false) {
            if (thread != null) {
                thread = null;
            }
            thread = new Thread(new ServerThread());
            thread.start();
        } else {
            MainActivity.vSendMessage_1(1);
        }
    }

    @Override
    public int GetStatus()
    {
        return status;
    }

    @Override
    public int GetNumberOfDevices()
    {
        // Returns 0 until a header has arrived and every announced byte has been received. The
        // count is the int at byte 80 of the packet.
        int result = 0;
        if (transaction.currentBytes > 0) {
            if (transaction.currentBytes == transaction.totalBytes) {
                result = ByteToInt(transaction.data, 40 + 40);
            }
        }
        return result;
    }

    @Override
    public String GetDeviceName(int _device_index)
    {
        // The name is up to 64 bytes starting at byte 84 of each device record, ended by a zero
        // byte. For device 2 with 184-byte records, it starts at 84 + 368 = 452. Bytes past
        // totalBytes are skipped, so a short packet yields a shorter name.
        String szName = "";
        for (int i = 0; i < 64; i++) {
            int b = i + 40 + 44 + sizeofDeviceData * _device_index;
            if (b < transaction.totalBytes) {
                byte c = transaction.data[b];
                if (c == 0) {
                    break;
                } else {
                    szName = szName + (char)c;
                }
            }
        }
        return szName;
    }

    @Override
    public int GetNumberOfSensors(int _device_index, int _sensor_class)
    {
        int result = 0;
        // Each device record holds an 8-byte slot per sensor class, starting at byte 148 (40 + 44
        // + 64). Each slot is a count int followed by a data offset int. The slots do not follow
        // class-code order: 24576 uses +32 ahead of 16384 at +40, and 40960 uses +96 after 49152
        // at +88. For example, class 8192 on device 1 with 184-byte records reads the int at 148 +
        // 16 + 184 = 348.
        int offset = sizeofDeviceData * _device_index;
        int count_offset = 40 + 44 + 64;
        switch (_sensor_class) {
            case 4096: {
                result = ByteToInt(transaction.data, count_offset + 8 + offset);
                break;
            }
            case 8192: {
                result = ByteToInt(transaction.data, count_offset + 16 + offset);
                break;
            }
            case 12288: {
                result = ByteToInt(transaction.data, count_offset + 24 + offset);
                break;
            }
            case 16384: {
                result = ByteToInt(transaction.data, count_offset + 40 + offset);
                break;
            }
            case 20480: {
                result = ByteToInt(transaction.data, count_offset + 48 + offset);
                break;
            }
            case 24576: {
                result = ByteToInt(transaction.data, count_offset + 32 + offset);
                break;
            }
            case 28672: {
                result = ByteToInt(transaction.data, count_offset + 56 + offset);
                break;
            }
            case 32768: {
                result = ByteToInt(transaction.data, count_offset + 64 + offset);
                break;
            }
            case 36864: {
                result = ByteToInt(transaction.data, count_offset + 72 + offset);
                break;
            }
            case 45056: {
                result = ByteToInt(transaction.data, count_offset + 80 + offset);
                break;
            }
            case 49152: {
                result = ByteToInt(transaction.data, count_offset + 88 + offset);
                break;
            }
            case 40960: {
                // Classes from 40960 upward are read only when the layout has enough sensor types.
                // With 13 types, 61440 needs 14 and so returns 0 without reading.
                if (numberofSensorTypes >= 12) {
                    result = ByteToInt(transaction.data, count_offset + 96 + offset);
                }
                break;
            }
            case 57344: {
                if (numberofSensorTypes >= 13) {
                    result = ByteToInt(transaction.data, count_offset + 104 + offset);
                }
                break;
            }
            case 61440: {
                if (numberofSensorTypes >= 14) {
                    result = ByteToInt(transaction.data, count_offset + 112 + offset);
                }
                break;
            }
            case 65536: {
                if (numberofSensorTypes >= 15) {
                    result = ByteToInt(transaction.data, count_offset + 120 + offset);
                }
                break;
            }
            case 69632: {
                if (numberofSensorTypes >= 16) {
                    result = ByteToInt(transaction.data, count_offset + 128 + offset);
                }
                break;
            }
        }
        // Any class code not listed above also yields 0.
        return result;
    }

    /**
     * Reads the second int of the class slot described in GetNumberOfSensors. The getters below
     * use it as the start of that class's sensor records in transaction.data. Unlike the count, it
     * is read for every listed class regardless of numberofSensorTypes, and an unlisted class
     * yields 0.
     */
    public int GetSensorDataOffset(int _device_index, int _sensor_class)
    {
        int result = 0;
        int offset = sizeofDeviceData * _device_index;
        int count_offset = 40 + 44 + 64;
        switch (_sensor_class) {
            case 4096: {
                result = ByteToInt(transaction.data, count_offset + 8 + 4 + offset);
                break;
            }
            case 8192: {
                result = ByteToInt(transaction.data, count_offset + 16 + 4 + offset);
                break;
            }
            case 12288: {
                result = ByteToInt(transaction.data, count_offset + 24 + 4 + offset);
                break;
            }
            case 16384: {
                result = ByteToInt(transaction.data, count_offset + 40 + 4 + offset);
                break;
            }
            case 20480: {
                result = ByteToInt(transaction.data, count_offset + 48 + 4 + offset);
                break;
            }
            case 24576: {
                result = ByteToInt(transaction.data, count_offset + 32 + 4 + offset);
                break;
            }
            case 28672: {
                result = ByteToInt(transaction.data, count_offset + 56 + 4 + offset);
                break;
            }
            case 32768: {
                result = ByteToInt(transaction.data, count_offset + 64 + 4 + offset);
                break;
            }
            case 36864: {
                result = ByteToInt(transaction.data, count_offset + 72 + 4 + offset);
                break;
            }
            case 45056: {
                result = ByteToInt(transaction.data, count_offset + 80 + 4 + offset);
                break;
            }
            case 49152: {
                result = ByteToInt(transaction.data, count_offset + 88 + 4 + offset);
                break;
            }
            case 40960: {
                result = ByteToInt(transaction.data, count_offset + 96 + 4 + offset);
                break;
            }
            case 57344: {
                result = ByteToInt(transaction.data, count_offset + 104 + 4 + offset);
                break;
            }
            case 61440: {
                result = ByteToInt(transaction.data, count_offset + 112 + 4 + offset);
                break;
            }
            case 65536: {
                result = ByteToInt(transaction.data, count_offset + 120 + 4 + offset);
                break;
            }
            case 69632: {
                result = ByteToInt(transaction.data, count_offset + 128 + 4 + offset);
                break;
            }
        }
        return result;
    }

    @Override
    public String GetSensorName(int _device_index, int _sensor_index, int _sensor_class)
    {
        int class_data_offset = GetSensorDataOffset(_device_index, _sensor_class);
        // Sensor records of a class begin at the stored offset and take sizeofSensorData bytes
        // each. The name is up to 32 bytes from byte 8 of the record and ends at a zero byte.
        int sensor_offset = _sensor_index * sizeofSensorData;

        String sensor_name = "";
        int n = 32;
        for (int i = 0; i < n; i++) {
            if (transaction.data[8 + i + class_data_offset + sensor_offset] == 0) {
                break;
            }
            sensor_name = sensor_name + (char)transaction.data[8 + i + class_data_offset + sensor_offset];
        }
        return sensor_name;
    }

    @Override
    public String GetSensorUnit(int _device_index, int _sensor_index, int _sensor_class)
    {
        // The unit is up to 16 bytes from byte 40 of the sensor record and ends at a zero byte.
        int class_data_offset = GetSensorDataOffset(_device_index, _sensor_class);
        int sensor_offset = _sensor_index * sizeofSensorData;

        String unit = "";
        int n = 16;
        for (int i = 0; i < n; i++) {
            if (transaction.data[40 + i + class_data_offset + sensor_offset] == 0) {
                break;
            }
            unit = unit + (char)transaction.data[40 + i + class_data_offset + sensor_offset];
        }
        return unit;
    }

    @Override
    public float GetSensorValue(int _device_index, int _sensor_index, int _sensor_class)
    {
        int class_data_offset = GetSensorDataOffset(_device_index, _sensor_class);
        int sensor_offset = _sensor_index * sizeofSensorData;
        int value_offset = sensorDataOffsetValue;
        // The value is the int at byte 8 + sensorDataOffsetValue of the record, reinterpreted as
        // float bits. Sensor 2 with 68-byte records and value offset 56 reads at class offset +
        // 136 + 8 + 56 = class offset + 200.
        int value = ByteToInt(transaction.data, value_offset + sensor_offset + 8 + class_data_offset);
        return Float.intBitsToFloat(value);
    }

    /**
     * Runs once per vConnect. It connects, reports the result, then reads until the stream ends,
     * the connection fails, or vClose clears thread_running.
     */
    class ServerThread implements Runnable
    {
        @Override
        public void run()
        {
            int type;
            int n;
            int value;

            // An empty ip falls back to name. After a successful connect, ip is filled with the
            // resolved address, so later connections use that instead.
            String s_ip = (ip.equals("")) ? name : ip;
            SocketAddress s_addr = new InetSocketAddress(s_ip, 25021);

            socket = new Socket();

            // Set before connecting so that a failed connect can clear it and the read loop below
            // is skipped.
            thread_running = true;

            // The connect attempt gives up after 4000 ms.
            int timeout = 4000;
            String error_message = "";
            try {
                socket.connect(s_addr, timeout);
            } catch (IOException e) {
                e.printStackTrace();
                error_message = e.getMessage();
                thread_running = false;
            }

            if (thread_running) {
                showToastFromBackground("Connected to " + s_ip);
                status = 1;
                if (ip.equals("")) {
                    ip = socket.getInetAddress().getHostAddress();
                }
                MainActivity.vSendMessage_1(1);
            } else {
                showToastFromBackground(error_message);
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
                status = 0;
            }

            // The first four bytes of every read are tested as a packet type, so a header is
            // recognised only when it starts a read.
            while ((thread_running) && (socket != null)) {
                try {
                    InputStream in = socket.getInputStream();
                    // Reads at most 12288 bytes. Since the requested length is nonzero, only -1 at
                    // end of stream reaches the else branch below.
                    int bytes_read = in.read(buffer, 0, 12288);
                    if (bytes_read > 0) {
                        type = ByteToInt(buffer, 0);
                        // Only these three type values count as headers; any other read is treated
                        // as continuation data.
                        if ((type != 1213682176) && (type != 1213682432) && (type != 1213682688)) {
                            // Continuation of a transaction: append the decoded bytes
                            if (transaction.currentBytes > 0) {
                                int bytes_left = transaction.totalBytes - transaction.currentBytes;
                                if (bytes_left > 0) {
                                    // n is the smaller of the bytes read and the bytes still
                                    // missing, so anything past totalBytes is dropped. For
                                    // example, with 1000 bytes missing and 4096 read, 1000 are
                                    // appended.
                                    if (bytes_left > bytes_read) {
                                        n = bytes_read;
                                    } else {
                                        n = bytes_left;
                                    }
                                    // Data is changed only when bLock() returns true, and
                                    // vRelease() follows. Otherwise these bytes are not stored and
                                    // currentBytes stays the same.
                                    if (bLock()) {
                                        for (int i = 0; i < n; i++) {
                                            int b = transaction.currentBytes + i;
                                            // Continuation reads carry no header, so decoding
                                            // starts at buffer[0].
                                            transaction.data[b] = (byte) (buffer[i] ^ transaction.key);
                                        }
                                        transaction.currentBytes += n;
                                        vRelease();
                                    }
                                }
                            }
                            continue;
                        }
                        // Packet header: select the layout of the protocol version
                        if (type == 1213682688) {
                            // These values drive the offsets in every getter and change only when
                            // a new header arrives.
                            sizeofDeviceData = 200;
                            sizeofSensorData = 72;
                            numberofSensorTypes = 16;
                            sensorDataOffsetValue = 56;
                        } else if (type == 1213682432) {
                            sizeofDeviceData = 200;
                            sizeofSensorData = 68;
                            numberofSensorTypes = 16;
                            sensorDataOffsetValue = 56;
                        } else if (type == 1213682176) {
                            sizeofDeviceData = 192;
                            sizeofSensorData = 68;
                            numberofSensorTypes = 15;
                            sensorDataOffsetValue = 56;
                        } else if (type == 1213681920) {
                            sizeofDeviceData = 184;
                            sizeofSensorData = 68;
                            numberofSensorTypes = 14;
                            sensorDataOffsetValue = 56;
                        } else if (type == 1213681664) {
                            sizeofDeviceData = 184;
                            sizeofSensorData = 52;
                            numberofSensorTypes = 14;
                            sensorDataOffsetValue = 40;
                        } else if (type == 1213681408) {
                            sizeofDeviceData = 176;
                            sizeofSensorData = 52;
                            numberofSensorTypes = 13;
                            sensorDataOffsetValue = 40;
                        } else if (type == 1213681152) {
                            sizeofDeviceData = 168;
                            sizeofSensorData = 48;
                            numberofSensorTypes = 12;
                            sensorDataOffsetValue = 36;
                        }
                        if (bLock()) {
                            value = ByteToInt(buffer, 4);
                            // Bytes 4 to 7 hold the packet size in the low 24 bits and the XOR key
                            // in the top byte. For example, 0x2A001000 gives totalBytes 4096 and
                            // key 0x2A.
                            transaction.totalBytes = value & 0x00ffffff;
                            transaction.key = (byte) ((value >> 24) & 0xff);
                            transaction.currentBytes = 0;
                            transaction.data = null;
                            // A fresh zeroed array replaces the previous packet, so getters see
                            // zeros for bytes not yet received.
                            transaction.data = new byte[transaction.totalBytes];
                            Arrays.fill(transaction.data, (byte) 0);
                            // The read is copied only when it fits inside the packet. The 8 header
                            // bytes are not copied and stay zero in data, yet currentBytes counts
                            // them and ends up equal to bytes_read.
                            if (bytes_read <= transaction.totalBytes) {
                                n = bytes_read - 8;
                                for (int i = 0; i < n; i++) {
                                    transaction.data[8 + i] = (byte) (buffer[8 + i] ^ transaction.key);
                                }
                                transaction.currentBytes = bytes_read;
                            }
                            vRelease();
                        }
                        // Once 76 bytes are in, the text at bytes 12 to 75, ended by a zero byte,
                        // replaces the inherited name field.
                        if (transaction.currentBytes >= 76) {
                            String s = "";
                            for (int i = 0; i < 64; i++) {
                                if (transaction.data[12 + i] == 0) {
                                    break;
                                }
                                s = s + (char)transaction.data[12 + i];
                            }
                            name = s;
                        }
                    } else {
                        // The stream ended: the thread ends, and vConnect can start a new one
                        thread_running = false;
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        socket = null;
                        status = 0;
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                    // A broken connection ends the thread too, unless vClose is closing it
                    if (thread_running) {
                        thread_running = false;
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        socket = null;
                        status = 0;
                    }
                }
            }
        }
    }
}

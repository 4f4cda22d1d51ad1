/*
 * Runs the network side against real loopback sockets on port 25021, with the main loop driven in
 * real time. The tests cover the local monitor's listening server and its packet layout, and a
 * remote entry connecting to the local monitor. They also cover a refused connection and
 * reconnection after the peer closes cleanly or resets. The @After hook closes every monitor, so
 * that the next test can bind the port.
 */
package com.selvovo.hwmonitorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import unnamed.Config;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @After
    public void stopMonitors() {
        Harness.stopMonitors();
    }

    @Test
    public void listeningMonitorSendsAPacketEverySendFrequencySeconds() throws Exception {
        MainActivity main = Harness.startMain();
        // One second, so that the gap between two packets can be timed within a test.
        Config.get().sendFrequency = 1;
        // The packet carries the address; this machine may have no address but loopback.
        Config.get().localMonitor.ip = "127.0.0.1";
        Activity screen = Harness.startLocalMonitor(main);
        // 4012 mV is expected to arrive as 4.012 V in the packet.
        Harness.sendBattery(315, 4012, 57);

        try (Socket socket = new Socket("127.0.0.1", 25021)) {
            // The connection is counted only once the server has added a thread for it.
            Harness.runUntil(() -> !Config.get().localMonitor.serverThreadList.isEmpty());
            // Lets at least one send period pass, so that a packet is waiting to be read.
            Harness.run(1100);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteBuffer packet = readPacket(in);
            long first = System.nanoTime();
            readPacket(in);
            // Nanoseconds to milliseconds; the gap spans the wait for the second packet.
            long gap = (System.nanoTime() - first) / 1000000;

            // The packet begins with a fixed header value.
            assertEquals(1213682688, packet.getInt(0));
            // The device name sits at byte 12 as a zero-padded string of up to 64 bytes.
            assertEquals(Build.MODEL, string(packet, 12, 64));
            assertEquals(4.012f, batteryVoltage(packet), 0.0001f);
            // With a 1 s frequency, the accepted band of 700 to 1500 ms allows for scheduling
            // jitter.
            assertTrue("gap " + gap, gap > 700 && gap < 1500);
        }
        // A client that has gone ends its server thread.
        LocalMonitor.ServerThread served = Config.get().localMonitor.serverThreadList.get(0);
        // The client socket is already closed by the try block, so the thread has to notice the
        // gone client and end.
        Harness.runUntil(() -> !served.t.isAlive());
        screen.finish();
        Harness.close(main);
    }

    @Test
    public void remoteEntryShowsTheOtherDevicesNameAndSensors() throws Exception {
        Harness.writeSavedDevices("peer=127.0.0.1");
        MainActivity main = Harness.startMain();
        Config.get().localMonitor.ip = "127.0.0.1";
        // Only the listening monitor is needed here, so its sensors screen is closed at once.
        Harness.startLocalMonitor(main).finish();
        Activity screen = Harness.click(main, 1);
        Harness.sendBattery(315, 4012, 57);

        // 4012 mV is shown as "4.01 V", rounded to two decimals, and received over the network
        // from the local monitor.
        Harness.runUntil(() -> Harness.sensors(screen).contains("Voltages: Battery Voltage 4.01 V"));
        assertTrue(ShadowToast.showedToast("Connected to 127.0.0.1"));
        Harness.run(1100);
        // After a refresh, the remote row takes the name the peer reported, replacing "peer".
        assertEquals(Build.MODEL + " (127.0.0.1)", Harness.rows().get(1));

        screen.finish();
        Harness.close(main);
    }

    @Test
    public void remoteEntryWithoutAnAddressConnectsToItsName() {
        MainActivity main = Harness.startMain();
        Harness.startLocalMonitor(main).finish();
        Harness.addDevice(main, "localhost", "", DialogInterface.BUTTON_POSITIVE);

        Harness.click(main, 1);
        RemoteMonitor remote = (RemoteMonitor) Config.get().selected;
        // Status 1 is connected, reached only once the name has resolved and the socket is open.
        Harness.runUntil(() -> remote.GetStatus() == 1);
        Harness.run(100);
        assertTrue(ShadowToast.showedToast("Connected to localhost"));
        // The empty address is filled in from the resolved name.
        assertFalse(remote.ip.isEmpty());

        Harness.close(main);
    }

    @Test
    public void refusedConnectionLeavesTheEntryDisconnected() throws Exception {
        Harness.writeSavedDevices("peer=127.0.0.1");
        MainActivity main = Harness.startMain();

        // Nothing listens on 25021 here, so the connect is refused.
        Harness.click(main, 1);
        Harness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        assertEquals(0, Config.get().selected.GetStatus());
        // A failed connect leaves the entry's saved name and address unchanged.
        assertEquals("peer (127.0.0.1)", Harness.rows().get(1));

        Harness.close(main);
    }

    @Test
    public void remoteEntryConnectsAgainAfterItsConnectionEndsOrBreaks() throws Exception {
        Harness.writeSavedDevices("peer=127.0.0.1");
        MainActivity main = Harness.startMain();
        // A bare server socket on loopback plays the peer. The 5 s timeout makes accept throw
        // instead of hanging if the app never connects.
        try (ServerSocket server = new ServerSocket(25021, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            Harness.click(main, 1);
            RemoteMonitor remote = (RemoteMonitor) Config.get().selected;
            Socket first = server.accept();
            Harness.runUntil(() -> remote.GetStatus() == 1);
            // An orderly close, so the app's read sees end of stream.
            first.close();
            Harness.runUntil(() -> remote.GetStatus() == 0);

            Harness.click(main, 1);
            Socket second = server.accept();
            Harness.runUntil(() -> remote.GetStatus() == 1);
            // Closed with a reset, so that the next read fails
            second.setSoLinger(true, 0);
            second.close();
            Harness.runUntil(() -> remote.GetStatus() == 0);

            Harness.click(main, 1);
            // Accepting a third connection shows that the reset did not stop reconnecting.
            server.accept().close();
        }
        Harness.close(main);
    }

    private static ByteBuffer readPacket(DataInputStream in) throws Exception {
        byte[] header = new byte[8];
        in.readFully(header);
        // Bytes 4 to 7 hold the total length in their low 24 bits, header included. A length of
        // 1000, for example, leaves 992 more bytes to read.
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffff;
        byte[] packet = new byte[length];
        System.arraycopy(header, 0, packet, 0, 8);
        in.readFully(packet, 8, length - 8);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The value at +56 of the Battery device's first voltage entry; offsets count from byte 8. */
    private static float batteryVoltage(ByteBuffer packet) {
        // The device count is at byte 80, and each device entry is 200 bytes from byte 84 on, so
        // device 1 starts at byte 284.
        for (int device = 0; device < packet.getInt(80); device++) {
            int entry = 84 + 200 * device;
            if (string(packet, entry, 64).equals("Battery")) {
                // Exactly one voltage entry is expected. Its offset at entry+76 counts from byte
                // 8, which is why 8 is added.
                assertEquals(1, packet.getInt(entry + 72));
                return packet.getFloat(8 + packet.getInt(entry + 76) + 56);
            }
        }
        throw new AssertionError("no Battery device");
    }

    private static String string(ByteBuffer packet, int offset, int length) {
        int end = offset;
        // Stops at the first zero byte or after length bytes, whichever comes first.
        while (end < offset + length && packet.get(end) != 0) {
            end++;
        }
        return new String(packet.array(), offset, end - offset, StandardCharsets.UTF_8);
    }
}

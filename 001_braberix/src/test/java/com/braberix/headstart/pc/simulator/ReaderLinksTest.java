/*
 * Connects to the simulated reader through AndroidHeadstart over Bluetooth and over serial, and
 * checks one status command on each transport. For Bluetooth, bluetoothReader bridges a
 * Robolectric RFCOMM socket to a provider connection, with two pump threads copying bytes in each
 * direction. For serial, a local ServerSocket accepts the connection and runs Mped400Simulator on
 * it, while a system property points the serial manager at that port. assertStatus is the check
 * both transports share.
 */
package com.braberix.headstart.pc.simulator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.android.AndroidHeadstart;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.android.SocketRawConnection;
import com.braberix.headstart.spi.android.serial.SerialDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.UUID;

/**
 * The simulated reader reached through AndroidHeadstart over Bluetooth and over serial.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinksTest {

    /**
     * The same secret that bluetoothReader gives the provider, so the connections opened in
     * assertStatus are accepted.
     */
    static final byte[] SECRET = MockHeadstartTest.SECRET;
    /**
     * The provider connection and the shadow socket are both keyed by this address, and the
     * returned descriptor carries it.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    /** Robolectric's shared RFCOMM socket pumped to a simulated reader; returns the reader's descriptor. */
    static DeviceDescriptor bluetoothReader(Mped400SimulatorProvider provider) throws Exception {
        provider.setSharedSecret(SECRET);
        SyncRawConnection reader = provider.connect(ADDRESS);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The socket's streams seen from the far side: the sink yields what the app writes, and
        // the feeder supplies what the app reads.
        InputStream appWrites = shadowOf(socket).getOutputStreamSink();
        OutputStream appReads = shadowOf(socket).getInputStreamFeeder();
        // Copies app to reader, one byte at a time, until the sink reports end of stream.
        pump(() -> {
            int b;
            while ((b = appWrites.read()) >= 0) {
                reader.write((byte) b);
            }
        });
        // Copies reader to app, flushing after every byte so that no reply is left waiting in the
        // feeder.
        pump(() -> {
            int b;
            while ((b = reader.read()) >= 0) {
                appReads.write(b);
                appReads.flush();
            }
        });
        // The Address attribute ties the descriptor to the same address, so AndroidHeadstart opens
        // the socket the pumps serve.
        DeviceDescriptor device = new DeviceDescriptor("BT", "Reader");
        device.setAttribute("Address", ADDRESS);
        return device;
    }

    interface Pump {
        void run() throws Exception;
    }

    /**
     * Runs the pump on a daemon thread, so a pump still blocked in read does not keep the JVM
     * alive; any exception simply ends the pump.
     */
    static void pump(Pump pump) {
        Thread thread = new Thread(() -> {
            try {
                pump.run();
            } catch (Exception ignore) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens a fresh connection through AndroidHeadstart, runs getStatus, and checks the
     * simulator's serial number and that disconnect leaves state 4.
     */
    private static void assertStatus(DeviceDescriptor device) throws HeadstartOperationException {
        HeadstartDeviceConnection connection = new AndroidHeadstart(RuntimeEnvironment.getApplication()).openDeviceConnection(device, "EFT", SECRET);
        connection.connect();
        Recorder recorder = new Recorder();
        connection.getStatus(recorder);
        assertEquals("SIM-0001", recorder.xml.serialNumber);
        connection.disconnect();
        assertEquals(4, connection.getState());
    }

    @Test
    public void overBluetooth() throws Exception {
        assertStatus(bluetoothReader(new Mped400SimulatorProvider()));
    }

    @Test
    public void overSerial() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the server after
        // the test.
        try (ServerSocket server = new ServerSocket(0)) {
            // The base port is set one below the server's port, so the discovered COM1 descriptor,
            // whose com_port is 1, is expected to land on this server.
            System.setProperty("serialcom.basePort", Integer.toString(server.getLocalPort() - 1));
            // Once the serial manager's connection is accepted, the simulator runs on the pump
            // thread with delay 0 and the same secret.
            pump(() -> new Mped400Simulator(new SocketRawConnection(server.accept()), 0, SECRET).start());
            DeviceDescriptor com1 = new SerialDeviceManager(RuntimeEnvironment.getApplication()).getDeviceDiscovery()
                    .discoverDevices(new Recorder(), false).get(0);
            assertStatus(com1);
        } finally {
            // Cleared in finally so the property does not carry over into later tests.
            System.clearProperty("serialcom.basePort");
        }
    }

    @Test(expected = HeadstartOperationException.class)
    public void aSerialDescriptorWithoutItsSettingsIsRefused() throws Exception {
        // A bare COM descriptor lacks the attributes that discovery adds, and connect refuses it
        // with HeadstartOperationException.
        new SerialDeviceManager(RuntimeEnvironment.getApplication()).connect(new DeviceDescriptor("COM", "COM1"));
    }
}

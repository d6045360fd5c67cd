/*
 * Drives the simulated reader through discovery, connection and XML commands, and checks how it
 * fails. The static connect helper discovers on "BT", opens the first device with "EFT" and
 * SECRET, and connects it; FinancialTest builds its connections through this helper as well. The
 * tests that probe timeouts and secrets skip MockHeadstart and open a connection through Mped400
 * directly, with a chosen provider, so they can replace the reader end or set the secret the
 * reader expects.
 */
package com.braberix.headstart.pc.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.heft.MessageLink;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.pc.simulator.Mped400SimulatorProvider.MemoryConnection;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.android.protocol.Mped400;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MockHeadstartTest {

    /**
     * The secret used to open connections here, in FinancialTest and in ReaderLinksTest; a
     * provider given setSharedSecret(SECRET) refuses a connection opened with any other secret, as
     * aWrongSharedSecretIsRefusedAtConnect shows.
     */
    static final byte[] SECRET = {1, 2, 3, 4};

    /** As HeadstartService builds it in simulation mode. */
    static HeadstartDeviceConnection connect(MockHeadstart headstart) throws HeadstartOperationException {
        Vector<DeviceDescriptor> devices = headstart.getDeviceDiscovery("BT").discoverDevices(new Recorder(), false);
        HeadstartDeviceConnection connection = headstart.openDeviceConnection(devices.get(0), "EFT", SECRET);
        connection.connect();
        return connection;
    }

    @Test
    public void connectsAnswersTheReaderCommandsDownloadsTheLogAndDisconnects() throws Exception {
        MockHeadstart headstart = new MockHeadstart(0, new Mped400SimulatorProvider());
        Vector<DeviceDescriptor> devices = headstart.getDeviceDiscovery("BT").discoverDevices(new Recorder(), false);
        assertEquals("Simulator", devices.get(0).getName());
        HeadstartDeviceConnection connection = headstart.openDeviceConnection(devices.get(0), "EFT", SECRET);
        // Opening does not connect: the state stays 1 until connect moves it to 3.
        assertEquals(1, connection.getState());
        connection.connect();
        assertEquals(3, connection.getState());

        Recorder recorder = new Recorder();
        // One recorder takes every command, so events lists each XML result type in call order,
        // from getStatus as type 0 through setScreenTimeout as type 7.
        connection.getStatus(recorder);
        assertEquals("SIM-0001", recorder.xml.serialNumber);
        assertEquals(4100, recorder.xml.batteryMv);
        // setBluetoothName answers with the name it replaced, and getBluetoothName then returns
        // the new name.
        connection.setBluetoothName("Till 2", recorder);
        assertEquals("Simulator", recorder.xml.btInfo.oldBluetoothName);
        connection.getBluetoothName(recorder);
        assertEquals("Till 2", recorder.xml.btInfo.bluetoothName);
        connection.setOperatingMode("1", recorder);
        connection.setLanguage("de", recorder);
        connection.setSystemTimeout("30", recorder);
        connection.setSignatureTimeout("40", recorder);
        connection.setScreenTimeout("50", recorder);
        // The last result's status message echoes the mode, the language and the three timeouts in
        // the order they were set.
        assertTrue(recorder.xml.statusMessage, recorder.xml.statusMessage.contains("mode=1 language=de timeouts=30,40,50"));
        assertEquals(Arrays.asList("xml 0", "xml 1", "xml 2", "xml 3", "xml 4", "xml 5", "xml 6", "xml 7"), recorder.events);

        // Clearing the Robolectric log first means the match below can only come from lines logged
        // during the download.
        ShadowLog.clear();
        connection.downloadDeviceLog(recorder);
        // The download reports progress 1, then 2, and ends with 0; these follow the eight XML
        // events at indexes 0 to 7.
        assertEquals(Arrays.asList("log 1", "log 2", "log 0"), recorder.events.subList(8, 11));
        // The downloaded log holds the earlier setBluetoothName command, including its parameter.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("XML {command=1, parameter=Till 2}")));

        connection.disconnect();
        assertEquals(4, connection.getState());
    }

    @Test
    public void aTimeoutThatIsNotANumberIsAnErrorToTheListener() throws Exception {
        HeadstartDeviceConnection connection = connect(new MockHeadstart(0, new Mped400SimulatorProvider()));
        Recorder recorder = new Recorder();
        // A timeout that is not a number never produces a result: the listener gets only the
        // error, with code 3.
        connection.setSystemTimeout("soon", recorder);
        assertEquals(3, ((DeviceException) recorder.error).code);
        assertEquals(Arrays.asList("xml error"), recorder.events);
        connection.disconnect();
    }

    @Test(expected = TimeoutException.class)
    public void aReaderThatDoesNotAnswerWithinTheCommandTimeoutFailsTheConnect() throws Exception {
        // This provider's connect returns one end of an in-memory pair whose other end runs a
        // MessageLink with nothing answering, so the reader never replies.
        Mped400SimulatorProvider silent = new Mped400SimulatorProvider() {
            @Override
            public SyncRawConnection connect(String address) {
                MemoryConnection[] ends = MemoryConnection.pair();
                new MessageLink(ends[1], new MessageCodec(), new FrameCodec(), 1024, 3, 1000).start();
                return ends[0];
            }
        };
        // The test passes only if connect throws TimeoutException.
        new Mped400(silent, new MessageCodec(), new FrameCodec(), 1024, 3, 1000, 200, 1000, 20)
                .openDeviceConnection(silent, new DeviceDescriptor("BT", "Silent"), SECRET).connect();
    }

    @Test
    public void aWrongSharedSecretIsRefusedAtConnect() throws Exception {
        Mped400SimulatorProvider provider = new Mped400SimulatorProvider();
        provider.setSharedSecret(SECRET);
        DeviceDescriptor device = new DeviceDescriptor("BT", "Simulator");
        // Uses the one-argument Mped400 constructor and opens the connection with a secret other
        // than the provider's.
        HeadstartDeviceConnection connection = new Mped400(provider).openDeviceConnection(provider, device, new byte[]{9});
        try {
            connection.connect();
            fail();
        } catch (DeviceException e) {
            assertEquals(1, e.code);
        }
        // A refused connect leaves the connection in state 4, as disconnect does.
        assertEquals(4, connection.getState());
    }
}

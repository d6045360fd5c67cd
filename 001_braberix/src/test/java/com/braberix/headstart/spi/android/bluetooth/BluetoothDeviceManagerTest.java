/*
 * Checks Bluetooth discovery against Robolectric's Bluetooth shadows: bonded devices are reported
 * first, then devices announced by ACTION_FOUND broadcasts, until ACTION_DISCOVERY_FINISHED ends
 * the search. discoverDevices blocks until discovery ends, so the scanning tests run it on a
 * single-thread executor while the test thread drives the adapter and sends the broadcasts. A
 * shared listener turns each call into a text event of name, Address and State, and the tests
 * compare the whole sequence. Two edge cases cover a platform without Bluetooth and a scan the
 * adapter refuses.
 */
package com.braberix.headstart.spi.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceManagerTest {

    /**
     * Copy-on-write because the listener runs on the executor thread while the test thread reads
     * the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final DeviceDiscoveryListener listener = new DeviceDiscoveryListener() {
        public void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
            // State holds the bond state set through device(): BOND_BONDED shows as 12 and
            // BOND_NONE as 10.
            events.add(device.getName() + "/" + device.getAttribute("Address") + "/" + device.getAttribute("State"));
        }

        public void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector<DeviceDescriptor> devices) {
            events.add("completed " + devices.size());
        }
    };

    /**
     * Builds a shadow device with a name and a bond state, for the adapter's bonded set or for a
     * found broadcast.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void reportsBondedThenFoundDevices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(device("00:11:22:33:44:55", "Bonded", BluetoothDevice.BOND_BONDED)));
        HeadstartDeviceDiscovery discovery = new BluetoothDeviceManager(app).getDeviceDiscovery();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Vector<DeviceDescriptor>> result = executor.submit(() -> discovery.discoverDevices(listener, true));
            // receivers are registered, and the finished flag reset, before startDiscovery
            Intent finished = new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Waits up to 500 passes of 10 ms, about five seconds, for the discovery thread to
            // start the scan, idling the main looper on each pass so that anything queued there
            // runs meanwhile.
            for (int i = 0; i < 500 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Sent only once the adapter is discovering, so the found receiver is already
            // registered and the device gets reported.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    device("66:77:88:99:AA:BB", "Found", BluetoothDevice.BOND_NONE)));
            // Checking for a finished receiver first ensures the broadcast below has a receiver;
            // otherwise discoverDevices would wait until the get timeout.
            assertTrue(shadowOf(app).hasReceiverForIntent(finished));
            app.sendBroadcast(finished);
            // Idling delivers the queued broadcasts, which lets the discovery thread return.
            shadowOf(Looper.getMainLooper()).idle();

            Vector<DeviceDescriptor> devices = result.get(5, TimeUnit.SECONDS);
            // The bonded device comes first, then the found one, then completion with both.
            assertEquals(List.of("Bonded/00:11:22:33:44:55/12", "Found/66:77:88:99:AA:BB/10", "completed 2"), events);
            assertEquals(2, devices.size());
            assertEquals("Found", devices.get(1).getName());
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void noAdapterFindsNothing() throws Exception {
        // A static Robolectric switch; with it off, the manager hands back NoOpBluetoothDiscovery.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HeadstartDeviceDiscovery discovery = new BluetoothDeviceManager(RuntimeEnvironment.getApplication()).getDeviceDiscovery();
        assertTrue(discovery instanceof BluetoothDeviceManager.NoOpBluetoothDiscovery);
        // Returns an empty result without calling the listener, not even onDiscoveryCompleted.
        assertTrue(discovery.discoverDevices(listener, true).isEmpty());
        assertTrue(events.isEmpty());
    }

    /** Android's adapter refuses a scan while Bluetooth is off. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Returns false while the adapter is disabled and the stock shadow's answer otherwise.
         */
        @Implementation
        protected boolean startDiscovery() {
            return isEnabled() && super.startDiscovery();
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void aRefusedScanEndsWithTheBondedDevices() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(device("00:11:22:33:44:55", "Bonded", BluetoothDevice.BOND_BONDED)));
        // Disabled, so the RefusingAdapter shadow installed by @Config refuses the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HeadstartDeviceDiscovery discovery = new BluetoothDeviceManager(RuntimeEnvironment.getApplication()).getDeviceDiscovery();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // No finished broadcast is ever sent, yet discovery returns within five seconds with
            // only the bonded device, so a refused scan has to end discovery by itself.
            assertEquals(1, executor.submit(() -> discovery.discoverDevices(listener, true)).get(5, TimeUnit.SECONDS).size());
            assertEquals(List.of("Bonded/00:11:22:33:44:55/12", "completed 1"), events);
        } finally {
            executor.shutdownNow();
        }
    }
}

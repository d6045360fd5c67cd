/*
 * Checks that serial discovery reports exactly one COM descriptor, whose name and attributes come
 * from the default shared preferences, or from defaults when those keys are absent. discoverOne
 * runs a discovery and asserts that the listener and the returned Vector agree. settings flattens
 * a descriptor into one string, so a single assertion compares every attribute.
 */
package com.braberix.headstart.spi.android.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.preference.PreferenceManager;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialDeviceManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DeviceDescriptor discoverOne() throws Exception {
        List<DeviceDescriptor> found = new ArrayList<>();
        List<DeviceDescriptor> completed = new ArrayList<>();
        // Each call builds a new SerialDeviceManager, and the second call in the test sees the
        // preferences written after the first.
        Vector<DeviceDescriptor> devices = new SerialDeviceManager(context).getDeviceDiscovery()
                .discoverDevices(new DeviceDiscoveryListener() {
                    public void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
                        found.add(device);
                    }

                    public void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector<DeviceDescriptor> list) {
                        completed.addAll(list);
                    }
                }, true);
        assertEquals(1, devices.size());
        // The found callbacks, the completion list and the returned Vector must hold the same
        // descriptors, and assertSame shows the listener got the very object returned.
        assertEquals(devices, found);
        assertEquals(devices, completed);
        assertSame(found.get(0), devices.get(0));
        assertEquals("COM", devices.get(0).getType());
        return devices.get(0);
    }

    private static String settings(DeviceDescriptor d) {
        return d.getName() + " " + d.getAttribute("com_port") + " " + d.getAttribute("baud_rate") + " "
                + d.getAttribute("number_of_bits") + " " + d.getAttribute("parity") + " " + d.getAttribute("stop_bits")
                + " " + d.getAttribute("flow_control") + " " + d.getAttribute("handshake");
    }

    @Test
    public void describesThePortFromPreferencesOrDefaults() throws Exception {
        // With no preferences set, the port is 1 and the name follows it as COM1.
        assertEquals("COM1 1 5 8 0 1 0 0", settings(discoverOne()));

        // Every value is stored as a string, and commit writes synchronously, so the next
        // discovery reads the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com_port", "3").putString("baud_rate", "7").putString("number_of_bits", "7")
                .putString("parity", "2").putString("stop_bits", "2").putString("flow_control", "1")
                .putString("handshake", "1").commit();
        // The name tracks com_port, so "3" gives COM3, and each other attribute echoes its
        // preference.
        assertEquals("COM3 3 7 7 2 2 1 1", settings(discoverOne()));
    }
}

/*
 * Checks under Robolectric what AndroidHeadstart reports about itself and how it refuses requests
 * it cannot serve. Every listed device type must yield a discovery for that same type. An unknown
 * type throws HeadstartOperationException, and an unknown protocol name throws
 * IllegalArgumentException.
 */
package com.braberix.headstart.api.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartOperationException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHeadstartTest {

    @Test
    public void describesItselfAndRefusesUnknownTypeOrProtocol() throws Exception {
        AndroidHeadstart headstart = new AndroidHeadstart(RuntimeEnvironment.getApplication());
        assertEquals("AndroidHeadstart", headstart.getName());
        assertEquals("2.1.1", headstart.getVersion());
        assertEquals(Arrays.asList("BT", "COM"), headstart.getSupportedDeviceTypes());
        assertEquals(Arrays.asList("EFT"), headstart.getSupportedProtocols());
        // Ties getDeviceDiscovery to the type list, so a listed type without a matching discovery
        // fails here.
        for (String type : headstart.getSupportedDeviceTypes()) {
            assertEquals(type, headstart.getDeviceDiscovery(type).getSupportedDeviceType());
        }
        assertThrows(HeadstartOperationException.class, () -> headstart.getDeviceDiscovery("USB"));
        DeviceDescriptor device = new DeviceDescriptor("BT", "reader");
        // Only the protocol name "XYZ" differs from a usable request here, so it alone must cause
        // the refusal.
        assertThrows(IllegalArgumentException.class,
                () -> headstart.openDeviceConnection(device, "XYZ", new byte[] {1}));
    }
}

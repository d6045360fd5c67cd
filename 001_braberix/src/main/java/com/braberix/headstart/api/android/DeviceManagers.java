/*
 * Builds one Bluetooth and one serial DeviceManager for an Android Context, and looks them up by
 * the device type each reports. Discovery requests go straight to the matching manager.
 */
package com.braberix.headstart.api.android;

import android.content.Context;

import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.android.bluetooth.BluetoothDeviceManager;
import com.braberix.headstart.spi.android.serial.SerialDeviceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The Bluetooth and serial device managers, keyed by their device type.
 */
public class DeviceManagers {

    /**
     * Insertion order is kept, so getSupportedDeviceTypes lists the Bluetooth type first. If both
     * managers reported the same type, the serial one would replace the Bluetooth one.
     */
    private final Map<String, DeviceManager> managers = new LinkedHashMap<String, DeviceManager>();

    public DeviceManagers(Context context) {
        add(new BluetoothDeviceManager(context));
        add(new SerialDeviceManager(context));
    }

    private void add(DeviceManager manager) {
        managers.put(manager.getSupportedDeviceType(), manager);
    }

    public Vector<String> getSupportedDeviceTypes() {
        // A copy, so changing the returned Vector leaves the registry unchanged.
        return new Vector<String>(managers.keySet());
    }

    public DeviceManager getDeviceManager(String deviceType) throws HeadstartOperationException {
        DeviceManager manager = managers.get(deviceType);
        // An unknown or null type gives a HeadstartOperationException, for example "Unsupported
        // device type null".
        if (manager == null) {
            throw new HeadstartOperationException("Unsupported device type " + deviceType);
        }
        return manager;
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        return getDeviceManager(deviceType).getDeviceDiscovery();
    }
}

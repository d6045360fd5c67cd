/*
 * Finds readers of the single device type that getSupportedDeviceType returns, and reports them
 * through a DeviceDiscoveryListener.
 */
package com.braberix.headstart.api;

import java.util.Vector;

public interface HeadstartDeviceDiscovery {

    String getSupportedDeviceType();

    /**
     * Reports each device to the listener, then the completion, and returns the devices found.
     */
    Vector<DeviceDescriptor> discoverDevices(DeviceDiscoveryListener listener, boolean active) throws HeadstartOperationException;

    void stop();
}

/*
 * A pair of callbacks for a discovery: one call per device found, then one call with the whole
 * list.
 */
package com.braberix.headstart.api;

import java.util.Vector;

public interface DeviceDiscoveryListener {

    void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device);

    void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector<DeviceDescriptor> devices);
}

/*
 * Contract for one device type. getSupportedDeviceType names the type, the discovery finds readers
 * of that type, and either connect form opens a raw link to one, by address or by descriptor.
 */
package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;

/**
 * Discovers and connects the readers of one device type.
 */
public interface DeviceManager {

    String getSupportedDeviceType();

    HeadstartDeviceDiscovery getDeviceDiscovery();

    SyncRawConnection connect(String address) throws HeadstartOperationException;

    SyncRawConnection connect(DeviceDescriptor device) throws HeadstartOperationException;
}

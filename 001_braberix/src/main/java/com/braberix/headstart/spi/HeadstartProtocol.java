/*
 * A protocol with a name that builds a device connection from a DeviceManager, the descriptor of
 * the chosen reader and the shared secret for that reader.
 */
package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;

public interface HeadstartProtocol {

    String getName();

    HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor, byte[] sharedSecret)
            throws HeadstartOperationException;
}

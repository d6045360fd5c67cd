/*
 * Top-level interface from which an application lists supported device types and protocols, gets a
 * discovery for one device type, and opens connections to readers.
 */
package com.braberix.headstart.api;

import java.util.Vector;

/**
 * Entry point of the SDK: discoveries per device type and connections per protocol.
 */
public interface Headstart {

    String getName();

    String getVersion();

    Vector<String> getSupportedDeviceTypes() throws HeadstartOperationException;

    Vector<String> getSupportedProtocols() throws HeadstartOperationException;

    HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException;

    /**
     * A reader can be named either by a descriptor from a discovery, or directly by its address
     * and protocol version in the next overload.
     */
    HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor device, String deviceType, byte[] sharedSecret) throws HeadstartOperationException;

    HeadstartDeviceConnection openDeviceConnection(String address, String protocolVersion, String deviceType, byte[] sharedSecret) throws HeadstartOperationException;
}

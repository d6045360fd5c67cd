package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;

import java.util.Vector;

public class MockHeadstart implements Headstart {

    public MockHeadstart(int delay, Mped400SimulatorProvider provider) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    public Vector<String> getSupportedDeviceTypes() throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public Vector<String> getSupportedProtocols() throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor device, String deviceType, byte[] sharedSecret) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public HeadstartDeviceConnection openDeviceConnection(String address, String protocolVersion, String deviceType, byte[] sharedSecret) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }
}

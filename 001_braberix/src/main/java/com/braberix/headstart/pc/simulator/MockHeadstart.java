/*
 * Implements the Headstart API on a simulator. One Mped400SimulatorProvider supplies the device
 * type and discovery, and is also the provider the Mped400 protocol object is built on. Opening a
 * connection by descriptor first hands the provider the delay and shared secret, then lets the
 * protocol open it. The address-based variant only checks the protocol name before refusing.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.android.protocol.Mped400;
import com.braberix.util.Assert;

import java.util.Vector;

/**
 * Headstart on the simulated reader: the provider discovers and connects it and plays the payment
 * host; connections speak the real protocol (Mped400).
 */
public class MockHeadstart implements Headstart {

    private static final String TAG = "MockHeadstart";
    private static final String VERSION = "2.1.1";

    private final int delay;
    private final Mped400SimulatorProvider provider;
    private final Mped400 protocol;

    /**
     * @param delay milliseconds the simulated reader waits before each message it starts
     */
    public MockHeadstart(int delay, Mped400SimulatorProvider provider) {
        this.delay = delay;
        this.provider = provider;
        this.protocol = new Mped400(provider);
    }

    public String getName() {
        return TAG;
    }

    public String getVersion() {
        return VERSION;
    }

    public Vector<String> getSupportedDeviceTypes() throws HeadstartOperationException {
        Vector<String> result = new Vector<String>();
        result.add(provider.getSupportedDeviceType());
        return result;
    }

    public Vector<String> getSupportedProtocols() throws HeadstartOperationException {
        Vector<String> result = new Vector<String>();
        result.add(protocol.getName());
        return result;
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        // Only the provider's single device type is accepted; any other string, null included,
        // throws.
        if (!provider.getSupportedDeviceType().equals(deviceType)) {
            throw new HeadstartOperationException("Unsupported device type " + deviceType);
        }
        return provider.getDeviceDiscovery();
    }

    public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor device, String deviceType, byte[] sharedSecret) throws HeadstartOperationException {
        // deviceType is compared with the protocol name, not with the provider's device type, so
        // callers must pass the value listed by getSupportedProtocols.
        Assert.areEqual(protocol.getName(), deviceType, "Unsupported protocol");
        // These settings must reach the provider before protocol.openDeviceConnection runs. Each
        // call overwrites them on the shared provider.
        provider.setDelay(delay);
        provider.setSharedSecret(sharedSecret);
        return protocol.openDeviceConnection(provider, device, sharedSecret);
    }

    public HeadstartDeviceConnection openDeviceConnection(String address, String protocolVersion, String deviceType, byte[] sharedSecret) throws HeadstartOperationException {
        Assert.areEqual(protocol.getName(), deviceType, "Unsupported protocol");
        throw new UnsupportedOperationException("Not implemented");
    }
}

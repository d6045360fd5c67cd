/*
 * Android implementation of the Headstart API. Device types and discovery go to a DeviceManagers
 * built from the context, and connections go through a single Mped400 protocol.
 * openDeviceConnection joins the two by giving the protocol the device manager that matches the
 * descriptor's type, so a descriptor returned by discovery can be passed straight in.
 */
package com.braberix.headstart.api.android;

import android.content.Context;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.android.protocol.Mped400;
import com.braberix.util.Assert;

import java.util.Vector;

public class AndroidHeadstart implements Headstart {

    public static final String PREFERENCE_CONNECTION_TYPE = "connection_type";
    private DeviceManagers deviceManagers;
    /**
     * The only protocol. Its name is the sole entry of getSupportedProtocols and is the value that
     * deviceType is checked against.
     */
    private HeadstartProtocol protocol;
    private static final String VERSION = "2.1.1";
    private static final String TAG = "AndroidHeadstart";

    public AndroidHeadstart(Context context) {
        deviceManagers = new DeviceManagers(context);
        protocol = new Mped400(context);
    }

    public String getName() {
        return TAG;
    }

    public String getVersion() {
        return VERSION;
    }

    public Vector<String> getSupportedDeviceTypes() throws HeadstartOperationException {
        return deviceManagers.getSupportedDeviceTypes();
    }

    public Vector<String> getSupportedProtocols() throws HeadstartOperationException {
        Vector<String>  result = new Vector<String>();
        result.add(protocol.getName());
        return result;
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        return deviceManagers.getDeviceDiscovery(deviceType);
    }

    public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor device, String deviceType, byte[] sharedSecret) throws HeadstartOperationException {
        // deviceType is compared with the protocol name, not with device.getType(). The manager
        // lookup below uses the descriptor's own type instead, for example "BT" for descriptors
        // built by BluetoothDeviceManager.
        Assert.areEqual(protocol.getName(), deviceType, "Unsupported protocol");
        try {
            return protocol.openDeviceConnection(
                deviceManagers.getDeviceManager(device.getType()),
                device,
                sharedSecret
            );
        } catch (Throwable e) {
            // Throwable is caught, so runtime exceptions and errors from the manager lookup or the
            // protocol all leave as HeadstartOperationException.
            throw HeadstartOperationException.headstartOperationException(e);
        }
    }

    public HeadstartDeviceConnection openDeviceConnection(String address, String protocolVersion, String deviceType, byte[] sharedSecret) throws HeadstartOperationException {
        Assert.areEqual(protocol.getName(), deviceType, "Unsupported protocol");
        throw new UnsupportedOperationException("Not implemented");
    }

}

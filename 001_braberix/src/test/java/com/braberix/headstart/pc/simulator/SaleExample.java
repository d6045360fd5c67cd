/*
 * Runs one sale end to end on the simulated reader through the Headstart interface and prints what
 * it sees: the discovered readers, the reader's status messages, and the sale's result or error.
 * Discovery returns the readers as a Vector, and the first one is opened with the shared secret
 * and connected. sale then reports through an anonymous DeviceStateListener before it returns,
 * after which the connection is closed. The method asserts nothing, so it passes whenever no
 * exception escapes.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.eft.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/**
 * The SDK's example, not a test (surefire skips it by default): through the Headstart API on the
 * simulated reader, discover, connect, run a sale and print its result. Run it from the root with
 * mvn -q test -pl 001_braberix -am -Dtest=SaleExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SaleExample {

    @Test
    public void sale() throws Exception {
        // After this line only Headstart interface calls are used; 200 is the delay handed to
        // MockHeadstart.
        Headstart headstart = new MockHeadstart(200, new Mped400SimulatorProvider());
        Vector<DeviceDescriptor> readers = headstart.getDeviceDiscovery("BT").discoverDevices(new DeviceDiscoveryListener() {
            public void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
                System.out.println("Found " + device.getName() + " " + device.getAttribute("Address"));
            }

            public void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector<DeviceDescriptor> devices) {
            }
        }, true);

        // Takes the first reader found, so get(0) throws when discovery finds none; the byte array
        // matches MockHeadstartTest.SECRET, the secret the simulator is connected with elsewhere.
        HeadstartDeviceConnection connection = headstart.openDeviceConnection(readers.get(0), "EFT", new byte[]{1, 2, 3, 4});
        connection.connect();
        System.out.println("Connected");
        // The callbacks print as they happen, and sale returns only after the result or error has
        // been printed, so disconnect comes after the finished transaction.
        connection.sale(1250, "0826", true, "order-42", null, new DeviceStateListener() {
            public void onDeviceState(HeadstartDeviceConnection connection, DeviceState state) {
                System.out.println("Reader: " + state.getStatusMessage());
            }

            public void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result) {
                // Prints the financial status, authorized amount, currency, authorisation code and
                // transaction id taken from the result.
                System.out.println("Sale " + result.financialStatus + ": " + result.authorizedAmount + " " + result.currency
                        + ", code " + result.authorisationCode + ", transaction " + result.transactionId);
            }

            public void onTransactionError(HeadstartDeviceConnection connection, Throwable error) {
                System.out.println("Sale failed: " + error);
            }
        }, SignatureVerifier.NULL_VERIFIER, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        connection.disconnect();
    }
}

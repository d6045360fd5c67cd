/*
 * Collects every listener callback a connection makes as a short text event in one ordered list,
 * and keeps the latest XML result, financial result and error for assertions. Each callback that
 * touches these fields is synchronized on the recorder, since a connection may call it from its
 * own threads while the test thread also uses the recorder. The accept flag decides whether
 * verifySignature passes or throws.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Records what a connection reports to its listeners; signs when accept is true.
 */
class Recorder implements DeviceDiscoveryListener, XMLCommandListener, DeviceStateListener, DeviceLogDownloadListener, SignatureVerifier {

    /**
     * Each event names the callback and its key value, such as "state 2", "xml 5", "log 0" or
     * "signature 30", so a test can compare the whole sequence in one assertion.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * The latest XML command result; each completion overwrites it.
     */
    XMLCommandResult xml;
    /**
     * The latest financial result; it stays null when a transaction ends only in an error.
     */
    FinancialTransactionResult result;
    /**
     * The latest error, from either an XML command or a transaction.
     */
    Throwable error;
    /**
     * Starts true, so signatures pass unless a test clears the flag.
     */
    boolean accept = true;

    public synchronized void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
        events.add("found " + device.getName());
    }

    public synchronized void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector<DeviceDescriptor> devices) {
        events.add("completed " + devices.size());
    }

    public synchronized void onXMLCommandCompleted(HeadstartDeviceConnection connection, XMLCommandResult result) {
        xml = result;
        events.add("xml " + result.type);
    }

    public synchronized void onXMLCommandError(HeadstartDeviceConnection connection, Throwable error) {
        this.error = error;
        events.add("xml error");
    }

    public synchronized void onDeviceState(HeadstartDeviceConnection connection, DeviceState state) {
        events.add("state " + state.getState());
    }

    public synchronized void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result) {
        this.result = result;
        events.add("result");
    }

    public synchronized void onTransactionError(HeadstartDeviceConnection connection, Throwable error) {
        this.error = error;
        events.add("error");
    }

    public synchronized void onDownloadProgress(int status) {
        events.add("log " + status);
    }

    /**
     * Records timeout 0 through the three-argument overload, so both forms produce the same kind
     * of event.
     */
    public void verifySignature(HeadstartDeviceConnection connection, String receipt) throws SignatureVerificationException {
        verifySignature(connection, receipt, 0);
    }

    public synchronized void verifySignature(HeadstartDeviceConnection connection, String receipt, int timeout) throws SignatureVerificationException {
        events.add("signature " + timeout);
        // The event is recorded before the refusal, so a declined signature still shows in events.
        if (!accept) {
            throw new SignatureVerificationException();
        }
    }
}

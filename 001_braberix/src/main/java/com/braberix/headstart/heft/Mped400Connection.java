package com.braberix.headstart.heft;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.util.io.DataCodec;

public class Mped400Connection implements HeadstartDeviceConnection {

    public Mped400Connection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor, BureauConnector bureauConnector,
                             SharedSecretProcessor sharedSecretProcessor, DataCodec messageCodec, DataCodec frameCodec,
                             int maxDataLength, int maxWriteAttempts, long ackTimeout, long commandTimeout,
                             long financialTimeout, long statePollingInterval) {
    }

    public void connect() throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    public int getState() {
        throw new UnsupportedOperationException();
    }

    public void cancelCurrentFinancialTransaction() throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void sale(int amount, String currencyCode, boolean cardHolderPresent, String customerReference, String divideByMonths,
                     DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void saleVoid(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent,
                         DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void refund(int amount, String currencyCode, boolean cardHolderPresent, String customerReference,
                       DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void refundVoid(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent,
                           DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void financialInitialization(DeviceStateListener stateListener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void startDay(DeviceStateListener stateListener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void endDay(DeviceStateListener stateListener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void getStatus(XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void setBluetoothName(String name, XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void getBluetoothName(XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void setOperatingMode(String mode, XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void setLanguage(String language, XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void setSystemTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void setSignatureTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void setScreenTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException {
        throw new UnsupportedOperationException();
    }

    public void downloadDeviceLog(DeviceLogDownloadListener listener) {
        throw new UnsupportedOperationException();
    }
}

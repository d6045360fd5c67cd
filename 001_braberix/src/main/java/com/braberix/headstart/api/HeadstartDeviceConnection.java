/*
 * Operations on one reader. They fall into financial operations that report to a
 * DeviceStateListener, reader commands that report to an XMLCommandListener, and the log download.
 * connect must succeed before the others: in Mped400Connection each of them throws
 * DeviceConnectionException while the state is not 3, and disconnect moves the state to 4 at once.
 */
package com.braberix.headstart.api;

/**
 * A link to one reader. States (getState): 1 new, 2 connecting, 3 connected, 4 disconnected.
 * Each operation blocks until it ends and reports to its listener.
 */
public interface HeadstartDeviceConnection {

    void connect() throws HeadstartOperationException;

    void disconnect();

    int getState();

    /**
     * Because operations block, a cancel is issued from another thread while a financial operation
     * runs. Mped400Connection ignores it when no operation is waiting on the reader, but still
     * throws when not connected.
     */
    void cancelCurrentFinancialTransaction() throws HeadstartOperationException;

    /**
     * signatureVerifier and timeoutHandler may be null in Mped400Connection. It then accepts every
     * signature and gives up at the first financial timeout.
     */
    void sale(int amount, String currencyCode, boolean cardHolderPresent, String customerReference, String divideByMonths,
              DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException;

    /**
     * The void variants name the transaction to reverse by originTransactionId, alongside the
     * amount and currency.
     */
    void saleVoid(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent,
                  DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException;

    void refund(int amount, String currencyCode, boolean cardHolderPresent, String customerReference,
                DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException;

    void refundVoid(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent,
                    DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException;

    /**
     * Initialization and the start and end of day take no amount, verifier or timeout handler.
     */
    void financialInitialization(DeviceStateListener stateListener) throws HeadstartOperationException;

    void startDay(DeviceStateListener stateListener) throws HeadstartOperationException;

    void endDay(DeviceStateListener stateListener) throws HeadstartOperationException;

    void getStatus(XMLCommandListener listener) throws HeadstartOperationException;

    void setBluetoothName(String name, XMLCommandListener listener) throws HeadstartOperationException;

    void getBluetoothName(XMLCommandListener listener) throws HeadstartOperationException;

    void setOperatingMode(String mode, XMLCommandListener listener) throws HeadstartOperationException;

    void setLanguage(String language, XMLCommandListener listener) throws HeadstartOperationException;

    /**
     * Timeout values are strings and are passed on unparsed as the command parameter.
     */
    void setSystemTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException;

    void setSignatureTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException;

    void setScreenTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException;

    /**
     * Copies the reader's log into the application log; progress goes to the listener.
     */
    void downloadDeviceLog(DeviceLogDownloadListener listener);
}

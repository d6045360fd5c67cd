/*
 * Drives one card reader through a MessageLink built on the raw connection that the DeviceManager
 * opens. connect must run first. It moves state from 1 to 2, performs a CONNECT/CHALLENGE then
 * AUTH/READY handshake using the salt and MAC from the SharedSecretProcessor, and only then sets
 * state 3. Reader commands and the log download use exchange, which waits for one named reply.
 * Financial operations instead loop, answering STATE, HOST and SIGNATURE messages until the reader
 * ends the operation. Every operation reads the link's single message queue, so only one should
 * run at a time.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to an MPED400 reader over a MessageLink: the shared-secret handshake, reader (XML)
 * commands, the log download and financial operations. It never locks, waits or notifies on
 * itself, since callers wait and notify on this object.
 */
public class Mped400Connection implements HeadstartDeviceConnection {

    private static final String TAG = Mped400Connection.class.getSimpleName();
    private static Logger logger = ApplicationLogger.getLogger(TAG);

    /**
     * The values returned by getState; they match the numbers documented in
     * HeadstartDeviceConnection.
     */
    private static final int STATE_NEW = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3, STATE_DISCONNECTED = 4;

    /**
     * Sent as the type field of an FT request.
     */
    private static final int FT_INITIALIZATION = 0, FT_SALE = 1, FT_SALE_VOID = 2, FT_REFUND = 3, FT_REFUND_VOID = 4,
            FT_START_DAY = 5, FT_END_DAY = 6;

    /**
     * Sent as the command field of an XML request.
     */
    private static final int XML_STATUS = 0, XML_SET_BT_NAME = 1, XML_GET_BT_NAME = 2, XML_OPERATING_MODE = 3,
            XML_LANGUAGE = 4, XML_SYSTEM_TIMEOUT = 5, XML_SIGNATURE_TIMEOUT = 6, XML_SCREEN_TIMEOUT = 7;

    /**
     * Most bytes taken from the bureau in its one read.
     */
    private static final int HOST_BUFFER_SIZE = 4096;

    private final DeviceManager deviceManager;
    private final DeviceDescriptor deviceDescriptor;
    private final BureauConnector bureauConnector;
    private final SharedSecretProcessor sharedSecretProcessor;
    private final DataCodec messageCodec, frameCodec;
    private final int maxDataLength, maxWriteAttempts;
    /**
     * Compared in milliseconds with now(). commandTimeout bounds a command reply and is also
     * handed to the bureau connector. financialTimeout bounds reader silence in a financial
     * operation. statePollingInterval bounds one wait on the message queue.
     */
    private final long ackTimeout, commandTimeout, financialTimeout, statePollingInterval;

    /**
     * Atomic so that connect's compare-and-set steps notice a disconnect made by another thread in
     * the meantime.
     */
    private final AtomicInteger state = new AtomicInteger(STATE_NEW);
    /**
     * Kept after disconnect and replaced by the next connect. Holding a link does not mean
     * connected, which is why connectedLink also checks state.
     */
    private volatile MessageLink link;
    /**
     * True while a financial operation waits for the reader, so that a cancel is sent.
     */
    private volatile boolean inFinancialTransaction;

    public Mped400Connection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor, BureauConnector bureauConnector,
                             SharedSecretProcessor sharedSecretProcessor, DataCodec messageCodec, DataCodec frameCodec,
                             int maxDataLength, int maxWriteAttempts, long ackTimeout, long commandTimeout,
                             long financialTimeout, long statePollingInterval) {
        this.deviceManager = deviceManager;
        this.deviceDescriptor = deviceDescriptor;
        this.bureauConnector = bureauConnector;
        this.sharedSecretProcessor = sharedSecretProcessor;
        this.messageCodec = messageCodec;
        this.frameCodec = frameCodec;
        this.maxDataLength = maxDataLength;
        this.maxWriteAttempts = maxWriteAttempts;
        this.ackTimeout = ackTimeout;
        this.commandTimeout = commandTimeout;
        this.financialTimeout = financialTimeout;
        this.statePollingInterval = statePollingInterval;
    }

    /**
     * Opens the link and answers the reader's challenge. On any failure the link is closed and the
     * state is 4; a refused MAC is the reader's DeviceException.
     */
    public void connect() throws HeadstartOperationException {
        int current = state.get();
        // Only states 1 and 4 may connect, so a disconnected connection can reconnect on a fresh
        // link. The compare-and-set makes one of two racing connect calls fail.
        if (current == STATE_CONNECTING || current == STATE_CONNECTED || !state.compareAndSet(current, STATE_CONNECTING)) {
            throw new DeviceConnectionException("Already connected or connecting");
        }
        try {
            SyncRawConnection raw = deviceManager.connect(deviceDescriptor);
            MessageLink newLink = new MessageLink(raw, messageCodec, frameCodec, maxDataLength, maxWriteAttempts, ackTimeout);
            // Stored before the handshake, so that disconnect from another thread can close a link
            // that is still connecting.
            link = newLink;
            // The reader thread must run before the first exchange, because only it fills the
            // message queue.
            newLink.start();
            Message challenge = exchangeOrThrow(newLink, new Message("CONNECT"), "CHALLENGE");
            SharedSecretProcessor.SecretHolder holder = sharedSecretProcessor.processSharedSecret(challenge.getBytes("challenge"));
            exchangeOrThrow(newLink, new Message("AUTH").setBytes("salt", holder.getSalt()).setBytes("mac", holder.getEncodedSecret()), "READY");
            // Fails when disconnect ran during the handshake and set state 4, so a connection
            // closed midway is never reported as connected.
            if (!state.compareAndSet(STATE_CONNECTING, STATE_CONNECTED)) {
                throw new DeviceConnectionException("Disconnected while connecting");
            }
            logger.log(Level.INFO, "Connected to " + deviceDescriptor);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Connection to " + deviceDescriptor + " failed", e);
            // Closes the link and leaves state 4, whatever the failure was.
            disconnect();
            // Link failures become DeviceConnectionException. DeviceException, TimeoutException
            // and other SDK exceptions pass through unchanged, and anything else is wrapped.
            throw e instanceof ConnectionException ? new DeviceConnectionException(e)
                    : HeadstartOperationException.headstartOperationException(e);
        }
    }

    /**
     * Closes the link (sending EOT); a wait in another thread then ends with a
     * DeviceConnectionException.
     */
    public void disconnect() {
        // State goes to 4 before the link closes, so connectedLink rejects new calls at once. It
        // may run more than once, for example from lost and then from a later disconnect call.
        state.set(STATE_DISCONNECTED);
        MessageLink current = link;
        if (current != null) {
            current.close();
        }
    }

    public int getState() {
        return state.get();
    }

    /**
     * Sends CANCEL while a financial operation runs; does nothing otherwise.
     */
    public void cancelCurrentFinancialTransaction() throws HeadstartOperationException {
        MessageLink current = connectedLink();
        // False before the request is sent and after the loop ends, so a cancel in those windows
        // sends nothing. MessageLink's sendLock keeps this CANCEL from mixing with frames the
        // operation itself sends.
        if (inFinancialTransaction) {
            try {
                current.send(new Message("CANCEL"));
            } catch (ConnectionException e) {
                throw lost(e);
            }
        }
    }

    public void sale(int amount, String currencyCode, boolean cardHolderPresent, String customerReference, String divideByMonths,
                     DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        // A sale adds the reference and months fields to the common type, amount, currency and
        // present fields.
        financialOperation(financialRequest(FT_SALE, amount, currencyCode, cardHolderPresent).set("reference", customerReference)
                .set("months", divideByMonths), stateListener, signatureVerifier, timeoutHandler);
    }

    public void saleVoid(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent,
                         DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        financialOperation(financialRequest(FT_SALE_VOID, amount, currencyCode, cardHolderPresent).set("origin", originTransactionId),
                stateListener, signatureVerifier, timeoutHandler);
    }

    public void refund(int amount, String currencyCode, boolean cardHolderPresent, String customerReference,
                       DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        financialOperation(financialRequest(FT_REFUND, amount, currencyCode, cardHolderPresent).set("reference", customerReference),
                stateListener, signatureVerifier, timeoutHandler);
    }

    public void refundVoid(String originTransactionId, int amount, String currencyCode, boolean cardHolderPresent,
                           DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        financialOperation(financialRequest(FT_REFUND_VOID, amount, currencyCode, cardHolderPresent).set("origin", originTransactionId),
                stateListener, signatureVerifier, timeoutHandler);
    }

    public void financialInitialization(DeviceStateListener stateListener) throws HeadstartOperationException {
        // Initialization and day operations send only their type. The null verifier and handler
        // select the defaults in financialOperation.
        financialOperation(new Message("FT").set("type", FT_INITIALIZATION), stateListener, null, null);
    }

    public void startDay(DeviceStateListener stateListener) throws HeadstartOperationException {
        financialOperation(new Message("FT").set("type", FT_START_DAY), stateListener, null, null);
    }

    public void endDay(DeviceStateListener stateListener) throws HeadstartOperationException {
        financialOperation(new Message("FT").set("type", FT_END_DAY), stateListener, null, null);
    }

    public void getStatus(XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_STATUS, null, listener);
    }

    public void setBluetoothName(String name, XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_SET_BT_NAME, name, listener);
    }

    public void getBluetoothName(XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_GET_BT_NAME, null, listener);
    }

    public void setOperatingMode(String mode, XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_OPERATING_MODE, mode, listener);
    }

    public void setLanguage(String language, XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_LANGUAGE, language, listener);
    }

    public void setSystemTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_SYSTEM_TIMEOUT, timeout, listener);
    }

    public void setSignatureTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_SIGNATURE_TIMEOUT, timeout, listener);
    }

    public void setScreenTimeout(String timeout, XMLCommandListener listener) throws HeadstartOperationException {
        xmlCommand(XML_SCREEN_TIMEOUT, timeout, listener);
    }

    /**
     * Writes the reader's log to the application log, one INFO record per line. Never throws: a
     * failure is logged and reported as progress 0 alone.
     */
    public void downloadDeviceLog(DeviceLogDownloadListener listener) {
        try {
            MessageLink current = connectedLink();
            listener.onDownloadProgress(1);
            String text = exchangeOrThrow(current, new Message("LOG"), "LOG").get("text");
            // A null or empty text writes nothing but still reports progress 2.
            if (text != null && !text.isEmpty()) {
                for (String line : text.split("\r?\n")) {
                    logger.log(Level.INFO, line);
                }
            }
            listener.onDownloadProgress(2);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Device log download failed", e);
            // Only a link failure ends the connection. A reader ERROR or a reply timeout leaves it
            // connected.
            if (e instanceof ConnectionException) {
                disconnect();
            }
        }
        // Reached after success and failure alike, so the listener always ends at 0.
        listener.onDownloadProgress(0);
    }

    private void xmlCommand(int command, String parameter, XMLCommandListener listener) throws HeadstartOperationException {
        MessageLink current = connectedLink();
        Message reply;
        try {
            // Uses exchange rather than exchangeOrThrow, so an ERROR reply reaches the listener. A
            // reply timeout is thrown to the caller instead and leaves the connection up.
            reply = exchange(current, new Message("XML").set("command", command).set("parameter", parameter), "XML");
        } catch (ConnectionException e) {
            throw lost(e);
        }
        if ("ERROR".equals(reply.getName())) {
            listener.onXMLCommandError(this, deviceException(reply));
            return;
        }
        // Its fields stay null when the reply lacks them.
        BluetoothInformation btInfo = new BluetoothInformation();
        btInfo.bluetoothName = reply.get("bluetoothName");
        btInfo.oldBluetoothName = reply.get("oldBluetoothName");
        String reconnect = reply.get("bTReconnectRequired");
        // Absent means unknown (null); any present value other than a case-insensitive "true"
        // becomes false.
        btInfo.bTReconnectRequired = reconnect == null ? null : Boolean.valueOf(reconnect);
        // Missing numbers become 0 and missing flags false. A non-numeric number throws
        // NumberFormatException out of this method before the listener is called.
        listener.onXMLCommandCompleted(this, new XMLCommandResult(toInt(reply.get("type")), btInfo, reply.get("statusMessage"),
                reply.get("serialNumber"), toInt(reply.get("batteryStatus")), toInt(reply.get("batteryMv")),
                Boolean.parseBoolean(reply.get("batteryCharging")), Boolean.parseBoolean(reply.get("externalPower"))));
    }

    /**
     * Sends the FT request, then serves the reader's messages until RESULT, ERROR or CANCELLED.
     */
    private void financialOperation(Message request, DeviceStateListener stateListener, SignatureVerifier signatureVerifier,
                                    TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        MessageLink current = connectedLink();
        // A null verifier accepts every signature, and a null handler gives up at the first
        // timeout.
        SignatureVerifier verifier = signatureVerifier == null ? SignatureVerifier.NULL_VERIFIER : signatureVerifier;
        TimeoutHandler handler = timeoutHandler == null ? TimeoutHandler.DEFAULT_TIMEOUT_HANDLER : timeoutHandler;
        try {
            // Otherwise a late reply to an earlier, timed-out request would be read as part of
            // this operation.
            discardStale(current);
            current.send(request);
            // Set only after the send, so a CANCEL can only follow the request it cancels.
            inFinancialTransaction = true;
            // last holds the time of the latest message, so the timeout counts reader silence, not
            // the length of the whole operation.
            long last = now();
            while (true) {
                Message message = current.receive(statePollingInterval);
                if (message == null) {
                    // Example: with financialTimeout 60000 and statePollingInterval 500, the
                    // handler is asked after about 120 empty waits. true starts another 60000 ms,
                    // false disconnects. The TimeoutException built here is only shown to the
                    // handler and never thrown.
                    if (now() - last >= financialTimeout) {
                        if (!handler.handleTimeout(new TimeoutException("No message from the reader for " + financialTimeout + " ms"))) {
                            disconnect();
                            throw new DeviceConnectionException("Financial operation given up after a timeout");
                        }
                        last = now();
                    }
                    continue;
                }
                switch (message.getName()) {
                    case "STATE":
                        // stateListener must not be null; it is called here and for every final
                        // reply without a check.
                        stateListener.onDeviceState(this, new DeviceState(toInt(message.get("state")), message.get("message"),
                                Boolean.parseBoolean(message.get("cancel"))));
                        break;
                    case "HOST":
                        // The bureau's answer, or its error, goes back to the reader; no other
                        // reader message is handled meanwhile.
                        current.send(relayToBureau(message));
                        break;
                    case "SIGNATURE":
                        // The verifier may block while the merchant checks the signature. Its
                        // verdict goes back as accepted true or false.
                        current.send(new Message("SIGNATURE").set("accepted", verify(verifier, message)));
                        break;
                    case "RESULT":
                        // Each of the three final replies is reported to the listener, and the
                        // method returns normally. A declined, failed or cancelled operation is
                        // therefore never thrown to the caller.
                        stateListener.onTransactionCompleted(this, financialResult(message));
                        return;
                    case "ERROR":
                        stateListener.onTransactionError(this, deviceException(message));
                        return;
                    case "CANCELLED":
                        stateListener.onTransactionError(this, new FinancialTransactionCancelledException());
                        return;
                    // Unknown messages are logged and still count as reader activity for the
                    // timeout.
                    default:
                        logger.log(Level.WARNING, "Unexpected message during a financial operation: " + message);
                }
                last = now();
            }
        } catch (ConnectionException e) {
            throw lost(e);
        } finally {
            // Cleared on every exit, including a thrown exception, so a later cancel sends
            // nothing.
            inFinancialTransaction = false;
        }
    }

    private static Message financialRequest(int type, int amount, String currencyCode, boolean cardHolderPresent) {
        return new Message("FT").set("type", type).set("amount", amount).set("currency", currencyCode).set("present", cardHolderPresent);
    }

    /**
     * Writes the reader's data to the bureau and reads its answer once; any failure becomes the
     * error field.
     */
    private Message relayToBureau(Message request) {
        Message answer = new Message("HOST");
        SyncRawConnection connection = null;
        try {
            // A new bureau connection is opened for each HOST message and closed in finally. A
            // missing or non-numeric port throws NumberFormatException, which also ends up in the
            // error field.
            connection = bureauConnector.openConnection(request.get("host"), Integer.parseInt(request.get("port")), commandTimeout);
            byte[] data = request.getBytes("data");
            connection.write(data, 0, data.length);
            connection.flush();
            byte[] buffer = new byte[HOST_BUFFER_SIZE];
            // A single read: the answer is whatever this one call returns. For example, 300 bytes
            // read give a data field of exactly 300 bytes via copyOf.
            int count = connection.read(buffer, 0, buffer.length);
            if (count < 0) {
                throw new ConnectionException("Bureau closed the connection");
            }
            return answer.setBytes("data", Arrays.copyOf(buffer, count));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Bureau exchange failed", e);
            return answer.set("error", e.toString());
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    private boolean verify(SignatureVerifier verifier, Message request) {
        String receipt = request.get("receipt");
        String timeout = request.get("timeout");
        // Only SignatureVerificationException counts as a decline. A non-numeric timeout, or any
        // other exception from the verifier, escapes and ends the financial operation without a
        // listener call.
        try {
            if (timeout == null) {
                verifier.verifySignature(this, receipt);
            } else {
                verifier.verifySignature(this, receipt, Integer.parseInt(timeout));
            }
            return true;
        } catch (SignatureVerificationException e) {
            return false;
        }
    }

    private static FinancialTransactionResult financialResult(Message m) {
        FinancialTransactionResult result = new FinancialTransactionResult(toInt(m.get("operationStatus")),
                toInt(m.get("transactionStatus")), toInt(m.get("authorizedAmount")), m.get("transactionId"),
                m.get("merchantReceipt"), m.get("customerReceipt"), m.get("statusMessage"), m.get("transactionType"),
                m.get("financialStatus"), toInteger(m.get("requestAmount")), toInteger(m.get("gratuityAmount")),
                toInteger(m.get("gratuityPercentage")), toInteger(m.get("totalAmount")), m.get("currency"),
                m.get("eftTransactionId"), m.get("eftTimestamp"), m.get("authorisationCode"), m.get("cvm"),
                m.get("cardEntryType"), m.get("cardSchemeName"), m.get("errorMessage"), m.get("customerReference"),
                m.get("budgetNumber"));
        // type is not a constructor argument, so it is set here. Missing int fields become 0 and
        // missing Integer fields null.
        result.type = toInt(m.get("type"));
        return result;
    }

    /**
     * Sends the request and waits commandTimeout for the named reply or ERROR; other messages are
     * logged and skipped.
     */
    private Message exchange(MessageLink current, Message request, String replyName) throws ConnectionException, TimeoutException {
        // Clears earlier late replies so that the first matching reply belongs to this request.
        discardStale(current);
        current.send(request);
        long deadline = now() + commandTimeout;
        // Each wait lasts at most statePollingInterval and never runs past the deadline. Example:
        // commandTimeout 5000 with interval 500 gives about ten waits of 500 ms, and unexpected
        // messages do not move the deadline. With commandTimeout 0 or less, the request is sent
        // but no reply is awaited.
        for (long left = commandTimeout; left > 0; left = deadline - now()) {
            Message reply = current.receive(Math.min(left, statePollingInterval));
            if (reply != null && (replyName.equals(reply.getName()) || "ERROR".equals(reply.getName()))) {
                return reply;
            }
            if (reply != null) {
                logger.log(Level.WARNING, "Unexpected message while waiting for " + replyName + ": " + reply);
            }
        }
        throw new TimeoutException("No " + replyName + " from the reader within " + commandTimeout + " ms");
    }

    /**
     * Like exchange, but an ERROR reply is thrown as the reader's DeviceException.
     */
    private Message exchangeOrThrow(MessageLink current, Message request, String replyName) throws HeadstartOperationException, ConnectionException {
        Message reply = exchange(current, request, replyName);
        if ("ERROR".equals(reply.getName())) {
            throw deviceException(reply);
        }
        return reply;
    }

    /**
     * Drops replies that came after their request had timed out.
     */
    private static void discardStale(MessageLink current) throws ConnectionException {
        // receive(0) returns at once, so this only empties what is already queued. On a closed
        // link it throws before anything is sent.
        for (Message stale = current.receive(0); stale != null; stale = current.receive(0)) {
            logger.log(Level.WARNING, "Discarding a late message: " + stale);
        }
    }

    private MessageLink connectedLink() throws DeviceConnectionException {
        MessageLink current = link;
        // State 3 is required, not just a link: during the handshake the link already exists but
        // the state is still 2.
        if (state.get() != STATE_CONNECTED || current == null) {
            throw new DeviceConnectionException("Not connected");
        }
        return current;
    }

    /**
     * The link closed or failed: the connection is over.
     */
    private DeviceConnectionException lost(ConnectionException e) {
        logger.log(Level.WARNING, "Reader link lost", e);
        // After this, connectedLink fails fast for every later call.
        disconnect();
        return new DeviceConnectionException(e);
    }

    private static DeviceException deviceException(Message error) {
        // A missing code becomes 0.
        return new DeviceException(toInt(error.get("code")), error.get("message"));
    }

    private static int toInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    private static long now() {
        // nanoTime is monotonic, so deadlines ignore wall-clock changes; dividing by 1000000 gives
        // milliseconds to match the timeouts.
        return System.nanoTime() / 1000000;
    }
}

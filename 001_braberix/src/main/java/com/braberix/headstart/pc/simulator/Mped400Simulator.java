/*
 * Runs a request loop on a daemon thread over a MessageLink built from the raw connection and the
 * frame and message codecs. Each request is dispatched by name. CONNECT stores a challenge that
 * AUTH later checks, and XML commands change the reader settings kept in fields. A financial
 * operation walks through reader-started messages and the application's answers, and a CANCEL can
 * cut it short at any wait. Requests other than LOG are logged until the next LOG request.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.heft.MessageLink;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.SyncRawConnection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simulated card reader on the reader's end of a link. It answers the connect handshake, the
 * reader commands, the log request and the financial operations, asking the payment host at
 * system properties bureau.host (default localhost) and bureau.port (default 7443).
 */
public class Mped400Simulator implements Runnable {

    private static final int MAX_DATA_LENGTH = 1024;
    private static final int MAX_WRITE_ATTEMPTS = 3;
    private static final long ACK_TIMEOUT = 20 * 1000l;

    private final MessageLink link;
    private final int delay;
    private final byte[] sharedSecret;
    /**
     * Holds the name and fields of every request except LOG since the last LOG request; it is sent
     * as one newline-joined text and then cleared.
     */
    private final List<String> log = new ArrayList<String>();
    /**
     * Set by CONNECT and read by AUTH, so AUTH is checked against the latest challenge; a new
     * CONNECT replaces it.
     */
    private byte[] challenge;
    /**
     * Counts the RESULT messages built and numbers the transaction IDs; the third result gets SIM3
     * and EFT3.
     */
    private int transactions;

    private String bluetoothName = Mped400SimulatorProvider.DEVICE_NAME;
    private String operatingMode = "0";
    private String language = "en";
    private String systemTimeout, signatureTimeout, screenTimeout;

    /**
     * @param delay milliseconds to wait before each message the reader starts
     */
    public Mped400Simulator(SyncRawConnection raw, int delay, byte[] sharedSecret) {
        this.link = new MessageLink(raw, new MessageCodec(), new FrameCodec(), MAX_DATA_LENGTH, MAX_WRITE_ATTEMPTS, ACK_TIMEOUT);
        this.delay = delay;
        this.sharedSecret = sharedSecret;
    }

    public void start() {
        link.start();
        Thread thread = new Thread(this, "Mped400Simulator");
        // As a daemon, the thread does not keep the JVM alive once it is the only thread left.
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        try {
            while (true) {
                // Waits with no practical time limit; a null means no message, and the loop waits
                // again.
                Message request = link.receive(Long.MAX_VALUE);
                if (request == null) {
                    continue;
                }
                // LOG requests are kept out of the log, so reading the log does not add to it.
                if (!"LOG".equals(request.getName())) {
                    log.add(request.getName() + " " + request.getFields());
                }
                if ("CONNECT".equals(request.getName())) {
                    challenge = new byte[32];
                    new SecureRandom().nextBytes(challenge);
                    link.send(new Message("CHALLENGE").setBytes("challenge", challenge));
                } else if ("AUTH".equals(request.getName())) {
                    authenticate(request);
                } else if ("XML".equals(request.getName())) {
                    command(request.get("command"), request.get("parameter"));
                } else if ("LOG".equals(request.getName())) {
                    link.send(new Message("LOG").set("text", String.join("\n", log)));
                    log.clear();
                } else if ("FT".equals(request.getName())) {
                    transaction(request);
                }
            }
        } catch (ConnectionException e) {
            // the application closed the link
        } finally {
            // Any exit, including an unchecked exception from a handler, closes the link.
            link.close();
        }
    }

    private void authenticate(Message auth) throws ConnectionException {
        boolean valid = false;
        try {
            // The expected MAC is HMAC-SHA256, keyed with the shared secret, over the challenge
            // followed by the salt.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
            mac.update(challenge);
            mac.update(auth.getBytes("salt"));
            valid = MessageDigest.isEqual(mac.doFinal(), auth.getBytes("mac"));
        } catch (Exception ignore) {
        }
        // Any exception while computing leaves valid false and is answered like a mismatch, with
        // ERROR 1.
        link.send(valid ? new Message("READY") : error(1, "Authentication failed"));
    }

    private void command(String command, String parameter) throws ConnectionException {
        Message result = new Message("XML").set("type", command);
        // A missing or non-numeric command throws NumberFormatException. It is not caught here, so
        // it ends the run loop.
        switch (Integer.parseInt(command)) {
            case 0:
                result.set("serialNumber", "SIM-0001").set("batteryStatus", 1).set("batteryMv", 4100)
                        .set("batteryCharging", false).set("externalPower", true);
                break;
            case 1:
                // Renaming reports the old name, the new name and that a Bluetooth reconnect is
                // needed.
                result.set("oldBluetoothName", bluetoothName).set("bluetoothName", parameter).set("bTReconnectRequired", true);
                bluetoothName = parameter;
                break;
            case 2:
                result.set("bluetoothName", bluetoothName);
                break;
            case 3:
                // Commands 3 and 4 store the parameter and reply with only the type and the status
                // message.
                operatingMode = parameter;
                break;
            case 4:
                language = parameter;
                break;
            default:
                // Every other command number is treated as a timeout, and the parameter must parse
                // as an integer. Then 5 sets the system timeout, 6 the signature timeout and any
                // other number, such as 9, the screen timeout, kept as the original text.
                try {
                    Integer.parseInt(parameter);
                } catch (NumberFormatException e) {
                    link.send(error(3, "Timeout is not a number: " + parameter));
                    return;
                }
                if ("5".equals(command)) {
                    systemTimeout = parameter;
                } else if ("6".equals(command)) {
                    signatureTimeout = parameter;
                } else {
                    screenTimeout = parameter;
                }
        }
        // Every successful command ends with a status summary; unset timeouts print as null, e.g.
        // timeouts=30,null,null.
        link.send(result.set("statusMessage", "mode=" + operatingMode + " language=" + language
                + " timeouts=" + systemTimeout + "," + signatureTimeout + "," + screenTimeout));
    }

    private void transaction(Message request) throws ConnectionException {
        // type is required; a missing amount counts as 0.
        int type = Integer.parseInt(request.get("type"));
        int amount = request.get("amount") == null ? 0 : Integer.parseInt(request.get("amount"));
        String currency = request.get("currency");
        try {
            String code = null;
            String declined = null;
            // Types 1 and 3 take the card path: amount check, two prompts, host authorisation,
            // then a signature round trip. Types 2 and 4 go to the host with the request's origin.
            // Any other type only shows Processing and ends approved with no authorisation code.
            if (type == 1 || type == 3) {
                // A zero or negative amount is answered with ERROR 4 and ends the operation
                // without a RESULT.
                if (amount <= 0) {
                    start(error(4, "Invalid amount " + amount));
                    return;
                }
                start(new Message("STATE").set("state", 1).set("message", "Insert card").set("cancel", true));
                start(new Message("STATE").set("state", 2).set("message", "Enter PIN").set("cancel", true));
                String host = askHost("AUTH " + type + " " + amount + " " + currency);
                if (host.startsWith("APPROVED ")) {
                    // substring(9) drops the "APPROVED " prefix, so "APPROVED 12345" gives code
                    // 12345; any other host reply becomes the decline text.
                    code = host.substring(9).trim();
                } else {
                    declined = host;
                }
                // The signature is requested even after a host decline; its answer only matters
                // when the host approved.
                start(new Message("SIGNATURE").set("receipt", receipt(type, amount, currency, code)).set("timeout", signatureTimeout));
                Message signature = await("SIGNATURE");
                if (declined == null && !"true".equals(signature.get("accepted"))) {
                    declined = "Signature declined";
                }
            } else if (type == 2 || type == 4) {
                start(new Message("STATE").set("state", 3).set("message", "Processing").set("cancel", true));
                String host = askHost("AUTH " + type + " " + amount + " " + currency + " " + request.get("origin"));
                if (host.startsWith("APPROVED ")) {
                    code = host.substring(9).trim();
                } else {
                    declined = host;
                }
            } else {
                start(new Message("STATE").set("state", 3).set("message", "Processing").set("cancel", false));
            }
            start(result(request, type, amount, currency, code, declined));
        } catch (CancelledException e) {
            // A CANCEL during any start or await aborts the operation and is answered with
            // CANCELLED instead of a RESULT.
            link.send(new Message("CANCELLED"));
        }
    }

    private String askHost(String line) throws ConnectionException, CancelledException {
        // The newline-terminated request line is sent to the application in Base64, together with
        // the host address to use; await then requires a HOST message back.
        start(new Message("HOST").set("host", System.getProperty("bureau.host", "localhost"))
                .set("port", Integer.getInteger("bureau.port", 7443))
                .setBytes("data", (line + "\n").getBytes(StandardCharsets.US_ASCII)));
        Message answer = await("HOST");
        byte[] data = answer.getBytes("data");
        // A HOST answer without data counts as a decline carrying the error field, e.g. "DECLINED
        // timeout"; otherwise the trimmed reply text is returned.
        return data == null ? "DECLINED " + answer.get("error") : new String(data, StandardCharsets.US_ASCII).trim();
    }

    private Message result(Message request, int type, int amount, String currency, String code, String declined) {
        boolean approved = declined == null;
        String status = approved ? "APPROVED" : "DECLINED";
        // The counter is bumped before use, so IDs start at SIM1 and EFT1.
        transactions++;
        // Null values, such as the code on a decline or declined on an approval, are left out of
        // the message by Message.set.
        return new Message("RESULT").set("type", type).set("operationStatus", 0).set("transactionStatus", approved ? 0 : 1)
                .set("authorizedAmount", approved ? amount : 0).set("transactionId", "SIM" + transactions)
                .set("merchantReceipt", receipt(type, amount, currency, code)).set("customerReceipt", receipt(type, amount, currency, code))
                .set("statusMessage", status).set("transactionType", Integer.toString(type)).set("financialStatus", status)
                .set("requestAmount", amount).set("totalAmount", approved ? amount : 0).set("currency", currency)
                .set("eftTransactionId", "EFT" + transactions).set("eftTimestamp", Long.toString(System.currentTimeMillis()))
                .set("authorisationCode", code).set("cvm", "SIGNATURE").set("cardEntryType", "ICC").set("cardSchemeName", "VISA")
                .set("errorMessage", declined).set("customerReference", request.get("reference")).set("budgetNumber", request.get("months"));
    }

    private static String receipt(int type, int amount, String currency, String code) {
        // The same text serves for the signature prompt and both receipt fields.
        return "Merchant copy<br>Operation " + type + "<br>Amount " + amount + " " + currency + "<br>Code " + code;
    }

    private static Message error(int code, String message) {
        return new Message("ERROR").set("code", code).set("message", message);
    }

    /**
     * Waits the delay, then sends a message that the reader starts; a CANCEL that comes meanwhile
     * ends the operation.
     */
    private void start(Message message) throws ConnectionException, CancelledException {
        // The deadline is fixed up front, so messages arriving during the wait do not extend it;
        // each receive waits only for the time left.
        long end = System.currentTimeMillis() + delay;
        for (long left = delay; ; left = end - System.currentTimeMillis()) {
            // Messages other than CANCEL that arrive during the wait are dropped.
            Message early = link.receive(Math.max(left, 0));
            if (early != null && "CANCEL".equals(early.getName())) {
                throw new CancelledException();
            }
            // The loop ends only when a receive returns nothing and the deadline has passed; a
            // message arriving after the deadline causes one more receive.
            if (early == null && left <= 0) {
                break;
            }
        }
        link.send(message);
    }

    /**
     * The application's answer; a CANCEL instead ends the operation.
     */
    private Message await(String name) throws ConnectionException, CancelledException {
        while (true) {
            // Messages with other names are dropped while waiting, so, for example, an XML request
            // arriving during a payment gets no answer.
            Message answer = link.receive(Long.MAX_VALUE);
            if (answer != null && "CANCEL".equals(answer.getName())) {
                throw new CancelledException();
            }
            if (answer != null && name.equals(answer.getName())) {
                return answer;
            }
        }
    }

    /**
     * Checked exception used only to unwind from start or await back to transaction.
     */
    private static class CancelledException extends Exception {
    }
}

/*
 * Mped400 is a HeadstartProtocol that stores a bureau connector, a message codec, a frame codec
 * and a set of limits and timeouts, then passes all of them to a new Mped400Connection each time a
 * device connection is opened. The constructors chain from the simplest to the fullest: an Android
 * Context becomes an AndroidBureauConnector, the default codecs are added next, and then the
 * default limits. The full constructor is the only place where the values are checked.
 * openDeviceConnection wraps the caller's shared secret in a ByteSharedSecretProcessor before
 * building the connection.
 */
package com.braberix.headstart.spi.android.protocol;

import android.content.Context;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.heft.Mped400Connection;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.crypto.ByteSharedSecretProcessor;
import com.braberix.headstart.spi.android.AndroidBureauConnector;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;

public class Mped400 implements HeadstartProtocol {

    /**
     * getName returns this identifier, which names this protocol to callers.
     */
    public static final String NAME = "EFT";

    private static final int DEFAULT_MAX_DATA_LENGTH = 1024;

    private static final int DEFAULT_MAX_WRITE_ATTEMPTS = 3;

    private static final long DEFAULT_ACK_TIMEOUT = 20 * 1000l; // 20 sec.

    /**
     * The timeouts and the polling interval are in milliseconds, so this is 15 * 1000 = 15000 ms.
     */
    private static final long DEFAULT_COMMAND_TIMEOUT = 15 * 1000l;

    private static final long DEFAULT_STATE_POLLING_INTERVAL = 1 * 1000l;

    private static final long DEFAULT_FINANCIAL_TIMEOUT = 45 * 1000l; // 45 sec.

    private final BureauConnector bureauConnector;

    /**
     * This field is not final. Each openDeviceConnection call replaces it, so it holds only the
     * processor of the most recent connection, while every connection keeps its own reference.
     */
    private SharedSecretProcessor sharedSecretProcessor;

    private final DataCodec messageCodec/*消息编码*/, frameCodec/*帧编码*/;

    private final int maxDataLength;

    private final int maxWriteAttempts;

    private final long ackTimeout, commandTimeout, financialTimeout, statePollingInterval;

    /**
     * Rejects null collaborators and requires every count, timeout and interval to be strictly
     * positive. The int arguments are widened to long to compare against 0l, so a maxDataLength of
     * 0 fails while 1 passes.
     */
    public Mped400(BureauConnector bureauConnector, DataCodec messageCodec, DataCodec frameCodec,
                   int maxDataLength, int maxWriteAttempts, long ackTimeout, long commandTimeout,
                   long financialTimeout, long statePollingInterval) {
        super();
        Assert.notNull(bureauConnector);
        this.bureauConnector = bureauConnector;

        Assert.notNull(messageCodec);
        this.messageCodec = messageCodec;

        Assert.notNull(frameCodec);
        this.frameCodec = frameCodec;

        Assert.greater(maxWriteAttempts, 0l, "Illegal max write attempts value.");
        this.maxWriteAttempts = maxWriteAttempts;

        Assert.greater(ackTimeout, 0l, "Illegal ACK timeout value.");
        this.ackTimeout = ackTimeout;

        Assert.greater(commandTimeout, 0l, "Illegal command timeout value.");
        this.commandTimeout = commandTimeout;

        Assert.greater(financialTimeout, 0l, "Illegal financial timeout value.");
        this.financialTimeout = financialTimeout;

        Assert.greater(statePollingInterval, 0l, "Illegal state polling interval value.");
        this.statePollingInterval = statePollingInterval;

        Assert.greater(maxDataLength, 0l, "Illegal max data length value.");
        this.maxDataLength = maxDataLength;
    }

    public Mped400(BureauConnector bureauConnector, DataCodec messageCodec/*消息编解码*/,
                   DataCodec frameCodec//帧编解码
    ) {
        // Fills in the class defaults: 1024 bytes, 3 write attempts, 20000 ms ACK, 15000 ms
        // command, 45000 ms financial and 1000 ms polling.
        this(bureauConnector, messageCodec, frameCodec, DEFAULT_MAX_DATA_LENGTH, DEFAULT_MAX_WRITE_ATTEMPTS,
                DEFAULT_ACK_TIMEOUT, DEFAULT_COMMAND_TIMEOUT, DEFAULT_FINANCIAL_TIMEOUT, DEFAULT_STATE_POLLING_INTERVAL);
    }

    public Mped400(BureauConnector bureauConnector) {
        // Uses a fresh MessageCodec and a fresh FrameCodec, each of which is shared by every
        // connection that this instance opens.
        this(bureauConnector, new MessageCodec(), new FrameCodec());
    }

    public Mped400(Context applicationContext) {
        this(new AndroidBureauConnector(applicationContext));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor, byte[] sharedSecret)
            throws HeadstartOperationException {
//传递给设备创建会话
        sharedSecretProcessor = new ByteSharedSecretProcessor(sharedSecret);
        Assert.notNull(sharedSecretProcessor);

        // The connection receives every setting directly, and this protocol object keeps no
        // reference to the connections it creates.
        return new Mped400Connection(deviceManager, deviceDescriptor, bureauConnector,
                sharedSecretProcessor, messageCodec, frameCodec, maxDataLength, maxWriteAttempts,
                ackTimeout, commandTimeout, financialTimeout, statePollingInterval);
    }



}

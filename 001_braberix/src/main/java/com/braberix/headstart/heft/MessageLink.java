/*
 * Carries whole messages over a byte link as acknowledged frames. A caller's message is encoded
 * and sent frame by frame under sendLock, and each frame waits on the answers queue, which the
 * reader thread fills with the peer's control frames. The reader thread also writes ACK and NAK
 * itself, so every raw write goes through writeLock. start must be called before send or receive
 * can succeed. The closed flag and the CLOSED marker are the shared end state: once fail sets
 * them, every wait ends in ConnectionException.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.heft.frames.Frame;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Messages over frames on a raw link, used by both ends of the reader protocol. One reader thread
 * decodes frames, answers each data frame with ACK (NAK on a bad CRC) and queues whole messages.
 * A message is sent in data frames of at most maxDataLength bytes, each sent again after NAK or
 * ackTimeout, at most maxWriteAttempts times; then the link has failed.
 */
public class MessageLink implements Runnable {

    private static final String TAG = MessageLink.class.getSimpleName();
    private static Logger logger = ApplicationLogger.getLogger(TAG);

    /**
     * Queued when the link is closed, so that waiters see it at once.
     */
    private static final Object CLOSED = new Object();

    private final SyncRawConnection raw;
    private final DataCodec messageCodec, frameCodec;
    private final int maxDataLength, maxWriteAttempts;
    private final long ackTimeout;

    /**
     * Decoded messages for receive. Control frames go to answers instead, so waiting for an ACK
     * never swallows a message.
     */
    private final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
    /**
     * sendLock keeps the frames of two messages from interleaving. writeLock keeps the reader
     * thread's ACK or NAK bytes from landing inside a frame being written.
     */
    private final Object sendLock = new Object(), writeLock = new Object();
    /**
     * Volatile because both the reader thread and callers read it; only fail sets it.
     */
    private volatile boolean closed;

    public MessageLink(SyncRawConnection raw, DataCodec messageCodec, DataCodec frameCodec, int maxDataLength,
                       int maxWriteAttempts, long ackTimeout) {
        this.raw = raw;
        this.messageCodec = messageCodec;
        this.frameCodec = frameCodec;
        this.maxDataLength = maxDataLength;
        this.maxWriteAttempts = maxWriteAttempts;
        this.ackTimeout = ackTimeout;
    }

    public void start() {
        Thread reader = new Thread(this, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends the message and waits for each of its frames to be acknowledged.
     */
    public void send(Message message) throws ConnectionException {
        byte[] data = messageCodec.encode(message);
        synchronized (sendLock) {
            int offset = 0;
            // A do-while, so an empty message still goes out as one empty frame marked last.
            // Example: 600 bytes with maxDataLength 256 give frames 0-256, 256-512 and 512-600,
            // and only the third is marked last.
            do {
                int end = Math.min(offset + maxDataLength, data.length);
                sendFrame(new Frame(Arrays.copyOfRange(data, offset, end), end == data.length));
                offset = end;
            } while (offset < data.length);
        }
    }

    private void sendFrame(Frame frame) throws ConnectionException {
        for (int attempt = 0; attempt < maxWriteAttempts; attempt++) {
            write(frame);
            // A null answer means ackTimeout passed. Each attempt waits afresh, so one frame can
            // take up to maxWriteAttempts times ackTimeout (3 × 1000 ms = 3 s) before the link
            // fails.
            Object answer = take(answers, ackTimeout);
            if (answer != null && ((Frame) answer).getControl() == Frame.ACK) {
                return;
            }
            logger.log(Level.FINE, answer == null ? "No ACK, sending again" : "NAK, sending again");
        }
        // The whole link is closed, which wakes every other waiter with ConnectionException.
        fail();
        throw new ConnectionException("Frame not acknowledged after " + maxWriteAttempts + " attempts");
    }

    private void write(Frame frame) throws ConnectionException {
        byte[] bytes = frameCodec.encode(frame);
        synchronized (writeLock) {
            raw.write(bytes, 0, bytes.length);
            raw.flush();
        }
    }

    /**
     * @return the next message, or null when none came within the timeout
     * @throws ConnectionException when the link is closed or failed
     */
    public Message receive(long timeoutMillis) throws ConnectionException {
        return (Message) take(messages, timeoutMillis);
    }

    private static Object take(BlockingQueue<Object> queue, long timeoutMillis) throws ConnectionException {
        Object item;
        try {
            // A zero timeout returns at once, which discardStale in Mped400Connection relies on.
            item = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new ConnectionException(e);
        }
        // The marker is put back so that the next waiter on the same queue also sees it; it is
        // never consumed for good.
        if (item == CLOSED) {
            queue.add(CLOSED);
            throw new ConnectionException("Link closed");
        }
        return item;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Sends EOT, then closes the raw link.
     */
    public void close() {
        // EOT is sent only on a link still open. A failed write is ignored because the link is
        // being closed anyway.
        if (!closed) {
            try {
                write(new Frame(Frame.EOT));
            } catch (Exception ignore) {
            }
        }
        fail();
    }

    /**
     * May run more than once: from close, from a failed send, and when the reader thread exits.
     * Extra CLOSED markers do no harm, because take puts the marker back anyway.
     */
    private void fail() {
        closed = true;
        raw.close();
        messages.add(CLOSED);
        answers.add(CLOSED);
    }

    /**
     * The reader thread.
     */
    public void run() {
        ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
        try {
            while (!closed) {
                int b;
                try {
                    b = raw.read();
                } catch (ConnectionTimeoutException e) {
                    continue;
                }
                // A negative value means the raw stream ended.
                if (b < 0) {
                    break;
                }
                frameBytes.write(b);
                Frame frame;
                try {
                    // The whole buffer is decoded after each byte. A null result means the frame
                    // is still incomplete, so its bytes are kept.
                    frame = (Frame) frameCodec.decode(frameBytes.toByteArray());
                } catch (IllegalArgumentException e) {
                    logger.log(Level.WARNING, "Dropping bytes that are not a frame");
                    frameBytes.reset();
                    continue;
                }
                if (frame == null) {
                    continue;
                }
                frameBytes.reset();
                if (!frame.isData()) {
                    // EOT from the peer ends the link the same way a local close does.
                    if (frame.getControl() == Frame.EOT) {
                        break;
                    }
                    answers.add(frame);
                } else if (!frame.isValid()) {
                    // The bad frame's payload is dropped; the peer is expected to send it again
                    // after the NAK.
                    write(new Frame(Frame.NAK));
                } else {
                    // The ACK goes out before the payload is kept. Payloads are joined in arrival
                    // order until a frame marked last completes the message.
                    write(new Frame(Frame.ACK));
                    messageBytes.write(frame.getPayload());
                    if (frame.isLast()) {
                        messages.add(messageCodec.decode(messageBytes.toByteArray()));
                        messageBytes.reset();
                    }
                }
            }
        } catch (Exception e) {
            // A failure after closed is set is the expected result of closing the raw link under a
            // blocked read, so it is not logged.
            if (!closed) {
                logger.log(Level.WARNING, "Link failed", e);
            }
        }
        // Always reached, so waiters in send and receive wake up however the thread ended.
        fail();
    }
}

/*
 * Drives a MessageLink on one end of a MemoryConnection pair while the test plays the reader on
 * the other end, writing raw frames and reading back what the link sends. The frame helper reads
 * byte by byte until FrameCodec can decode, so each call returns exactly one frame. The tests
 * cover ACK and NAK handling, resending and giving up, splitting a long message across frames and
 * joining it again, and DLE escaping in the codec.
 */
package com.braberix.headstart.heft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braberix.headstart.heft.frames.Frame;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.pc.simulator.Mped400SimulatorProvider.MemoryConnection;
import com.braberix.headstart.spi.ConnectionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageLinkTest {

    private final FrameCodec frames = new FrameCodec();
    private final MemoryConnection[] ends = MemoryConnection.pair();

    private MessageLink link(int maxDataLength, long ackTimeout) {
        MessageLink link = new MessageLink(ends[0], new MessageCodec(), frames, maxDataLength, 3, ackTimeout);
        link.start();
        return link;
    }

    private byte[] readFrame() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Decoding after every byte relies on decode returning null for a partial frame, which the
        // last test checks.
        do {
            bytes.write(ends[1].read());
        } while (frames.decode(bytes.toByteArray()) == null);
        return bytes.toByteArray();
    }

    private void write(byte[] bytes) throws Exception {
        ends[1].write(bytes, 0, bytes.length);
    }

    @Test
    public void aFrameWithABadCrcIsAnsweredWithNakAndAGoodOneWithAck() throws Exception {
        MessageLink link = link(1024, 1000);
        byte[] frame = frames.encode(new Frame("LOG".getBytes(), true));
        // Changing the last byte makes the frame fail its check, so the link must answer NAK and
        // deliver nothing. The decrement below restores the original frame.
        frame[frame.length - 1]++;
        write(frame);
        assertArrayEquals(new byte[]{Frame.DLE, Frame.NAK}, readFrame());
        // A 50 ms wait that returns null shows the rejected frame did not turn into a message.
        assertNull(link.receive(50));
        frame[frame.length - 1]--;
        write(frame);
        assertArrayEquals(new byte[]{Frame.DLE, Frame.ACK}, readFrame());
        assertEquals("LOG", link.receive(1000).getName());
    }

    @Test
    public void aFrameIsSentAgainAfterNakAndTheLinkFailsAfterTheLastAttempt() throws Exception {
        MessageLink link = link(1024, 200);
        // send blocks until its frame is acknowledged, so it runs on another thread while the test
        // answers as the reader.
        CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
            try {
                link.send(new Message("LOG"));
            } catch (ConnectionException e) {
                throw new RuntimeException(e);
            }
        });
        byte[] first = readFrame();
        // A NAK must bring back exactly the same bytes rather than a new frame.
        write(frames.encode(new Frame(Frame.NAK)));
        assertArrayEquals(first, readFrame());
        write(frames.encode(new Frame(Frame.ACK)));
        sent.get(1, TimeUnit.SECONDS);

        // Nothing answers this time, so each attempt waits out the 200 ms ACK timeout. When the
        // attempts run out, send throws and the link is left closed.
        try {
            link.send(new Message("LOG"));
            fail();
        } catch (ConnectionException e) {
            assertTrue(link.isClosed());
        }
        // Each resend of the second message must match the first frame byte for byte, so nothing
        // in the frame changes between messages or attempts.
        assertArrayEquals(first, readFrame());
        assertArrayEquals(first, readFrame());
        assertArrayEquals(first, readFrame());
    }

    @Test
    public void aLongMessageTravelsInPartsAndComesBackWhole() throws Exception {
        // With at most 8 data bytes per frame, both fields must span several frames. Each link
        // owns one end, so the receiver's answers let the sender continue.
        MessageLink sender = link(8, 1000);
        MessageLink receiver = new MessageLink(ends[1], new MessageCodec(), frames, 8, 3, 1000);
        receiver.start();
        // Mixes <br>, an ampersand and a non-ASCII letter to check that the text survives encoding
        // unchanged.
        String receipt = "Merchant copy<br>Amount 1000 0826 & more\u00e9";
        // The byte field holds DLE, zero and -1, so framing must carry them intact.
        sender.send(new Message("SIGNATURE").set("receipt", receipt).setBytes("data", new byte[]{Frame.DLE, 0, -1}));
        Message message = receiver.receive(1000);
        assertEquals(receipt, message.get("receipt"));
        assertArrayEquals(new byte[]{Frame.DLE, 0, -1}, message.getBytes("data"));
    }

    @Test
    public void aPayloadWithDleIsEscapedAndAPartialFrameDecodesToNull() {
        byte[] payload = {1, Frame.DLE, 2, Frame.DLE};
        byte[] encoded = frames.encode(new Frame(payload, false));
        // The 6 is the four payload bytes plus one extra byte for each of the two DLEs. The frame
        // adds six more bytes around the payload.
        assertEquals(2 + 6 + 2 + 2, encoded.length);
        Frame frame = (Frame) frames.decode(encoded);
        assertArrayEquals(payload, frame.getPayload());
        assertTrue(frame.isValid() && !frame.isLast());
        // Dropping the final byte must give null rather than an error, which the frame-reading
        // helper depends on.
        assertNull(frames.decode(java.util.Arrays.copyOf(encoded, encoded.length - 1)));
    }
}

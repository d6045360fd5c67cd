/*
 * Stands in for both a real reader and a real payment host. Discovery always reports one bonded
 * Bluetooth reader. connect starts a Mped400Simulator on one end of an in-memory MemoryConnection
 * pair and returns the other end. openConnection returns a HostConnection whose reply comes from
 * answer. The delay and shared secret are read when connect runs, so they must be set before
 * connecting, and a later change reaches only later connections. One approval counter serves every
 * host connection of a provider, so codes rise across all of them.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The simulated side of Headstart: a Bluetooth device manager whose one reader, "Simulator", is a
 * Mped400Simulator behind an in-memory link, and a bureau connector whose host approves what it
 * can read.
 */
public class Mped400SimulatorProvider implements DeviceManager, BureauConnector {

    public static final String DEVICE_TYPE = "BT";
    public static final String DEVICE_NAME = "Simulator";
    public static final String DEVICE_ADDRESS = "00:11:22:33:44:55";
    /** BluetoothDevice.BOND_BONDED */
    private static final String BONDED = "12";

    /**
     * Incremented only for approved requests: the first approval gets 000001, the second 000002,
     * and so on.
     */
    private final AtomicInteger approvals = new AtomicInteger();
    /**
     * Volatile so that a value set on one thread is seen by a later connect on another thread. It
     * is read once per connect and passed to that simulator.
     */
    private volatile int delay;
    /**
     * Empty until setSharedSecret is called. This class passes the same array on to each simulator
     * without copying it.
     */
    private volatile byte[] sharedSecret = new byte[0];

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setSharedSecret(byte[] sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getSupportedDeviceType() {
        return DEVICE_TYPE;
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery() {
        return new HeadstartDeviceDiscovery() {
            public String getSupportedDeviceType() {
                return DEVICE_TYPE;
            }

            // Completes before returning, whatever active is. The listener hears about the one
            // device and then about completion, and the same vector is returned.
            public Vector<DeviceDescriptor> discoverDevices(DeviceDiscoveryListener listener, boolean active) {
                DeviceDescriptor device = new DeviceDescriptor(DEVICE_TYPE, DEVICE_NAME);
                device.setAttribute("Address", DEVICE_ADDRESS);
                device.setAttribute("State", BONDED);
                Vector<DeviceDescriptor> devices = new Vector<DeviceDescriptor>();
                devices.add(device);
                listener.onDeviceFound(this, device);
                listener.onDiscoveryCompleted(this, devices);
                return devices;
            }

            // There is nothing to stop, because discovery has already finished inside
            // discoverDevices.
            public void stop() {
            }
        };
    }

    /**
     * Starts a simulated reader and returns the application's end of the link to it.
     */
    public SyncRawConnection connect(String address) {
        // The caller gets ends[0] and the simulator gets ends[1]. The address is never looked at,
        // so every call reaches a fresh simulator.
        MemoryConnection[] ends = MemoryConnection.pair();
        new Mped400Simulator(ends[1], delay, sharedSecret).start();
        return ends[0];
    }

    public SyncRawConnection connect(DeviceDescriptor device) {
        // Only passes the Address attribute along, and connect(String) ignores it.
        return connect(device.getAttribute("Address"));
    }

    public SyncRawConnection openConnection(String serverHost, int serverPort, long timeoutMillis) {
        // Host, port and timeout are all ignored. Each call gets a new HostConnection with an
        // empty request and its own reply.
        return new HostConnection();
    }

    /**
     * The payment host's answer to one line: "AUTH type amount currency [origin]" is approved with
     * a six-digit code from a counter, anything else is declined.
     */
    String answer(String line) {
        // Example: "AUTH 1 1000 0826\n" trims to four words and both numbers parse, so the first
        // call returns "APPROVED 000001\n". Splitting on a single space means a double space
        // yields an empty word, and that empty word then fails to parse or changes the count.
        String[] words = line.trim().split(" ");
        try {
            if ("AUTH".equals(words[0]) && (words.length == 4 || words.length == 5)) {
                // The type and amount are parsed only to check that they are integers, and the
                // values are discarded. The currency and the origin are never checked.
                Integer.parseInt(words[1]);
                Integer.parseInt(words[2]);
                return String.format("APPROVED %06d\n", approvals.incrementAndGet());
            }
        } catch (NumberFormatException ignore) {
        }
        // Reached for a wrong verb, for a count other than four or five words, or for a type or
        // amount that is not a number. A declined request does not advance the counter.
        return "DECLINED unreadable request\n";
    }

    /**
     * One end of an in-memory link; -1 in the queue marks the end of the stream.
     */
    public static class MemoryConnection implements SyncRawConnection {

        /**
         * Filled by the peer's writes and by close on either end. Bytes are stored as 0 to 255, so
         * -1 can only be the end marker.
         */
        private final BlockingQueue<Integer> in = new LinkedBlockingQueue<Integer>();
        /**
         * Set by pair to the opposite end, whose queue receives everything this end writes.
         */
        private MemoryConnection peer;
        private volatile boolean closed;

        /**
         * Two connected ends.
         */
        public static MemoryConnection[] pair() {
            MemoryConnection one = new MemoryConnection();
            MemoryConnection other = new MemoryConnection();
            one.peer = other;
            other.peer = one;
            return new MemoryConnection[]{one, other};
        }

        /**
         * Blocks until a byte or the end marker arrives. The marker is put back, so every later
         * read also returns -1 instead of blocking.
         */
        public int read() throws ConnectionException {
            try {
                int b = in.take();
                if (b < 0) {
                    in.add(b);
                }
                return b;
            } catch (InterruptedException e) {
                throw new ConnectionException(e);
            }
        }

        /**
         * Blocks only for the first byte, then drains whatever is already queued, up to length,
         * without waiting. It stops before an end marker so the marker stays for the next call.
         * Example: with 65, 66 and -1 queued and a length of 8, it returns 2, and the next call
         * returns -1.
         */
        public int read(byte[] buffer, int offset, int length) throws ConnectionException {
            int b = read();
            if (b < 0) {
                return -1;
            }
            buffer[offset] = (byte) b;
            int count = 1;
            Integer next;
            while (count < length && (next = in.peek()) != null && next >= 0) {
                buffer[offset + count++] = (byte) (int) in.poll();
            }
            return count;
        }

        public void write(byte value) throws ConnectionException {
            if (closed) {
                throw new ConnectionException("Closed");
            }
            // Masks to 0 to 255, so a byte of -1 arrives as 255 and is not taken for the end
            // marker.
            peer.in.add(value & 0xFF);
        }

        public void write(byte[] buffer, int offset, int length) throws ConnectionException {
            for (int i = offset; i < offset + length; i++) {
                write(buffer[i]);
            }
        }

        public void flush() {
        }

        /**
         * Puts the end marker in both queues, so a reader blocked on either end wakes up with -1.
         */
        public void close() {
            closed = true;
            in.add(-1);
            peer.in.add(-1);
        }

        public boolean isClosed() {
            return closed;
        }

        public void setTimeout(int millis) {
        }
    }

    /**
     * A link to the simulated payment host: what is written is the request, a read gets the
     * answer.
     */
    class HostConnection implements SyncRawConnection {

        /**
         * Collects every written byte. The reply is built from this once, on the first read, and
         * later writes do not change it.
         */
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();
        private byte[] reply;
        private int replyOffset;
        private boolean closed;

        /**
         * Returns the byte as 0 to 255, or -1 once the reply has been used up.
         */
        public int read() throws ConnectionException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        /**
         * The first read turns the whole request into an ASCII line for answer. Later reads hand
         * out the stored reply and return -1 when it is exhausted. Example: "APPROVED 000001\n" is
         * 16 bytes, so a read of 10 returns 10 and the next read returns 6.
         */
        public int read(byte[] buffer, int offset, int length) throws ConnectionException {
            if (reply == null) {
                reply = answer(new String(request.toByteArray(), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
            }
            if (replyOffset == reply.length) {
                return -1;
            }
            int count = Math.min(length, reply.length - replyOffset);
            System.arraycopy(reply, replyOffset, buffer, offset, count);
            replyOffset += count;
            return count;
        }

        public void write(byte value) {
            request.write(value);
        }

        public void write(byte[] buffer, int offset, int length) {
            request.write(buffer, offset, length);
        }

        public void flush() {
        }

        public void close() {
            closed = true;
        }

        public boolean isClosed() {
            return closed;
        }

        public void setTimeout(int millis) {
        }
    }
}

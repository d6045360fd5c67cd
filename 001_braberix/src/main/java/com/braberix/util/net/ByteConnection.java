/*
 * Defines a byte-level connection on top of a Session, with single and ranged reads and writes
 * plus flush. Two adapters expose a connection as a java.io InputStream or OutputStream and
 * forward each call directly. For these overrides to compile, ConnectionException must be an
 * IOException or unchecked.
 */
package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ByteConnection extends Session {
    public int read() throws ConnectionException;

    public int read(byte[] buffer, int offset, int len) throws ConnectionException;

    public void write(byte value) throws ConnectionException;

    public void write(byte[] buffer, int offset, int len) throws ConnectionException;

    public void flush() throws ConnectionException;

    /**
     * Neither adapter overrides close, so closing a stream leaves the connection open; close the
     * connection itself.
     */
    public static class ConnectionInputStream extends InputStream {

        private final ByteConnection connection;

        public ConnectionInputStream(ByteConnection connection) {
            this.connection = connection;
        }

        /**
         * InputStream callers expect a value from 0 to 255, or -1 at end of stream, so the
         * connection's read must keep that contract.
         */
        @Override
        public int read() throws IOException {
            return connection.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return connection.read(b, off, len);
        }

    }

    public static class ConnectionOutputStream extends OutputStream {

        private final ByteConnection connection;

        public ConnectionOutputStream(ByteConnection connection) {
            this.connection = connection;
        }

        @Override
        public void write(int b) throws IOException {
            // The cast keeps the low eight bits of b, as OutputStream.write(int) requires.
            connection.write((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            connection.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            connection.flush();
        }

    }


}

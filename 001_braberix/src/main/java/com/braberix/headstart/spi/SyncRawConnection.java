/*
 * Blocking byte-link contract. In both implementations shown, single-byte reads return 0 to 255 or
 * -1 at the end, and array reads return the number of bytes placed in the buffer.
 */
package com.braberix.headstart.spi;

/**
 * A blocking byte link to a reader or a host.
 */
public interface SyncRawConnection {

    int read() throws ConnectionException;

    int read(byte[] buffer, int offset, int length) throws ConnectionException;

    void write(byte value) throws ConnectionException;

    void write(byte[] buffer, int offset, int length) throws ConnectionException;

    void flush() throws ConnectionException;

    void close();

    boolean isClosed();

    void setTimeout(int millis) throws ConnectionException;
}

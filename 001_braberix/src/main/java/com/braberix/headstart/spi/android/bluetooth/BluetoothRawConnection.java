/*
 * Wraps a connected BluetoothSocket as a SyncRawConnection. Its streams are taken once at
 * construction, stream failures become ConnectionException, and interruptions on read and flush
 * become ConnectionTimeoutException.
 */
package com.braberix.headstart.spi.android.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class BluetoothRawConnection implements SyncRawConnection {

	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	/**
	 * Only close sets this, so a link dropped from the other side leaves isClosed false.
	 */
	private boolean closed;

	public BluetoothRawConnection(BluetoothSocket socket) throws IOException {
		this.socket = socket;
		this.inputStream = this.socket.getInputStream();
		this.outputStream = this.socket.getOutputStream();
	}

	public int read() throws ConnectionException {
		try {
			// InterruptedIOException is caught before the general handler so that it is reported
			// as a timeout; -1 at end of stream is passed through.
			return inputStream.read();
		} catch (InterruptedIOException e) {
			throw new ConnectionTimeoutException();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public int read(byte[] buffer, int offset, int byteCount) throws ConnectionException {
		try {
			return inputStream.read(buffer, offset, byteCount);
		} catch (InterruptedIOException e) {
			throw new ConnectionTimeoutException();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public void write(byte byteValue) throws ConnectionException {
		try {
			outputStream.write(byteValue);
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public void write(byte[] buffer, int offset, int count) throws ConnectionException {
		try {
			outputStream.write(buffer, offset, count);
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public void flush() throws ConnectionException {
		try {
			outputStream.flush();
		} catch (InterruptedIOException e) {
			throw new ConnectionTimeoutException();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public void close() {
		// Streams are closed before the socket, and socket errors are ignored. The connection
		// counts as closed afterwards regardless of whether closing succeeded.
		IOTools.close(inputStream);
		IOTools.close(outputStream);
		closeSocket();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setTimeout(int millis) throws ConnectionException {
		// Every call fails with ConnectionException, since no read timeout is applied to this
		// socket.
		throw new ConnectionException("Unsupported operation.");
	}


	private void closeSocket() {
		try {
			socket.close();
		} catch (Exception ignore) {
		}
	}


}

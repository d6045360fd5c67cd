/*
 * Adapts a connected java.net.Socket to the SyncRawConnection and ByteConnection interfaces.
 * setSocket captures the streams and endpoints once. I/O failures become ConnectionException, and
 * read interruptions become ConnectionTimeoutException. A key-value attribute map lets callers
 * attach their own state to the connection.
 */
package com.braberix.headstart.spi.android;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.IOTools;
import com.braberix.util.net.ByteConnection;
import com.braberix.util.net.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SocketRawConnection implements SyncRawConnection, ByteConnection {

	private Socket socket;

	private OutputStream out;

	private InputStream in;

	private Endpoint localAddress;

	private Endpoint remoteAddress;

	private final long creationTime;

	/**
	 * A plain HashMap, so null keys and values are accepted and getAttribute returns null for an
	 * absent key.
	 */
	private final Map<Object, Object> attributes;

	public SocketRawConnection(Socket socket) throws IOException {
		// setSocket runs first, so a null socket, or one whose streams cannot be obtained because
		// it is not connected, fails the constructor before the timestamp and map are set.
		setSocket(socket);
		this.creationTime = System.currentTimeMillis();
		this.attributes = new HashMap<Object, Object>();
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public Endpoint getLocalAddress() {
		return localAddress;
	}

	@Override
	public Endpoint getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAttribute(Object key) {
		return (T) attributes.get(key);
	}

	@Override
	public <T> void setAttribute(Object key, T value) {
		attributes.put(key, value);
	}

	@Override
	public <T> T removeAttribute(Object key) {
		return (T) attributes.remove(key);
	}

	@Override
	public Iterator getAttributeNames() {
		return attributes.keySet().iterator();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public void close() {
		// Nothing is released when no socket was set. Streams are closed before the socket, and
		// errors from socket.close are dropped.
		if (socket == null) {
			return;
		}
		IOTools.close(in);
		IOTools.close(out);
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public int read() throws ConnectionException {
		try {
			// InterruptedIOException covers the SocketTimeoutException raised once the
			// setSoTimeout limit passes. It must be caught before the general handler to be
			// reported as a timeout. A result of -1 means end of stream and is passed through
			// unchanged.
			return in.read();
		} catch (InterruptedIOException e) {
			throw new ConnectionTimeoutException();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws ConnectionException {
		try {
			return in.read(b, off, len);
		} catch (InterruptedIOException e) {
			throw new ConnectionTimeoutException();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Writes are not mapped to timeouts: any failure, interrupted or not, becomes a plain
	 * ConnectionException.
	 */
	@Override
	public void write(byte b) throws ConnectionException {
		try {
			out.write(b);
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws ConnectionException {
		try {
			out.write(b, off, len);
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	@Override
	public void flush() throws ConnectionException {
		try {
			out.flush();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Changes the read timeout of the live socket. A value of 0 makes reads wait without limit.
	 */
	public void setTimeout(int millis) throws ConnectionException {
		try {
			socket.setSoTimeout(millis);
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Replacing the socket also rereads its streams and endpoints, so every accessor reflects the
	 * new socket afterwards.
	 */
	public void setSocket(Socket socket) throws IOException {
		Assert.notNull(socket);
		this.socket = socket;
		initStreams();
		initAddresses();
	}

	@Override
	public String toString() {
		return "SocketRawConnection {" + "socket=" + socket + ", out=" + out + ", in=" + in + ", localAddress="
				+ localAddress + ", remoteAddress=" + remoteAddress + ", creationTime=" + creationTime + ", attributes="
				+ attributes + '}';
	}

	private void initStreams() throws IOException {
		out = socket.getOutputStream();
		in = socket.getInputStream();
	}

	private void initAddresses() {
		localAddress = new Endpoint(socket.getLocalAddress(), socket.getLocalPort());
		// getRemoteSocketAddress returns null while the socket is unconnected.
		remoteAddress = new Endpoint((InetSocketAddress) socket.getRemoteSocketAddress());
	}

}

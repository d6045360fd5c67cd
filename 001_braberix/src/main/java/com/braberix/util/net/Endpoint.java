/*
 * Holds a host string and a port and converts them to java.net addresses. Constructors and setters
 * check that the host is non-null and that the port lies from 0 to 65535 inclusive. Equality and
 * the hash code use both fields.
 */
package com.braberix.util.net;

import com.braberix.util.Assert;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class Endpoint {

    private String host;
    private int port;

    public Endpoint(String host, int port) {
        Assert.notNull(host);
        this.host = host;

        Assert.inRangeInclusive(port, 0L, 65535L, "Bad port value.");
        this.port = port;
    }

    public Endpoint(InetAddress address, int port) {
        // A null address becomes an empty host; otherwise the textual IP is stored, not a name.
        this(address != null ? address.getHostAddress() : "", port);
    }

    public Endpoint(InetSocketAddress address) {
        // getHostName may do a reverse lookup when the socket address was built from an IP.
        this(address.getHostName(), address.getPort());
    }

    /**
     * Leaves the host null and the port 0 until the setters are called.
     */
    public Endpoint() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        Assert.notNull(host);
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        Assert.inRangeInclusive(port, 0L, 65535L, "Bad port value.");
        this.port = port;
    }


    public InetAddress toInetAddress() throws UnknownHostException {
        // Resolves the host on each call, which may query DNS.
        return InetAddress.getByName(host);
    }

    public InetSocketAddress toInetSocketAddress() {
        // InetSocketAddress tries to resolve the host; if that fails, the result is marked
        // unresolved and nothing is thrown.
        return new InetSocketAddress(host, port);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Endpoint endpoint = (Endpoint) o;

        if (port != endpoint.port) return false;
        if (!host.equals(endpoint.host)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = host.hashCode();
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }

}

package com.braberix.util.net;

import java.util.Iterator;

/**
 * Encapsulates access to a communication session such as a socket.
 */
public interface Session {

    long getCreationTime();

    Endpoint getLocalAddress();

    Endpoint getRemoteAddress();

    <T> T getAttribute(Object name);

    <T> void setAttribute(Object name, T value);

    <T> T removeAttribute(Object name);

    /**
     * Raw Iterator, so callers cast each name themselves. The type T of the generic attribute
     * accessors is unchecked at the call site.
     */
    Iterator getAttributeNames();

    boolean isClosed();

    void close();

}

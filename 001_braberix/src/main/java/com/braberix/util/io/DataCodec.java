/*
 * Two-way conversion contract between an object and its byte form.
 */
package com.braberix.util.io;

/**
 * Turns values into bytes and back.
 */
public interface DataCodec {

    byte[] encode(Object value);

    Object decode(byte[] data);
}

package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

public class MessageCodec implements DataCodec {

    public byte[] encode(Object value) {
        throw new UnsupportedOperationException();
    }

    public Object decode(byte[] data) {
        throw new UnsupportedOperationException();
    }
}

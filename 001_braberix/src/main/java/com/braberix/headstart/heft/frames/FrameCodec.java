package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

public class FrameCodec implements DataCodec {

    public byte[] encode(Object value) {
        throw new UnsupportedOperationException();
    }

    public Object decode(byte[] data) {
        throw new UnsupportedOperationException();
    }
}

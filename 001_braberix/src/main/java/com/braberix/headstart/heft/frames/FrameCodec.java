/*
 * Turns Frame objects into the wire bytes described below and back. encode and decode agree on DLE
 * escaping and on the CRC from crc, which covers the unescaped payload plus the end byte. decode
 * returns null until the buffer holds a whole frame, so a caller can retry once more bytes arrive.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.ByteArrayOutputStream;

/**
 * Frames as bytes: DLE ACK / DLE NAK / DLE EOT, or DLE STX, the payload with each DLE doubled,
 * DLE ETX (or ETB), then the CRC-16/CCITT of the payload and the ETX/ETB byte, high byte first.
 */
public class FrameCodec implements DataCodec {

    public byte[] encode(Object value) {
        Frame frame = (Frame) value;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Frame.DLE);
        if (!frame.isData()) {
            out.write(frame.getControl());
            return out.toByteArray();
        }
        out.write(Frame.STX);
        for (byte b : frame.getPayload()) {
            out.write(b);
            // Doubling DLE keeps a payload byte equal to DLE from being read as the start of DLE
            // ETX; decode folds each pair back to one byte.
            if (b == Frame.DLE) {
                out.write(b);
            }
        }
        out.write(Frame.DLE);
        out.write(frame.getControl());
        // The CRC is taken over the unescaped payload, so the doubled DLE bytes do not change it.
        int crc = crc(frame.getPayload(), frame.getControl());
        // ByteArrayOutputStream.write keeps only the low eight bits, so these two writes give the
        // high byte and then the low byte of the 16-bit CRC.
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    /**
     * @return the frame that the bytes hold, or null while they do not yet hold a whole frame
     * @throws IllegalArgumentException for bytes that are not a frame
     */
    public Object decode(byte[] data) {
        if (data.length < 2) {
            return null;
        }
        if (data[0] != Frame.DLE) {
            throw new IllegalArgumentException("Not a frame");
        }
        if (data[1] == Frame.ACK || data[1] == Frame.NAK || data[1] == Frame.EOT) {
            return new Frame(data[1]);
        }
        if (data[1] != Frame.STX) {
            throw new IllegalArgumentException("Not a frame");
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The bound i + 1 < data.length leaves room to look at the byte after a DLE. A trailing
        // lone DLE ends the loop with null, as an incomplete frame.
        for (int i = 2; i + 1 < data.length; i++) {
            if (data[i] != Frame.DLE) {
                payload.write(data[i]);
            } else if (data[i + 1] == Frame.DLE) {
                payload.write(Frame.DLE);
                i++;
            } else if (data[i + 1] == Frame.ETX || data[i + 1] == Frame.ETB) {
                // DLE, the end byte and two CRC bytes need i + 4 bytes in all. For example, DLE
                // STX DLE ETX plus one CRC byte has length 5 with i = 2, so it waits for more.
                if (data.length < i + 4) {
                    return null;
                }
                byte end = data[i + 1];
                int received = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                byte[] bytes = payload.toByteArray();
                // A CRC mismatch still yields a frame, marked invalid, so the caller decides what
                // to do with it. Bytes after the two CRC bytes are ignored.
                return new Frame(end, bytes, received == crc(bytes, end));
            } else {
                throw new IllegalArgumentException("Bad frame escape");
            }
        }
        return null;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the payload and the end byte.
     */
    static int crc(byte[] payload, byte end) {
        int crc = 0xFFFF;
        // The loop runs one step past the payload so the end byte is folded in last. Sign
        // extension of a byte is harmless, because only bit 15 is tested and the final mask drops
        // the higher bits.
        for (int i = 0; i <= payload.length; i++) {
            crc ^= (i < payload.length ? payload[i] : end) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}

/*
 * Immutable frame value passed between FrameCodec and the link. The public constructors always
 * build valid frames; only the package-private constructor, used by the decoder, can mark a data
 * frame as failing its CRC.
 */
package com.braberix.headstart.heft.frames;

/**
 * One frame of the reader link: a control frame (DLE ACK, DLE NAK, DLE EOT) or a data frame
 * carrying a payload, the last part of a message (ETX) or not (ETB).
 */
public class Frame {

    public static final byte DLE = 0x10;
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte ETB = 0x17;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte EOT = 0x04;

    /**
     * ACK, NAK or EOT for a control frame, ETX or ETB for a data frame.
     */
    private final byte control;

    private final byte[] payload;

    private final boolean valid;

    public Frame(byte control) {
        this(control, null, true);
    }

    public Frame(byte[] payload, boolean last) {
        this(last ? ETX : ETB, payload, true);
    }

    /**
     * @param valid false for a received data frame whose CRC does not match
     */
    Frame(byte control, byte[] payload, boolean valid) {
        this.control = control;
        this.payload = payload;
        this.valid = valid;
    }

    public byte getControl() {
        return control;
    }

    /**
     * Data and control frames are told apart by the payload alone, not by the control byte.
     */
    public boolean isData() {
        return payload != null;
    }

    /**
     * An ETB data frame and every control frame report false here.
     */
    public boolean isLast() {
        return control == ETX;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isValid() {
        return valid;
    }
}

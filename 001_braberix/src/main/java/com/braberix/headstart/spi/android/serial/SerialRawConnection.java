/*
 * SerialRawConnection is a blocking byte stream over a SerialCom port. Reads pull chunks of up to
 * 1300 bytes into a growing buffer until the request can be met and the buffered data ends on a
 * frame boundary, then hand out bytes from a moving read offset. Writes are split into chunks of
 * at most 256 bytes. Closing succeeds only if the port disconnects first.
 */
package com.braberix.headstart.spi.android.serial;

import com.braberix.headstart.heft.frames.Frame;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.SyncRawConnection;

import jp.co.casio.caios.framework.device.SerialCom;

public class SerialRawConnection implements SyncRawConnection {
/**
 * 串口通过打开得到连接，需要关闭
 * 读取，写入，缓存
 * */
    private SerialCom serialCom;
    private boolean closed;

    /**
     * The buffer holds received bytes, and readOffset marks how many of them have already been
     * consumed; bytes before readOffset are dead.
     */
    private byte[] buffer;
    private int readOffset;

    public SerialRawConnection(SerialCom serialCom) {//传递串口
        buffer = new byte[0];
        this.serialCom = serialCom;
    }

    public int read()
            throws ConnectionException {
        byte b = 0;
        // When nothing is buffered, this method asks the bulk read for one byte, which keeps
        // filling the buffer until it ends a frame. Masking with 0xFF maps the signed byte -1 to
        // 255, so the result always lies in 0..255.
        if (buffer.length - readOffset == 0) {
            byte[] data = new byte[1];
            read(data, 0, 1);
            b = data[0];
        } else {
            b = buffer[readOffset];
            readOffset++;
        }
        return b & 0xFF;
    }

    public int read(byte[] data, int offset, int length)
            throws ConnectionException {
        if (buffer.length - readOffset < length) {
            // get missing data
            if (readOffset != 0) {
                byte[] remaining = new byte[buffer.length - readOffset];
                System.arraycopy(buffer, readOffset, remaining, 0, remaining.length);
                readOffset = 0;
                buffer = remaining;
            }
            byte[] readBuffer = new byte[1300];
            do {
                // A negative count aborts the read. A count of 0 appends nothing, so the loop
                // simply calls readData again.
                int result = serialCom.readData(readBuffer);
                if (result < 0) {
                    throw new ConnectionException("Data loss detected, errorCode=" + result);
                }
                byte[] newBuffer = new byte[buffer.length + result];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                System.arraycopy(readBuffer, 0, newBuffer, buffer.length, result);
                buffer = newBuffer;
            } while ((buffer.length < length) || !isFrameComplete(buffer));
        }

        // copy data to result buffer
        System.arraycopy(buffer, readOffset, data, offset, length);
        readOffset += length;

        return length;
    }

    // a frame is complete when it ends in DLE followed by ACK/EOT/NAK,
    // or in DLE ETX/ETB followed by two more bytes
    private boolean isFrameComplete(byte[] frame) {
        if (frame.length < 2) {
            return false;
        }
        // The first check looks for a two-byte ending, where DLE is followed by ACK, EOT or NAK as
        // the last byte.
        if (frame[frame.length - 2] == Frame.DLE
                && (frame[frame.length - 1] == Frame.ACK
                || frame[frame.length - 1] == Frame.EOT
                || frame[frame.length - 1] == Frame.NAK)) {
            return true;
        }
        if (frame.length < 4) {
            return false;
        }
        // The second check matches DLE ETX or DLE ETB at positions length-4 and length-3, so "...
        // DLE ETX x y" counts as complete.
        if (frame[frame.length - 4] == Frame.DLE
                && (frame[frame.length - 3] == Frame.ETX
                || frame[frame.length - 3] == Frame.ETB)) {
            return true;
        }
        return false;
    }

    //写入一个字节
    public void write(byte b)
            throws ConnectionException {
        write(new byte[]{b}, 0, 1);
    }

    public void write(byte[] data, int offset, int length)
            throws ConnectionException {

        int end = offset + length;
        // The data is sent in chunks of at most 0x100 bytes. A length of 600 is written as 256,
        // then 256, then 88 bytes; a length of 0 still makes one empty writeData call.
        int writeCount = (length > 0x100) ? 0x100 : length;//一次最多传递0x100个字节
        do {
            byte[] writeData = new byte[writeCount];
            System.arraycopy(data, offset, writeData, 0, writeCount);
            int result = serialCom.writeData(writeData, writeData.length);
            if (0 != result) {
                throw new ConnectionException("Error writing data, errorCode=" + result);
            }
            offset += writeCount;
            writeCount = (end - offset < writeCount) ? (end - offset) : writeCount;
        } while (offset < end);
    }

    public void flush()
            throws ConnectionException {
    }

    public void close() {
        // If disconnectCom returns false, the port stays open and closed stays false, so isClosed
        // reports false and close can be called again.
        if (serialCom.disconnectCom()) {
            serialCom.close();
            closed = true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void setTimeout(int timeout)//定时器超时
            throws ConnectionException {
        throw new ConnectionException("Unsupported operation.");
    }

}

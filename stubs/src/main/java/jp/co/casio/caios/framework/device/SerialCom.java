/*
 * Stand-in for the POS terminal maker's serial port API (jp.co.casio.caios.framework.device.SerialCom),
 * which is not published. It carries the serial port over TCP: COM port n is reached at
 * "host":(system property serialcom.basePort, default 7000, plus n). The line settings are kept
 * but mean nothing over TCP.
 */
package jp.co.casio.caios.framework.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialCom {

    public static final String BASE_PORT_PROPERTY = "serialcom.basePort";

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int control;

    /**
     * @return 0 when open, -1 when the port can't be reached
     */
    public int open(int com, int mode, String host) {
        try {
            socket = new Socket(host, Integer.getInteger(BASE_PORT_PROPERTY, 7000) + com);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean connectCom(int baudRate, int bitLength, int parity, int stopBit, int flowControl) {
        return socket != null && !socket.isClosed();
    }

    public void setControl(int control) {
        this.control = control;
    }

    public int getControl() {
        return control;
    }

    /**
     * Blocks until some bytes arrive. @return how many, or -1 when the line is lost
     */
    public int readData(byte[] buffer) {
        try {
            int count = in.read(buffer);
            return count < 0 ? -1 : count;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @return 0 when written, -1 on failure
     */
    public int writeData(byte[] data, int length) {
        try {
            out.write(data, 0, length);
            out.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean disconnectCom() {
        return socket != null;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        socket = null;
    }
}

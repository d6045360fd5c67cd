/*
 * Opens TLS client connections to a bureau server with host name checking turned on. The connected
 * socket is wrapped in a SocketRawConnection, which then carries every read and write.
 */
package com.braberix.headstart.spi.android;

import android.content.Context;

import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AndroidBureauConnector implements BureauConnector {

    private static final String TAG = AndroidBureauConnector.class.getSimpleName();
    private static Logger logger = ApplicationLogger.getLogger(TAG);
    private Context context;

    public AndroidBureauConnector(Context context) {
        this.context = context;
    }

    /**
     * Opens a TLS socket with the platform default SSL factory; the handshake checks the server's
     * certificate against serverHost. Any failure, including timeouts, comes back as
     * ConnectorException.
     */
    public SyncRawConnection openConnection(String serverHost, int serverPort, long timeoutMillis) throws BureauConnector.ConnectorException {
        try {
            // The socket is created unconnected so the SSL parameters are in place before the
            // handshake. SSLSocket starts that handshake on the first read or write, so
            // certificate or host name failures appear there as ConnectionException rather than
            // here.
            SocketFactory factory = SSLSocketFactory.getDefault();
            Socket socket = factory.createSocket();
            SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(parameters);
            // One value serves as both the read timeout and the connect timeout. A long above
            // Integer.MAX_VALUE wraps when cast: 3000000000 becomes -1294967296, which
            // setSoTimeout rejects, and this ends as ConnectorException.
            socket.setSoTimeout((int)timeoutMillis);
            logger.log(Level.FINEST, "Conecting to " + serverHost + ":" + serverPort);
            socket.connect(new InetSocketAddress(serverHost, serverPort), (int)timeoutMillis);
            logger.log(Level.FINEST, "Conected to " + serverHost + ":" + serverPort);
            return new SocketRawConnection(socket);
        } catch (Exception e) {
            throw new BureauConnector.ConnectorException(e);
        }
    }

}

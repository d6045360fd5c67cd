/*
 * Runs the bureau server on its own port with the keystore from the test resources. It makes the
 * bureau's certificate the only trusted one by installing a new default SSLContext, which is
 * restored after each test. The bureau port is also published as the system property bureau.port
 * for the length of each test. The tests cover a full sale through the simulated Bluetooth reader,
 * the raw TLS link that AndroidBureauConnector returns, and the refusal of a host name the
 * certificate does not cover.
 */
package com.braberix.headstart.pc.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.android.AndroidHeadstart;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.android.AndroidBureauConnector;
import com.braberix.headstart.spi.android.SocketRawConnection;
import com.braberix.stubs.bureau.BureauServer;
import com.braberix.util.net.ByteConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The payment host reached over TLS: the stubs/ bureau, through AndroidBureauConnector.
 */
@RunWith(RobolectricTestRunner.class)
public class BureauTest {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Context context = RuntimeEnvironment.getApplication();
    private BureauServer bureau;
    private SSLContext original;

    @Before
    public void startBureau() throws Exception {
        String keystore = getClass().getResource("/bureau.p12").getPath();
        // Port 0 is passed in, and getPort is used afterwards wherever the real port is needed.
        bureau = new BureauServer(0, keystore, PASSWORD);
        new Thread(bureau).start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        // An empty store of the default type that holds only the bureau's certificate, so TLS
        // trusts this server and nothing else.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("bureau", keys.getCertificate("bureau"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The previous default is kept so stopBureau can restore it. Without that, later tests in
        // the same JVM would trust only the bureau.
        original = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        System.setProperty("bureau.port", Integer.toString(bureau.getPort()));
    }

    @After
    public void stopBureau() throws Exception {
        SSLContext.setDefault(original);
        System.clearProperty("bureau.port");
        bureau.stop();
    }

    @Test
    public void aSaleOverBluetoothGetsItsCodeFromTheBureau() throws Exception {
        // Uses the Bluetooth reader built by ReaderLinksTest.bluetoothReader and the secret from
        // MockHeadstartTest, so the whole path from the application through the reader to the
        // bureau is exercised.
        HeadstartDeviceConnection connection = new AndroidHeadstart(context)
                .openDeviceConnection(ReaderLinksTest.bluetoothReader(new Mped400SimulatorProvider()), "EFT", MockHeadstartTest.SECRET);
        connection.connect();
        Recorder recorder = new Recorder();
        connection.sale(1000, "0826", true, null, null, recorder, recorder, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
        assertEquals("000001", recorder.result.authorisationCode);
        connection.disconnect();
    }

    @Test
    public void theConnectorsTlsSocketIsASocketRawConnection() throws Exception {
        // The cast checks that the connector returns a SocketRawConnection. The attribute calls
        // then check its name-value store, which must be empty again after the removal.
        SocketRawConnection host = (SocketRawConnection) new AndroidBureauConnector(context).openConnection("localhost", bureau.getPort(), 2000);
        assertEquals(bureau.getPort(), host.getRemoteAddress().getPort());
        host.setAttribute("request", 1);
        assertEquals("request", host.getAttributeNames().next());
        assertEquals(Integer.valueOf(1), host.removeAttribute("request"));
        assertFalse(host.getAttributeNames().hasNext());

        OutputStream out = new ByteConnection.ConnectionOutputStream(host);
        // Only part of a request line is sent, so the bureau has nothing complete to answer and a
        // 200 ms read must time out.
        out.write("AUTH 1 ".getBytes());
        out.flush();
        host.setTimeout(200);
        try {
            host.read();
            fail();
        } catch (ConnectionTimeoutException expected) {
        }
        // The rest completes "AUTH 1 1000 0826\n", which is approved, so the link must still work
        // after the timeout.
        out.write("1000 0826\n".getBytes());
        out.flush();
        // Reading by line shows that the reply is newline-terminated.
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteConnection.ConnectionInputStream(host)));
        assertEquals("APPROVED 000001", in.readLine());
        host.close();
        assertEquals(true, host.isClosed());
    }

    @Test
    public void aCertificateOfAnotherHostIsRefused() throws Exception {
        // the bureau's certificate names localhost and 127.0.0.1 alone
        SyncRawConnection host = new AndroidBureauConnector(context).openConnection("127.0.0.2", bureau.getPort(), 2000);
        try {
            // 17 is the length of the request line including its newline. The refusal may surface
            // on the write, the flush or the read. If an answer does arrive, fail shows its first
            // character.
            host.write("AUTH 1 1000 0826\n".getBytes(), 0, 17);
            host.flush();
            fail("answered " + (char) host.read());
        } catch (ConnectionException expected) {
        }
        // Closed even after the refusal. close declares no exception, so it needs no guard.
        host.close();
    }
}

/*
 * Stand-in for the payment host (bureau) that card readers reach through the application. It is
 * a small TLS server on this machine: each connection sends one line and gets one line back.
 * "AUTH <type> <amount> <currency> [<origin>]" gets "APPROVED <6-digit code from a counter>", a
 * line it can't read gets "DECLINED <reason>".
 *
 * Run: java -Dbureau.port=7443 -Dbureau.keystore=server.p12 -Dbureau.keystorePassword=secret
 *      -cp stubs/target/classes com.braberix.stubs.bureau.BureauServer
 */
package com.braberix.stubs.bureau;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BureauServer implements Runnable {

    private final ServerSocket serverSocket;
    private final AtomicInteger approvals = new AtomicInteger();

    /**
     * Listens on the port (0 for any free one) with the key in the PKCS12 keystore.
     */
    public BureauServer(int port, String keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                OutputStream out = socket.getOutputStream();
                out.write((answer(line) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("BureauServer: " + e);
                }
            }
        }
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    String answer(String line) {
        String[] words = line == null ? new String[0] : line.trim().split(" ");
        if (words.length < 4 || words.length > 5 || !words[0].equals("AUTH")) {
            return "DECLINED unreadable request";
        }
        try {
            Integer.parseInt(words[1]);
            Integer.parseInt(words[2]);
        } catch (NumberFormatException e) {
            return "DECLINED bad number in request";
        }
        return String.format("APPROVED %06d", approvals.incrementAndGet());
    }

    public static void main(String[] args) throws Exception {
        BureauServer server = new BureauServer(Integer.getInteger("bureau.port", 7443), System.getProperty("bureau.keystore"),
                System.getProperty("bureau.keystorePassword", "").toCharArray());
        System.out.println("BureauServer listening on port " + server.getPort());
        server.run();
    }
}

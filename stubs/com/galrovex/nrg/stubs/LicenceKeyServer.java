/*
 * Stand-in for the licence key server (the real one can't be had here). It listens on
 * 127.0.0.1 only, at the port that the string resource verify_key_host names (18473), and
 * answers every verification request with a refusal: the answer's verify_response element never
 * holds the value (key_verified_response) that LicenseVerifier accepts. Run it with
 * `java com.galrovex.nrg.stubs.LicenceKeyServer [port]`; the tests start it themselves.
 */
package com.galrovex.nrg.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceKeyServer {
    public static final int PORT = 18473;

    private final HttpServer server;

    public LicenceKeyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] answer = "<?xml version=\"1.0\"?><verify_response>refused</verify_response>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LicenceKeyServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}

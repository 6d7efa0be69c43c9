/*
 * Stand-in for the stat server behind https://api.example:8443 (it can't be had here). It serves HTTPS on this
 * machine's loopback with the key in stubs/statserver/server.p12, whose certificate the app ships as the asset
 * alexaDebugHttpsServerCert.crt. POST /queryStat with {"appVersion", "packageName"} is answered with
 * {"lock", "message", "messageVersion"}: lock when appVersion is below the minimum version given at start, and
 * the message and its version given at start.
 *
 * Start (from the project folder): java stubs/statserver/StatServer.java [minVersion] [message] [messageVersion]
 */
package statserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatServer {
    public static final int PORT = 8443;
    private static final char[] KEY_STORE_PASSWORD = "statserver".toCharArray();
    private static final Pattern APP_VERSION = Pattern.compile("\"appVersion\"\\s*:\\s*(\\d+)");

    public static HttpsServer start(final int minVersion, final String message, final int messageVersion)
            throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/statserver/server.p12")) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/queryStat", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher appVersion = APP_VERSION.matcher(request);
                if (!"POST".equals(exchange.getRequestMethod()) || !appVersion.find()) {
                    exchange.sendResponseHeaders(400, -1);
                    exchange.close();
                    return;
                }
                boolean lock = Integer.parseInt(appVersion.group(1)) < minVersion;
                String answer = "{\"lock\":" + lock + ",\"message\":\""
                        + message.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"messageVersion\":" + messageVersion + "}";
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "",
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("stat server: https://api.example:" + PORT + "/queryStat");
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers' network side: one HTTP server on port 80 and one HTTPS server on
 * port 443 of this machine, handing each request to the stand-in registered for its Host header.
 * The hosts that the code names are pointed at 127.0.0.1 by the hosts file given to the JVM
 * (-Djdk.net.hosts.file=stubs/hosts); the HTTPS certificate is made by the build (target/standin.p12)
 * and the test JVM trusts it (-Djavax.net.ssl.trustStore).
 */
public final class StandInHttp {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<String, HttpHandler>();
    private static HttpServer sHttp;
    private static HttpsServer sHttps;

    private StandInHttp() {
    }

    /** Starts both servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (sHttp != null) {
            return;
        }
        HttpHandler dispatch = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                HttpHandler handler = HOSTS.get(host);
                try {
                    if (handler == null) {
                        reply(exchange, 404, "text/plain", "no stand-in for " + host);
                    } else {
                        handler.handle(exchange);
                    }
                } catch (RuntimeException e) {
                    reply(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        };
        sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        sHttp.createContext("/", dispatch);
        sHttp.setExecutor(Executors.newCachedThreadPool());
        sHttp.start();

        String keystore = System.getProperty("standin.keystore", "target/standin.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sHttps.createContext("/", dispatch);
        sHttps.setExecutor(Executors.newCachedThreadPool());
        sHttps.start();
    }

    /** Hands the requests for a host (as named in the hosts file) to a stand-in. */
    public static void register(String host, HttpHandler handler) {
        HOSTS.put(host.toLowerCase(Locale.ROOT), handler);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers a plain HTML page whose body is the given HTML. */
    public static void page(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>\n<body>" + body + "</body></html>\n");
    }

    public static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }
}

package co.kr.solrirex.sjeilyoram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the phone-auth web service (PhoneAuthJSon.asmx on service.example) that MainActivity
 * asks on its first run. An HTTPS server on 127.0.0.1:443 with the self-signed key of
 * target/stub.p12 (made by the build); it looks the posted phone number up in stubs/phones.properties
 * and answers in the ASP.NET script-service form {"d":"{\"result\":...,\"id\":...}"}.
 */
public class PhoneAuthService {
    static final String PATH = "/handler/PhoneAuthJSon.asmx/CheckPhoneAuthSend";
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Properties phones = new Properties();
        try (InputStream in = new FileInputStream("stubs/phones.properties")) {
            phones.load(in);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> answer(exchange, phones));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, Properties phones) throws java.io.IOException {
        int status = 200;
        String reply;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new IllegalArgumentException("POST only");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = phones.getProperty(new JSONObject(body).getString("paramHandphone"));
            JSONObject result = new JSONObject()
                    .put("result", id == null ? "false" : "true")
                    .put("id", id == null ? "" : id);
            reply = new JSONObject().put("d", result.toString()).toString();
        } catch (Exception e) {
            status = 400;
            reply = "{\"Message\":\"Invalid request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

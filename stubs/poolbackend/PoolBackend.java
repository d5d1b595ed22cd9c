/*
 * Stand-in for the pool backend, which is not in this repository and can't be had: a small HTTPS
 * server on localhost, its settings in pool-backend.properties, its certificate in localhost.p12
 * (the JVM that talks to it trusts that file through javax.net.ssl.trustStore). It answers
 *   GET  /v1/site/domains      {"code":<domains_code>,"data":{"lists":<pool>}}
 *   GET  /check                1
 *   POST /v1/auth/client/event checks appId, decrypts eventValue with app_key (AES/ECB, key = the
 *                              key's first 16 bytes, Base64), keeps it in events and answers code
 *                              200 with data.detail, the event encrypted the same way; anything
 *                              else gets code 400.
 */
package poolbackend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PoolBackend {
    public final Properties settings = new Properties();
    /** Each request as "METHOD port path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The decrypted value of each accepted event. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final List<HttpsServer> servers = new ArrayList<>();

    public PoolBackend() throws IOException {
        try (InputStream in = new FileInputStream("stubs/poolbackend/pool-backend.properties")) {
            settings.load(in);
        }
    }

    /** Serves every port of the settings but those in skipPorts. */
    public PoolBackend start(String... skipPorts) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = settings.getProperty("keystore_password").toCharArray();
        try (InputStream in = new FileInputStream(settings.getProperty("keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        for (String port : settings.getProperty("ports").split(",")) {
            if (Arrays.asList(skipPorts).contains(port)) continue;
            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(port)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> handle(port, exchange));
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    private void handle(String port, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + port + " " + path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        if (method.equals("GET") && path.equals("/v1/site/domains")) {
            reply = "{\"code\":" + settings.getProperty("domains_code") + ",\"data\":{\"lists\":"
                    + settings.getProperty("pool") + "}}";
        } else if (method.equals("GET") && path.equals("/check")) {
            reply = "1";
        } else if (method.equals("POST") && path.equals("/v1/auth/client/event")) {
            reply = event(body);
        } else {
            status = 404;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String event(String body) {
        try {
            JSONObject request = JSON.parseObject(body);
            if (!settings.getProperty("app_id").equals(request.getString("appId"))) {
                return "{\"code\":400,\"message\":\"unknown appId\"}";
            }
            String value = new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(
                    request.getString("eventValue"))), StandardCharsets.UTF_8);
            events.add(value);
            JSONObject data = new JSONObject();
            data.put("detail", Base64.getEncoder().encodeToString(
                    aes(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8))));
            JSONObject reply = new JSONObject();
            reply.put("code", 200);
            reply.put("data", data);
            return reply.toJSONString();
        } catch (Exception e) {
            return "{\"code\":400,\"message\":\"bad event\"}";
        }
    }

    private byte[] aes(int mode, byte[] input) throws Exception {
        byte[] key = Arrays.copyOf(settings.getProperty("app_key").getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(input);
    }
}

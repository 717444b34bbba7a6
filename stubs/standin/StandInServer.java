/*
 * Stand-in for the servers that the app and the SDK call at fixed HTTPS addresses: the devices API
 * (crm-api.publisher.example), the message-read API (push-api.newsapp.example), the app settings
 * (settings-api.newsapp.example, served from stubs/settings.json) and the SDK's audience service
 * (audience-api.garleren.example, api tokens in stubs/audience-tokens.txt). stubs/hosts points those
 * names at 127.0.0.1, where this listens on port 443 with a certificate that it makes with the JDK's
 * keytool, and it has the JVM that it runs in trust that certificate.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

    private static final String HOSTS = "crm-api.publisher.example,push-api.newsapp.example,"
            + "settings-api.newsapp.example,audience-api.garleren.example";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String DEVICES = "/api/v1/devices";

    private static SSLContext sslContext;
    private static HttpsServer server;

    /** Devices by identifier, as answered to the app. */
    public static final Map<String, Map<String, Object>> devices = new HashMap<>();
    /** The bodies of the message-read reports. */
    public static final List<JsonObject> readMessages = new ArrayList<>();
    private static final Map<String, Integer> userIds = new HashMap<>();
    private static final Gson gson = new Gson();

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        if (sslContext == null) {
            sslContext = makeSslContext();
            SSLContext.setDefault(sslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    /** Makes the servers unreachable until the next start(). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static SSLContext makeSslContext() throws Exception {
        File keyStoreFile = File.createTempFile("standin", ".p12");
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=standin", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"),
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        int status = 200;
        String answer = "";
        synchronized (StandInServer.class) {
            if (method.equals("GET") && path.startsWith("/api/v1/iris/app/settings/")) {
                answer = new String(Files.readAllBytes(Paths.get("stubs", "settings.json")), StandardCharsets.UTF_8);
            } else if (method.equals("POST") && path.equals("/api/v1/message/read")) {
                readMessages.add(request);
            } else if (method.equals("POST") && path.equals(DEVICES)) {
                Map<String, Object> device = new LinkedHashMap<>();
                device.put("id", devices.size() + 1);
                device.put("identifier", UUID.randomUUID().toString());
                device.put("clientID", 1);
                device.put("statusID", 1);
                device.put("created", Instant.now().toString());
                devices.put((String) device.get("identifier"), device);
                answer = changeDevice(device, request.get("token").getAsString(), null);
            } else if (method.equals("PUT") && path.startsWith(DEVICES + "/")) {
                String[] parts = path.substring(DEVICES.length() + 1).split("/");
                Map<String, Object> device = devices.get(parts[0]);
                if (device == null) {
                    status = 404;
                } else if (parts.length == 1) {
                    answer = changeDevice(device, request.get("token").getAsString(), device.get("userID"));
                } else if (parts[1].equals("logout")) {
                    answer = changeDevice(device, (String) device.get("token"), null);
                } else if (parts[1].equals("login")) {
                    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                    if (authorization != null && authorization.matches("Bearer .+")) {
                        Integer userId = userIds.computeIfAbsent(authorization.substring("Bearer ".length()), token -> userIds.size() + 1);
                        answer = changeDevice(device, (String) device.get("token"), userId);
                    } else {
                        status = 401;
                    }
                } else {
                    status = 404;
                }
            } else if (method.equals("POST") && path.endsWith("/audience/")) {
                String apiToken = exchange.getRequestHeaders().getFirst("X-Api-Token");
                if (Files.readAllLines(Paths.get("stubs", "audience-tokens.txt")).contains(apiToken)) {
                    answer = audience(request,
                            "https://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - "/audience/".length()));
                } else {
                    status = 403;
                }
            } else {
                status = 404;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String changeDevice(Map<String, Object> device, String token, Object userId) {
        device.put("token", token);
        device.put("userID", userId);
        device.put("modified", Instant.now().toString());
        return gson.toJson(device);
    }

    /** Tags made from the payload: the device's name, and its rounded location or "ip" without one. */
    private static String audience(JsonObject payload, String serviceUrl) {
        Map<String, List<String>> mapping = new LinkedHashMap<>();
        mapping.put("device", List.of(payload.get("deviceName").getAsString()));
        mapping.put("location", List.of(payload.has("lat")
                ? payload.get("lat").getAsString() + "," + payload.get("lon").getAsString() : "ip"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("mapping", mapping);
        answer.put("serviceUrl", serviceUrl);
        return gson.toJson(answer);
    }
}

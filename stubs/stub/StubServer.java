package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the app's API servers, for tests and tries on this machine only: a small HTTPS server
 * (plain JDK) that keeps its data in memory, seeded from stubs/seed.txt. The app reaches it through
 * the host names in its code, which the test JVM's hosts file maps to 127.0.0.1.
 *
 * <p>Run on its own from the project folder, after a build has made target/tls/server.p12:
 * {@code java stubs/stub/StubServer.java [port]} (443 by default).
 */
public class StubServer {
    private static final String API = "/OneTMS/v0.1/mobileApis/";
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");

    /** Log entries received by the log API, as sent. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> assignments = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();
    private final Map<String, List<String>> questions = new HashMap<>();
    private final HttpsServer server;

    private StubServer(Path seed, int port, String keystore, char[] password) throws Exception {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 2) continue;
            switch (f[0]) {
                case "user": users.put(f[1], new String[]{f[2], f[3]}); break;
                case "assigned": assignments.put(f[1], f[2]); expiries.put(f[1], inDays(7)); break;
                case "question":
                    questions.computeIfAbsent(f[1], k -> new ArrayList<>()).add("{\"id\":" + q(f[2]) + ",\"text\":" + q(f[3])
                            + ",\"type\":" + q(f[4]) + ",\"options\":" + q(f[5])
                            + (f[6].isEmpty() ? "" : ",\"image\":{\"name\":" + q(f[6]) + ",\"data\":" + q(jpeg()) + "}") + "}");
                    break;
                default: throw new IllegalArgumentException("unknown seed line: " + line);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts with the build's key store (system properties test.server.*, else target/tls). */
    public static StubServer start(int port) throws Exception {
        return new StubServer(Paths.get("stubs", "seed.txt"), port,
                System.getProperty("test.server.keystore", "target/tls/server.p12"),
                System.getProperty("test.server.password", "changeit").toCharArray());
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("stub server listening");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> in = fields(body);
        String path = exchange.getRequestURI().getPath();
        String[] reply;
        synchronized (this) {
            reply = path.startsWith(API) ? api(path.substring(API.length()), in, body, exchange) : null;
        }
        if (reply == null) reply = new String[]{"404", "{\"error\":\"not found\"}"};
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The investigator's APIs: status and JSON body, null for an unknown path. */
    private String[] api(String name, Map<String, String> in, String body, HttpExchange exchange) {
        if (name.equals("generateToken")) {
            String[] user = users.get(in.get("loginId"));
            if (user == null || !user[0].equals(in.get("password"))) return unauthorised();
            String access = UUID.randomUUID().toString(), userToken = UUID.randomUUID().toString();
            tokens.put("access " + access, in.get("loginId"));
            tokens.put("user " + userToken, in.get("loginId"));
            return ok("{\"accessToken\":" + q(access) + ",\"userToken\":" + q(userToken) + "}");
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String login = tokens.get("access " + auth.replaceFirst("^Bearer ", ""));
        if (login == null || !login.equals(tokens.get("user " + exchange.getRequestHeaders().getFirst("user-token")))) {
            return unauthorised();
        }
        String actionId = in.get("actionId");
        switch (name) {
            case "assignSuspiciousCase":
                if (!assignments.containsKey(actionId)) {
                    assignments.put(actionId, login);
                    expiries.put(actionId, inDays(7));
                }
                String assignee = assignments.get(actionId);
                if (assignee.equals(login)) {
                    return ok("{\"result\":\"SUCCESS\",\"assigned\":\"YES\",\"investExpiry\":" + expiries.get(actionId) + "}");
                }
                return ok("{\"result\":\"FAILURE\",\"assigned\":\"NO\",\"assignedLoginId\":" + q(assignee)
                        + ",\"error\":[{\"errCode\":\"ALREADY_ASSIGNED\",\"errMsg\":"
                        + q("Case already assigned to " + users.get(assignee)[1] + " (" + assignee + ")") + "}]}");
            case "getQuestionList":
                return ok("{\"assigned\":" + q(login.equals(assignments.get(actionId)) ? "YES" : "NO") + ",\"caseId\":" + q(in.get("caseId"))
                        + ",\"actionId\":" + q(actionId) + ",\"questions\":["
                        + String.join(",", questions.getOrDefault(in.get("caseId"), List.of())) + "]}");
            case "saveUserLogs":
                logs.add(body);
                return ok("{\"status\":\"SUCCESS\"}");
            default:
                return null;
        }
    }

    private static String[] ok(String json) {
        return new String[]{"200", json};
    }

    private static String[] unauthorised() {
        return new String[]{"401", "{\"error\":\"unauthorised\"}"};
    }

    private static long inDays(int days) {
        return System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
    }

    /** The top-level string, number and boolean fields of a flat JSON object. */
    static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            fields.putIfAbsent(m.group(1), m.group(3) != null
                    ? m.group(3).replace("\\n", "\n").replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\")
                    : m.group(2));
        }
        return fields;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** A small solid JPEG, Base64, for a question's image. */
    private static String jpeg() throws IOException {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 32, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

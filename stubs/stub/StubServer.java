// STAND-IN for the app's API servers, for tests and tries on this machine only (see the class comment and README).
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
import java.security.SecureRandom;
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
    /** The operator's data: banks and their IFSC codes, residents by Aadhaar number. */
    private final Map<String, List<String>> banks = new java.util.LinkedHashMap<>();
    private final Map<String, String[]> residents = new HashMap<>();
    /** OTPs sent, by mobile number (what a phone would receive), and Aadhaar OTPs issued, by transaction. */
    public final Map<String, String> sms = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String[]> aadhaarOtps = new HashMap<>();
    /** eKYC records stored by update-KYC, and meta-transactions received, as sent. */
    public final List<String> kycRecords = Collections.synchronizedList(new ArrayList<>());
    public final List<String> metaTransactions = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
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
                case "bank": banks.put(f[1], List.of(f[2].split(","))); break;
                case "resident": residents.put(f[1], f); break;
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
            reply = path.startsWith(API) ? api(path.substring(API.length()), in, body, exchange) : operator(path.substring(1), in, body);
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

    /** The operator's eKYC APIs (host api.service.example): status and JSON body, null for an unknown path. */
    private String[] operator(String name, Map<String, String> in, String body) {
        String[] resident = residents.get(in.get("aadhaar"));
        switch (name) {
            case "bank/names/1.0":
                return ok("{\"status\":\"SUCCESS\",\"data\":" + array(banks.keySet()) + "}");
            case "bank/ifsc/1.0":
                List<String> codes = banks.get(in.get("bank_name"));
                return ok(codes == null ? "{\"status\":\"FAILURE\"}" : "{\"status\":\"SUCCESS\",\"data\":" + array(codes) + "}");
            case "aadhaar/otp/2.0":
                if (resident == null) {
                    return ok("{\"status\":\"false\",\"errCode\":\"998\",\"errDesc\":\"Invalid Aadhaar Number\",\"mobile\":\"\"}");
                }
                String txn = UUID.randomUUID().toString();
                aadhaarOtps.put(txn, new String[]{resident[1], sendOtp(resident[2])});
                return ok("{\"status\":\"true\",\"errCode\":\"\",\"errDesc\":\"\",\"mobile\":" + q("XXXXXX" + resident[2].substring(6))
                        + ",\"txn\":" + q(txn) + "}");
            case "aadhaar/otp/verify/2.0":
                String[] issued = aadhaarOtps.get(in.get("txn"));
                boolean match = issued != null && issued[0].equals(in.get("aadhaar")) && issued[1].equals(in.get("otp"));
                return auth(match ? resident : null, "400");
            case "aadhaar/faceauth/2.0":
            case "aadhaar/bioauth/2.0":
                String pid = new String(Base64.getMimeDecoder().decode(in.getOrDefault("pidData", "")), StandardCharsets.UTF_8);
                return auth(pid.contains("<PidData") && pid.matches("(?s).*<Data[^>]*>[^<]+</Data>.*") ? resident : null, "300");
            case "operator/updatekyc/1.0":
                for (String field : new String[]{"aadhaar_name", "aadhaar_no", "aadhaar_dob_y", "aadhaar_districtname", "aadhaar_statename",
                        "mobile", "bankName", "ifscCode", "accountNumber"}) {
                    if (in.getOrDefault(field, "").isEmpty()) {
                        return ok("{\"status\":\"FAILURE\",\"message\":" + q(field + " is missing") + "}");
                    }
                }
                kycRecords.add(body);
                return ok("{\"status\":\"SUCCESS\",\"cscid\":" + q("CSC" + (100000 + kycRecords.size())) + "}");
            case "transaction/1.0":
                metaTransactions.add(body);
                return ok("{\"status\":\"true\"}");
            case "otp/sender/2.0":
                sendOtp(in.get("mobile"));
                return ok("{\"status\":\"true\"}");
            case "otp/verify/2.0":
                return ok("{\"status\":" + q(String.valueOf(in.get("otp") != null && in.get("otp").equals(sms.get(in.get("mobile"))))) + "}");
            default:
                return null;
        }
    }

    /** "Sends" a fresh 6-digit OTP to the mobile number: it lands in sms. */
    private String sendOtp(String mobile) {
        String otp = String.format("%06d", random.nextInt(1000000));
        sms.put(mobile, otp);
        return otp;
    }

    /** An authentication reply: the resident's eKYC data, or the error code when there is no match. */
    private static String[] auth(String[] r, String errCode) {
        String ts = String.valueOf(System.currentTimeMillis());
        if (r == null) {
            return ok("{\"status\":\"false\",\"authErrCode\":" + q(errCode) + ",\"code\":\"\",\"ts\":" + q(ts) + "}");
        }
        return ok("{\"status\":\"true\",\"authErrCode\":\"\",\"code\":" + q(UUID.randomUUID().toString()) + ",\"ts\":" + q(ts)
                + ",\"UidData\":{\"uid\":" + q(r[1]) + ",\"tkn\":" + q("tkn-" + r[1].hashCode()) + ",\"pht\":\"" + jpeg()
                + "\",\"poi\":{\"name\":" + q(r[3]) + ",\"gender\":" + q(r[4]) + ",\"dob\":" + q(r[5])
                + "},\"poa\":{\"house\":" + q(r[6]) + ",\"loc\":" + q(r[7]) + ",\"vtc\":" + q(r[8]) + ",\"dist\":" + q(r[9])
                + ",\"pc\":" + q(r[10]) + ",\"state\":" + q(r[11]) + (r[12].isEmpty() ? "" : ",\"co\":" + q(r[12])) + "}}}");
    }

    private static String array(java.util.Collection<String> items) {
        List<String> quoted = new ArrayList<>();
        items.forEach(item -> quoted.add(q(item)));
        return "[" + String.join(",", quoted) + "]";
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

    /** A small solid JPEG, Base64, for a question's image or a resident's photo. */
    private static String jpeg() {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 32, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

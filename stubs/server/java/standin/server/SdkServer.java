package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the embedded SDK's server side, which cannot be had here: its API host (gettoken,
 * getuserinfo, ppbeaconauth), its user-input host, its log host and its S3 bucket, all on one
 * local base URL. Written from what the SDK's request classes send and parse; it is a test
 * source root, not part of the app.
 * <ul>
 * <li>POST /api/gettoken/ issues temporary credentials for an app key listed in
 * data/api/apps.json (HTTP 403 for any other key); S3 requests must carry a valid AWS Signature
 * Version 4 made with them; while the operator's all-stop is on, with status 9999.</li>
 * <li>POST /asns/user/input records the registration of a uuid; POST /api/getuserinfo answers
 * the groups data/api/users.json gives that registration's member_id (its default for others);
 * POST /api/ppbeaconauth finds the PP beacon of the app's ppbeacon_list whose beaconkey begins
 * the packet.</li>
 * <li>POST /ppm2_log/ records each log line.</li>
 * <li>S3: GET /?list-type=2 lists the data folder (ListObjectsV2: prefix, max-keys, continuation
 * token, LastModified from the files); GET /key serves a file, gzipped when the key names
 * "file.gz" and only "file" exists, as raw bytes without Content-Encoding.</li>
 * </ul>
 * Run: {@code java stubs/server/java/standin/server/SdkServer.java [port] [dataDir]}, then point
 * the SDK at the printed base URL (system property pp.server.base.url or manifest meta-data
 * PP_SERVER_BASE_URL).
 */
public final class SdkServer {
    private static final String REGION = "ap-northeast-1";
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    private static final long CREDENTIAL_LIFETIME_MILLIS = 36L * 60 * 60 * 1000;

    private final HttpServer http;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> issued = new ConcurrentHashMap<>(); // key id -> secret, token, expiry
    private final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>(); // by uuid
    private final List<String> logLines = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int maxKeysCap = 1000;
    private volatile boolean allStopped;

    public SdkServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on a free local port. */
    public static SdkServer start(File dataDir) throws IOException {
        return new SdkServer(dataDir, 0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        SdkServer server = new SdkServer(data, port);
        System.out.println("SDK stand-in server at " + server.baseUrl() + " serving " + data.getAbsolutePath());
        System.out.println("Point the SDK at it: -Dpp.server.base.url=" + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Log lines received, in order. */
    public List<String> logLines() {
        return Collections.unmodifiableList(logLines);
    }

    /** The last user-input body of each uuid. */
    public Map<String, Map<String, Object>> registrations() {
        return Collections.unmodifiableMap(registrations);
    }

    /** "METHOD path status" of every request, in order. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    /** Lowers the most keys one list page holds (S3's own limit is 1000). */
    public void setMaxKeys(int cap) {
        maxKeysCap = cap;
    }

    /** The operator's remote all-stop of the SDK: while on, gettoken answers 9999 with its credentials. */
    public void setAllStopped(boolean stopped) {
        allStopped = stopped;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if ("POST".equals(method)) {
                byte[] body = readAll(exchange.getRequestBody());
                if (path.startsWith("/api/gettoken")) {
                    getToken(exchange, parseObject(body));
                } else if (path.startsWith("/api/getuserinfo")) {
                    getUserInfo(exchange, parseObject(body));
                } else if (path.startsWith("/api/ppbeaconauth")) {
                    beaconAuth(exchange, parseObject(body));
                } else if (path.startsWith("/asns/user/input")) {
                    userInput(exchange, parseObject(body));
                } else if (path.startsWith("/ppm2_log")) {
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                        if (!line.isEmpty()) {
                            logLines.add(line);
                        }
                    }
                    send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), null);
                } else {
                    sendJson(exchange, 404, error(404, "no such API"));
                }
            } else if ("GET".equals(method)) {
                s3(exchange, path);
            } else {
                send(exchange, 405, "text/plain", new byte[0], null);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error(4000, "bad request: " + e.getMessage()));
        }
    }

    // ---- API ----

    private int getToken(HttpExchange exchange, Map<String, Object> body) throws IOException {
        if (!knownApp(body.get("app_key"), body.get("app"))) {
            return sendJson(exchange, 403, error(403, "unknown app key"));
        }
        String keyId = "ASIA" + randomText(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
        String secret = randomText(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
        String token = Base64.getEncoder().encodeToString(randomBytes(48));
        long expiry = System.currentTimeMillis() + CREDENTIAL_LIFETIME_MILLIS;
        issued.put(keyId, new String[]{secret, token, String.valueOf(expiry)});
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", allStopped ? 9999 : 2000);
        answer.put("access_key_id", keyId);
        answer.put("secret_access_key", secret);
        answer.put("session_token", token);
        answer.put("expiration", utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(expiry)));
        return sendJson(exchange, 200, answer);
    }

    private int userInput(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object uuid = body.get("uuid");
        if (!(uuid instanceof String) || ((String) uuid).isEmpty() || body.get("os") == null) {
            return sendJson(exchange, 400, error(4000, "os and uuid are required"));
        }
        registrations.put((String) uuid, body);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 2000);
        answer.put("uuid", uuid);
        answer.put("member_id", body.get("member_id"));
        answer.put("segments", body.get("Preset"));
        return sendJson(exchange, 200, answer);
    }

    @SuppressWarnings("unchecked")
    private int getUserInfo(HttpExchange exchange, Map<String, Object> body) throws IOException {
        if (!knownApp(body.get("app_key"), body.get("app"))) {
            return sendJson(exchange, 403, error(403, "unknown app key"));
        }
        // The groups of the member the uuid registered as; a uuid not registered, or a member
        // users.json does not list, gets its "default" (no groups without the file).
        Map<String, Object> registration = registrations.get(String.valueOf(body.get("uuid")));
        File usersFile = new File(dataDir, "api/users.json");
        Map<String, Object> users = usersFile.isFile()
                ? parseObject(Files.readAllBytes(usersFile.toPath())) : new LinkedHashMap<String, Object>();
        Map<String, Object> members = (Map<String, Object>) users.get("members");
        Object profile = members == null || registration == null ? null : members.get(String.valueOf(registration.get("member_id")));
        Map<String, Object> chosen = (Map<String, Object>) (profile != null ? profile : users.get("default"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 2000);
        answer.put("poi_geoareatag_id", chosen == null ? new LinkedHashMap<String, Object>() : chosen.get("poi_geoareatag_id"));
        answer.put("member_group_id", chosen == null ? new ArrayList<Object>() : chosen.get("member_group_id"));
        return sendJson(exchange, 200, answer);
    }

    @SuppressWarnings("unchecked")
    private int beaconAuth(HttpExchange exchange, Map<String, Object> body) throws IOException {
        String appKey = String.valueOf(body.get("app_key"));
        if (!knownApp(appKey, body.get("app"))) {
            return sendJson(exchange, 403, error(403, "unknown app key"));
        }
        byte[] packet;
        try {
            packet = Base64.getDecoder().decode(String.valueOf(body.get("encrypted_packet")));
        } catch (IllegalArgumentException e) {
            packet = new byte[0];
        }
        if (packet.length != 20) {
            return sendJson(exchange, 200, error(4000, "encrypted_packet must hold 20 bytes"));
        }
        String packetHex = hex(packet);
        File list = new File(dataDir, "manager_v2/app_key/" + appKey + "/beacon/ppbeacon_list.json");
        List<Object> beacons = list.isFile()
                ? (List<Object>) parseObject(Files.readAllBytes(list.toPath())).get("data") : new ArrayList<>();
        for (Object item : beacons) {
            Map<String, Object> beacon = (Map<String, Object>) item;
            String beaconKey = String.valueOf(beacon.get("beaconkey")).toLowerCase(Locale.US);
            if (!beaconKey.isEmpty() && packetHex.startsWith(beaconKey)) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status_code", 2000);
                for (String name : new String[]{"product_no", "beaconkey", "hashkey", "beacon_date"}) {
                    answer.put(name, beacon.get(name));
                }
                answer.put("server_date", utc("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return sendJson(exchange, 200, answer);
            }
        }
        return sendJson(exchange, 200, error(4004, "no beacon matches the packet"));
    }

    /** A listed app key, sent from its own package (a ".sandbox" suffix allowed). */
    @SuppressWarnings("unchecked")
    private boolean knownApp(Object appKey, Object app) throws IOException {
        File apps = new File(dataDir, "api/apps.json");
        Object entry = parseObject(Files.readAllBytes(apps.toPath())).get(String.valueOf(appKey));
        if (!(entry instanceof Map)) {
            return false;
        }
        String pkg = String.valueOf(((Map<String, Object>) entry).get("package"));
        return pkg.equals(app) || (pkg + ".sandbox").equals(app);
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", code);
        answer.put("message", message);
        return answer;
    }

    // ---- S3 ----

    private int s3(HttpExchange exchange, String rawPath) throws IOException {
        String denial = checkSignature(exchange);
        if (denial != null) {
            return sendXml(exchange, 403, "<Error><Code>" + denial + "</Code><Message>" + denial + "</Message></Error>");
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/".equals(rawPath) && "2".equals(query.get("list-type"))) {
            return list(exchange, query);
        }
        String key = URLDecoder.decode(rawPath.substring(1), "UTF-8");
        File file = key.startsWith("api/") ? null : new File(dataDir, key);
        byte[] bytes = null;
        if (file != null && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        } else if (key.endsWith(".gz") && !key.startsWith("api/")) {
            file = new File(dataDir, key.substring(0, key.length() - 3));
            if (file.isFile()) {
                bytes = gzip(Files.readAllBytes(file.toPath()));
            }
        }
        if (bytes == null) {
            // S3 answers a missing key with 403 to a caller that may not list the bucket.
            return sendXml(exchange, 403, "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>");
        }
        return send(exchange, 200, "binary/octet-stream", bytes, new Date(file.lastModified()));
    }

    private int list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        int maxKeys = Math.min(maxKeysCap, Integer.parseInt(query.getOrDefault("max-keys", "1000")));
        String token = query.get("continuation-token");
        String startAfter = token == null ? "" : new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);

        TreeMap<String, File> objects = new TreeMap<>();
        collect(dataDir, "", objects);
        List<String> page = new ArrayList<>();
        boolean truncated = false;
        for (String key : objects.keySet()) {
            if (!key.startsWith(prefix) || key.compareTo(startAfter) <= 0) {
                continue;
            }
            if (page.size() == maxKeys) {
                truncated = true;
                break;
            }
            page.add(key);
        }
        SimpleDateFormat iso = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        StringBuilder xml = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
        xml.append("<Name>manager-v2-s3</Name><Prefix>").append(escape(prefix)).append("</Prefix>")
                .append("<KeyCount>").append(page.size()).append("</KeyCount>")
                .append("<MaxKeys>").append(maxKeys).append("</MaxKeys>")
                .append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (token != null) {
            xml.append("<ContinuationToken>").append(escape(token)).append("</ContinuationToken>");
        }
        if (truncated) {
            String next = Base64.getEncoder().encodeToString(page.get(page.size() - 1).getBytes(StandardCharsets.UTF_8));
            xml.append("<NextContinuationToken>").append(escape(next)).append("</NextContinuationToken>");
        }
        for (String key : page) {
            File file = objects.get(key);
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (!file.getName().equals(key.substring(key.lastIndexOf('/') + 1))) {
                bytes = gzip(bytes);
            }
            xml.append("<Contents><Key>").append(escape(key)).append("</Key>")
                    .append("<LastModified>").append(iso.format(new Date(file.lastModified()))).append("</LastModified>")
                    .append("<ETag>&quot;").append(md5Hex(bytes)).append("&quot;</ETag>")
                    .append("<Size>").append(bytes.length).append("</Size>")
                    .append("<StorageClass>STANDARD</StorageClass></Contents>");
        }
        xml.append("</ListBucketResult>");
        return sendXml(exchange, 200, xml.toString());
    }

    /** Every file below dir but api/: a .json file is listed gzipped, under its name + ".gz". */
    private static void collect(File dir, String relative, Map<String, File> objects) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = relative + file.getName();
            if (file.isDirectory()) {
                if (!"api/".equals(name + "/")) {
                    collect(file, name + "/", objects);
                }
            } else {
                objects.put(name.endsWith(".json") ? name + ".gz" : name, file);
            }
        }
    }

    /** Null when the request carries a valid signature of credentials issued here, else the S3 error code. */
    private String checkSignature(HttpExchange exchange) {
        try {
            Headers headers = exchange.getRequestHeaders();
            String authorization = headers.getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")) {
                return "AccessDenied";
            }
            Map<String, String> parts = new TreeMap<>();
            for (String part : authorization.substring(17).split(",")) {
                String[] pair = part.trim().split("=", 2);
                parts.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            String[] credential = parts.get("Credential").split("/");
            String[] issue = issued.get(credential[0]);
            if (issue == null) {
                return "InvalidAccessKeyId";
            }
            if (Long.parseLong(issue[2]) < System.currentTimeMillis()) {
                return "ExpiredToken";
            }
            if (!issue[1].equals(headers.getFirst("x-amz-security-token"))) {
                return "InvalidToken";
            }
            String amzDate = headers.getFirst("x-amz-date");
            long skew = Math.abs(utc("yyyyMMdd'T'HHmmss'Z'").parse(amzDate).getTime() - System.currentTimeMillis());
            if (skew > 15 * 60 * 1000 || !amzDate.startsWith(credential[1]) || !REGION.equals(credential[2])
                    || !"s3".equals(credential[3]) || !"aws4_request".equals(credential[4])) {
                return "AuthorizationQueryParametersError";
            }
            String signedHeaders = parts.get("SignedHeaders");
            StringBuilder canonicalHeaders = new StringBuilder();
            for (String name : signedHeaders.split(";")) {
                String value = headers.getFirst(name);
                if (value == null) {
                    return "SignatureDoesNotMatch";
                }
                canonicalHeaders.append(name).append(':').append(value.trim().replaceAll("\\s+", " ")).append('\n');
            }
            TreeMap<String, String> query = new TreeMap<>();
            for (Map.Entry<String, String> entry : parseQuery(exchange.getRequestURI().getRawQuery()).entrySet()) {
                query.put(uriEncode(entry.getKey(), false), uriEncode(entry.getValue(), false));
            }
            StringBuilder canonicalQuery = new StringBuilder();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                canonicalQuery.append(canonicalQuery.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
            String payloadHash = headers.getFirst("x-amz-content-sha256");
            String canonicalRequest = exchange.getRequestMethod() + "\n"
                    + uriEncode(URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8"), true) + "\n"
                    + canonicalQuery + "\n" + canonicalHeaders + "\n" + signedHeaders + "\n"
                    + (payloadHash == null ? EMPTY_SHA256 : payloadHash);
            String scope = credential[1] + "/" + credential[2] + "/" + credential[3] + "/" + credential[4];
            String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
            byte[] key = hmac(("AWS4" + issue[0]).getBytes(StandardCharsets.UTF_8), credential[1]);
            for (int i = 2; i < 5; i++) {
                key = hmac(key, credential[i]);
            }
            String expected = hex(hmac(key, stringToSign));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    String.valueOf(parts.get("Signature")).getBytes(StandardCharsets.UTF_8)) ? null : "SignatureDoesNotMatch";
        } catch (Exception e) {
            return "AccessDenied";
        }
    }

    // ---- helpers ----

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    /** SigV4's URI encoding: all but A-Z a-z 0-9 - _ . ~ (and "/" in a path) as %XX. */
    private static String uriEncode(String value, boolean path) throws IOException {
        String encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        return path ? encoded.replace("%2F", "/") : encoded;
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String randomText(int length, String alphabet) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private int sendJson(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
        return send(exchange, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8), null);
    }

    private int sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        return send(exchange, status, "application/xml", bytes, null);
    }

    private int send(HttpExchange exchange, int status, String type, byte[] body, Date lastModified) throws IOException {
        SimpleDateFormat http = utc("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        headers.set("Date", http.format(new Date()));
        if (lastModified != null) {
            headers.set("Last-Modified", http.format(lastModified));
        }
        // Recorded before the answer goes out, so a caller that has its answer finds it here.
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseObject(byte[] bytes) {
        Object value = new Json(new String(bytes, StandardCharsets.UTF_8)).value();
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("a JSON object was expected");
        }
        return (Map<String, Object>) value;
    }

    /** The little JSON this server reads and writes: objects, arrays, strings, numbers, literals. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    skip();
                    String name = string();
                    skip();
                    expect(':');
                    map.put(name, value());
                    skip();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') {
                    throw new IllegalArgumentException("bad JSON object");
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') {
                    throw new IllegalArgumentException("bad JSON array");
                }
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", at)) {
                at += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", at)) {
                at += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", at)) {
                at += 4;
                return null;
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("bad JSON value at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder builder = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': builder.append('\n'); break;
                        case 't': builder.append('\t'); break;
                        case 'r': builder.append('\r'); break;
                        case 'b': builder.append('\b'); break;
                        case 'f': builder.append('\f'); break;
                        case 'u': builder.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: builder.append(e);
                    }
                } else {
                    builder.append(c);
                }
            }
            return builder.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + (at - 1));
            }
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder builder = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    builder.append(builder.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey())))
                            .append(':').append(write(entry.getValue()));
                }
                return builder.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder builder = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    builder.append(builder.length() > 1 ? "," : "").append(write(item));
                }
                return builder.append(']').toString();
            } else if (value instanceof String) {
                StringBuilder builder = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        builder.append('\\').append(c);
                    } else if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
                }
                return builder.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}

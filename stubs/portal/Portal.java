/*
 * Stand-in for the Web Portal, the dedicated Controller and Elasticsearch, for running and
 * testing the agent. Not the real servers.
 *
 * Run with the JDK 17 source launcher: java stubs/portal/Portal.java --port N [options]
 * It binds to 127.0.0.1 only, prints "Portal stand-in listening on <http|https>://127.0.0.1:<port>"
 * when ready and runs until killed.
 *
 * PROTOCOL
 *
 * Web Portal node routes (API "V2"), HTTP Basic authentication as on the dedicated routes below:
 *   POST /api/v2/nodes              register; must carry Basic "unregistered:" (empty password), else 401.
 *                                   Body: JSON object. Answers 200 {"nodeId":"<n>","password":"<p>"}
 *   PUT  /api/v2/nodes/<id>/status  node status; must carry Basic <id>:<password of that node>; unknown id
 *                                   or wrong password answers 401 {"error":"unauthorized"}. Body: JSON
 *                                   object. Answers 200 with the status reply
 *   GET  /api/v2/nodes/<id>/rules   same Basic check; 200 with the bytes of <data>/rules.armr (empty when
 *                                   missing), Content-Type application/octet-stream
 *
 * Web Portal events routes, authenticated by AWS Signature Version 4. Every such request
 * (HEAD /events/2 included) must carry the headers
 *   X-Org-Id: <org id>            (must equal --org-id)
 *   X-Amz-Date: <yyyyMMdd'T'HHmmss'Z' in UTC>
 *   Authorization: AWS4-HMAC-SHA256 Credential=<access key>/<yyyyMMdd>/<region>/execute-api/aws4_request,
 *       SignedHeaders=host;x-amz-date;x-org-id, Signature=<lowercase hex>
 * The server recomputes the signature with --secret-key and the region and date of the Credential scope:
 *   canonicalRequest = METHOD + "\n" + rawPath + "\n" + "" + "\n"
 *       + "host:" + <Host header value as received> + "\n" + "x-amz-date:" + <X-Amz-Date> + "\n"
 *       + "x-org-id:" + <X-Org-Id> + "\n" + "\n" + "host;x-amz-date;x-org-id" + "\n"
 *       + hex(sha256(request body bytes exactly as received, i.e. before any gunzip))
 *   stringToSign = "AWS4-HMAC-SHA256" + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest))
 *       where scope = yyyyMMdd/region/execute-api/aws4_request
 *   signingKey = kDate = HMAC("AWS4" + secret, yyyyMMdd); kRegion = HMAC(kDate, region);
 *       kService = HMAC(kRegion, "execute-api"); kSigning = HMAC(kService, "aws4_request")
 *   signature = hex(HMAC(kSigning, stringToSign))
 * A missing/wrong org id or a missing/wrong signature answers 403 {"error":"forbidden"}.
 *   HEAD /events/2                  answers 200, no body
 *   POST /events/2                  security events, gzip-compressed when "Content-Encoding: gzip".
 *                                   Decoded body: {"nodeId":"<id>","events":[<event JSON object>, ...]}.
 *                                   Answers 200 {"accepted":<number of events>}
 *   POST /api_discovery/1           API discovery. Body: a JSON array of JSON values. Answers 200 {}
 *
 * Dedicated Controller routes (unversioned API), HTTP Basic authentication, the same as the V2 node routes:
 *   POST /nodes                     register
 *   PUT  /nodes/<id>/status         node status
 *   GET  /nodes/<id>/rules          rules
 *
 * Elasticsearch routes (Basic --es-user:--es-password when given; wrong or missing credentials answer 401):
 *   HEAD /                          answers 200
 *   POST /_bulk                     gzip-compressed when "Content-Encoding: gzip". NDJSON pairs of lines: an
 *                                   action line {"index":{"_index":"<index>", ...}}, then the document line,
 *                                   appended as sent to <data>/elasticsearch/<index>.log. Answers 200
 *                                   {"errors":false,"items":[{"index":{"status":201}}, ... one per document]}
 *
 * Status reply (both APIs): {"registered":true,"assigned":<bool>,"deleted":<bool>,
 *   "rulesMd5":"<lowercase hex md5 of <data>/rules.armr, or of no bytes when missing>",
 *   "apiDiscoveryRequested":<bool>}
 *
 * Nodes are kept in memory: id (sequential from 1), password (16 random hex chars), assigned flag.
 * Malformed JSON answers 400, any other route 404. A body sent with "Content-Encoding: gzip" is
 * gunzipped on every route (the signature covers the compressed bytes).
 *
 * OPTIONS
 *   --port N                         required; 0 picks a free port (the printed line shows it)
 *   --data DIR                       data folder, default portal-data, created if missing
 *   --org-id ID --secret-key KEY     Web Portal auth; without --secret-key the signed routes answer 403;
 *                                    without --org-id any X-Org-Id value is accepted
 *   --es-user U --es-password P      Elasticsearch Basic auth; without --es-user no auth is needed
 *   --keystore FILE --keystore-password PW   serve HTTPS with that PKCS12 (or JKS) keystore
 *   --assign-on-register             every node is assigned to an application as soon as it registers
 *
 * OPERATOR FILES in the data folder, read on every request
 *   rules.armr       the rules served to every node (replace the file to change the rules)
 *   assign-<id>      node <id> is assigned to an application
 *   delete-<id>      node <id> is reported deleted while this file exists
 *   discover-<id>    the next status reply for node <id> has apiDiscoveryRequested:true; then it is deleted
 *   fail-events      POST /events/2 answers 500 {"error":"unavailable"}; POST /_bulk answers 200 with
 *                    "errors":true and every item status 500 (nothing recorded)
 *   fail-discovery   POST /api_discovery/1 answers 500
 *
 * RECORDS in the data folder, one UTF-8 line each
 *   nodes.properties    id=password lines, rewritten on every registration
 *   registrations.log   "<id> <request body>" per registration
 *   status.log          "<id> <request body>" per status request answered 200
 *   events.log          "<nodeId> <event JSON>" per event received on /events/2
 *   api_discovery.log   one line of JSON per element of each received array
 *   elasticsearch/<index>.log   one document line per indexed document
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class Portal {
    private static final String SIGNED_HEADERS = "host;x-amz-date;x-org-id";
    private static final Pattern NODE_ROUTE = Pattern.compile("(/api/v2)?/nodes/([^/]+)/(status|rules)");
    private static final List<String> VALUE_OPTIONS = List.of("port", "data", "org-id", "secret-key", "es-user",
            "es-password", "keystore", "keystore-password");

    private final Map<String, String> options;
    private final Path data;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private record Node(String id, String password, boolean assigned) {
    }

    /** A reply, thrown to end the handling of a request early. */
    @SuppressWarnings("serial")
    private static final class Reply extends Exception {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            super(null, null, false, false);
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private Portal(Map<String, String> options) throws IOException {
        this.options = options;
        this.data = Files.createDirectories(Paths.get(options.getOrDefault("data", "portal-data")));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : "";
            if (name.equals("assign-on-register")) {
                options.put(name, "true");
            } else if (VALUE_OPTIONS.contains(name) && i + 1 < args.length) {
                options.put(name, args[++i]);
            } else {
                System.err.println("unknown or incomplete option " + args[i] + "; see the top of Portal.java");
                System.exit(2);
            }
        }
        if (!options.containsKey("port")) {
            System.err.println("--port is required; see the top of Portal.java");
            System.exit(2);
        }
        Portal portal = new Portal(options);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(options.get("port")));
        HttpServer server;
        if (options.containsKey("keystore")) {
            char[] password = options.getOrDefault("keystore-password", "").toCharArray();
            KeyStore keyStore;
            try {
                keyStore = loadKeyStore("PKCS12", options.get("keystore"), password);
            } catch (IOException | GeneralSecurityException e) {
                keyStore = loadKeyStore("JKS", options.get("keystore"), password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", portal::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Portal stand-in listening on " + (server instanceof HttpsServer ? "https" : "http")
                + "://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static KeyStore loadKeyStore(String type, String file, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestBody().readAllBytes());
        } catch (Reply r) {
            reply = r;
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
            reply = json(500, "{\"error\":" + Json.quote(String.valueOf(e)) + "}");
        }
        try {
            if (reply.type != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            boolean noBody = reply.body.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
            if (!noBody) {
                ex.getResponseBody().write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String method, String path, byte[] raw) throws Exception {
        String esUser = options.get("es-user");
        String esPassword = options.getOrDefault("es-password", "");
        switch (method + " " + path) {
            case "HEAD /":
                checkBasic(ex, esUser, esPassword);
                return new Reply(200, null, new byte[0]);
            case "POST /_bulk":
                checkBasic(ex, esUser, esPassword);
                return bulk(body(ex, raw));
            case "POST /api/v2/nodes":
            case "POST /nodes":
                checkBasic(ex, "unregistered", "");
                return register(body(ex, raw));
            case "HEAD /events/2":
                checkSignature(ex, raw);
                return new Reply(200, null, new byte[0]);
            case "POST /events/2":
                checkSignature(ex, raw);
                return events(body(ex, raw));
            case "POST /api_discovery/1":
                checkSignature(ex, raw);
                return discovery(body(ex, raw));
            default:
                break;
        }
        Matcher m = NODE_ROUTE.matcher(path);
        if (m.matches() && method.equals(m.group(3).equals("status") ? "PUT" : "GET")) {
            Node node;
            synchronized (nodes) {
                node = nodes.get(m.group(2));
            }
            checkBasic(ex, m.group(2), node == null ? null : node.password);
            return m.group(3).equals("rules") ? new Reply(200, "application/octet-stream", rules())
                    : status(node, body(ex, raw));
        }
        throw json(404, "{\"error\":\"not found\"}");
    }

    /** Checks HTTP Basic credentials: a null user needs none, a null password accepts none. */
    private static void checkBasic(HttpExchange ex, String user, String password) throws Reply {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String given = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                given = null;
            }
        }
        if (user != null && (password == null || !(user + ":" + password).equals(given))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
            throw json(401, "{\"error\":\"unauthorized\"}");
        }
    }

    private void checkSignature(HttpExchange ex, byte[] raw) throws Exception {
        Headers headers = ex.getRequestHeaders();
        String org = headers.getFirst("X-Org-Id");
        String date = headers.getFirst("X-Amz-Date");
        String auth = headers.getFirst("Authorization");
        String secret = options.get("secret-key");
        Map<String, String> parts = new HashMap<>();
        if (auth != null && auth.startsWith("AWS4-HMAC-SHA256 ")) {
            for (String part : auth.substring(17).split(",")) {
                String[] pair = part.trim().split("=", 2);
                parts.put(pair[0], pair.length == 2 ? pair[1] : "");
            }
        }
        String[] scope = parts.getOrDefault("Credential", "").split("/", -1);
        Reply forbidden = json(403, "{\"error\":\"forbidden\"}");
        // This stub never checks the access key or how old X-Amz-Date is, and accepts any date.
        // AWS rejects a request whose timestamp is too far from its own clock.
        if (secret == null || org == null || date == null || !org.equals(options.getOrDefault("org-id", org))
                || scope.length != 5 || !scope[3].equals("execute-api") || !scope[4].equals("aws4_request")
                || !SIGNED_HEADERS.equals(parts.get("SignedHeaders")) || !parts.containsKey("Signature")) {
            throw forbidden;
        }
        // In AWS Signature Version 4 the canonical request carries the canonical query string and
        // a normalised path. Here the query line is always empty and the raw path is used as
        // received, so a query string is never signed.
        String canonical = ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n\n"
                + "host:" + headers.getFirst("Host") + "\nx-amz-date:" + date + "\nx-org-id:" + org + "\n\n"
                + SIGNED_HEADERS + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(raw));
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + String.join("/", Arrays.copyOfRange(scope, 1, 5))
                + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(utf8(canonical)));
        byte[] key = hmac(utf8("AWS4" + secret), scope[1]);
        key = hmac(hmac(hmac(key, scope[2]), "execute-api"), "aws4_request");
        if (!MessageDigest.isEqual(utf8(hex(hmac(key, toSign))), utf8(parts.get("Signature")))) {
            throw forbidden;
        }
    }

    private Reply register(byte[] body) throws IOException {
        byte[] password = new byte[8];
        random.nextBytes(password);
        Node node;
        synchronized (nodes) {
            String id = Integer.toString(nodes.size() + 1);
            node = new Node(id, hex(password), options.containsKey("assign-on-register"));
            nodes.put(node.id, node);
            StringBuilder properties = new StringBuilder();
            nodes.values().forEach(n -> properties.append(n.id).append('=').append(n.password).append('\n'));
            Files.write(data.resolve("nodes.properties"), utf8(properties.toString()));
            append(data.resolve("registrations.log"), node.id + " " + oneLine(body) + "\n");
        }
        return json(200, "{\"nodeId\":" + Json.quote(node.id) + ",\"password\":" + Json.quote(node.password) + "}");
    }

    private Reply status(Node node, byte[] body) throws Exception {
        boolean assigned = node.assigned || Files.exists(data.resolve("assign-" + node.id));
        boolean deleted = Files.exists(data.resolve("delete-" + node.id));
        boolean discover = Files.deleteIfExists(data.resolve("discover-" + node.id));
        append(data.resolve("status.log"), node.id + " " + oneLine(body) + "\n");
        return json(200, "{\"registered\":true,\"assigned\":" + assigned + ",\"deleted\":" + deleted
                + ",\"rulesMd5\":\"" + hex(MessageDigest.getInstance("MD5").digest(rules()))
                + "\",\"apiDiscoveryRequested\":" + discover + "}");
    }

    private byte[] rules() throws IOException {
        try {
            return Files.readAllBytes(data.resolve("rules.armr"));
        } catch (NoSuchFileException e) {
            return new byte[0];
        }
    }

    private Reply events(byte[] body) throws Exception {
        if (Files.exists(data.resolve("fail-events"))) {
            throw json(500, "{\"error\":\"unavailable\"}");
        }
        Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!(parsed instanceof Map<?, ?> map) || !(map.get("nodeId") instanceof String nodeId)
                || !(map.get("events") instanceof List<?> events)) {
            throw json(400, "{\"error\":\"expected {nodeId, events}\"}");
        }
        StringBuilder lines = new StringBuilder();
        events.forEach(event -> lines.append(nodeId).append(' ').append(Json.write(event)).append('\n'));
        append(data.resolve("events.log"), lines.toString());
        return json(200, "{\"accepted\":" + events.size() + "}");
    }

    private Reply discovery(byte[] body) throws Exception {
        if (Files.exists(data.resolve("fail-discovery"))) {
            throw json(500, "{\"error\":\"unavailable\"}");
        }
        if (!(Json.parse(new String(body, StandardCharsets.UTF_8)) instanceof List<?> elements)) {
            throw json(400, "{\"error\":\"expected a JSON array\"}");
        }
        StringBuilder lines = new StringBuilder();
        elements.forEach(element -> lines.append(Json.write(element)).append('\n'));
        append(data.resolve("api_discovery.log"), lines.toString());
        return json(200, "{}");
    }

    private Reply bulk(byte[] body) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        // In Elasticsearch a delete action has no document line. This stub wants a document after
        // every action, so a bulk body with a delete is answered with 400 or misread.
        if (lines.size() % 2 != 0) {
            throw json(400, "{\"error\":\"expected pairs of action and document lines\"}");
        }
        boolean fail = Files.exists(data.resolve("fail-events"));
        Map<Path, StringBuilder> logs = new LinkedHashMap<>();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < lines.size(); i += 2) {
            Object action = Json.parse(lines.get(i));
            Json.parse(lines.get(i + 1));
            if (!(action instanceof Map<?, ?> map) || map.size() != 1
                    || !(map.values().iterator().next() instanceof Map<?, ?> meta)
                    || !(meta.get("_index") instanceof String index) || !index.matches("[^/\\\\]+")) {
                throw json(400, "{\"error\":\"bad action line\"}");
            }
            logs.computeIfAbsent(data.resolve("elasticsearch").resolve(index + ".log"), p -> new StringBuilder())
                    .append(lines.get(i + 1)).append('\n');
            // Elasticsearch answers 200 for an item that overwrites an existing document and adds
            // _index, _id and result to each item. This stub gives every item 201 and nothing but
            // the status.
            items.append(i == 0 ? "{" : ",{").append(Json.quote((String) map.keySet().iterator().next()))
                    .append(":{\"status\":").append(fail ? 500 : 201).append("}}");
        }
        if (!fail) {
            for (Map.Entry<Path, StringBuilder> log : logs.entrySet()) {
                Files.createDirectories(log.getKey().getParent());
                append(log.getKey(), log.getValue().toString());
            }
        }
        return json(200, "{\"errors\":" + fail + ",\"items\":[" + items + "]}");
    }

    /** The request body, gunzipped when the request says "Content-Encoding: gzip". */
    private static byte[] body(HttpExchange ex, byte[] raw) throws Reply {
        if (!"gzip".equalsIgnoreCase(String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding")).trim())) {
            return raw;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw json(400, "{\"error\":\"bad gzip body\"}");
        }
    }

    private static synchronized void append(Path file, String lines) throws IOException {
        Files.write(file, utf8(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String oneLine(byte[] body) {
        return new String(body, StandardCharsets.UTF_8).replaceAll("\r\n|\r|\n", " ");
    }

    private static Reply json(int code, String json) {
        return new Reply(code, "application/json", utf8(json));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(utf8(text));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** A minimal JSON reader (into Map, List, String, BigDecimal, Boolean, null) and writer. */
    private static final class Json {
        private static final Pattern TOKEN = Pattern.compile("[ \\t\\r\\n]*(?:([{}\\[\\],:])|(true|false|null)"
                + "|(-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)|(\"))");
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) throws Reply {
            Json p = new Json(text);
            Object value = p.value(p.token());
            if (!text.substring(p.i).matches("[ \\t\\r\\n]*")) {
                throw p.bad();
            }
            return value;
        }

        /** Reads the next token: a punctuation character, a literal, a number, or a string. */
        private Object token() throws Reply {
            Matcher m = TOKEN.matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw bad();
            }
            i = m.end();
            if (m.group(1) != null) {
                return m.group(1).charAt(0);
            } else if (m.group(2) != null) {
                return m.group(2).equals("null") ? null : Boolean.valueOf(m.group(2));
            } else if (m.group(3) != null) {
                return new BigDecimal(m.group(3));
            }
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = i < s.length() ? s.charAt(i++) : '\0';
                if (c == '"') {
                    return b.toString();
                } else if (c < 0x20) {
                    throw bad();
                } else if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = i < s.length() ? s.charAt(i++) : '\0';
                if (e != '\0' && "\"\\/bfnrt".indexOf(e) >= 0) {
                    b.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e)));
                } else if (e == 'u' && s.length() >= i + 4 && s.substring(i, i + 4).matches("\\p{XDigit}{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    throw bad();
                }
            }
        }

        /** Turns a token into a value, reading the rest of an object or array. */
        private Object value(Object token) throws Reply {
            if (!(token instanceof Character c)) {
                return token;
            } else if (c != '{' && c != '[') {
                throw bad();
            }
            Character end = c == '{' ? '}' : ']';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            int count = 0;
            for (Object next = token(); !end.equals(next); next = token(), count++) {
                if (count > 0 && !Character.valueOf(',').equals(next)) {
                    throw bad();
                }
                next = count > 0 ? token() : next;
                if (c == '[') {
                    list.add(value(next));
                } else if (next instanceof String key && Character.valueOf(':').equals(token())) {
                    map.put(key, value(token()));
                } else {
                    throw bad();
                }
            }
            return c == '{' ? map : list;
        }

        private Reply bad() {
            return json(400, "{\"error\":\"malformed JSON near offset " + i + "\"}");
        }

        static String write(Object value) {
            if (value instanceof Map<?, ?> map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                map.forEach((k, v) -> j.add(quote((String) k) + ":" + write(v)));
                return j.toString();
            } else if (value instanceof List<?> list) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                list.forEach(v -> j.add(write(v)));
                return j.toString();
            }
            return value instanceof String text ? quote(text) : String.valueOf(value);
        }

        static String quote(String text) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                int k = "\"\\\b\f\n\r\t".indexOf(c);
                if (k >= 0) {
                    b.append('\\').append("\"\\bfnrt".charAt(k));
                } else {
                    b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return b.append('"').toString();
        }
    }
}

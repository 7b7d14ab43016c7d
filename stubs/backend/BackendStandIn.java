// Stand-in for the VPN provider's backend, which can't be had here. It is written from the app's
// callers only (BootstrapRepository/BootstrapParser, ParticipantChatRepository, PushRegistrationManager,
// DiagnosticsActivity, AppUpdateManager, the public node probe) and does the work itself: it serves
// workspace profiles from a data folder, keeps chat messages, push registrations and diagnostics
// reports in memory, and serves the update file with its computed SHA-256. Loopback (127.0.0.1) only.
//
// Run (JDK 17, source-file mode):  java stubs/backend/BackendStandIn.java <port> <data-folder> [tcp-port]
//
//   GET  /app/v1/bootstrap/<token>      profile <data>/<token>.json with placeholders filled; 404 if unknown
//   GET  /app/v1/chat/<token>?limit=&since_id=   room, participant, messages after since_id, latest_id
//   POST /app/v1/chat/<token>           {"text": ...} -> {"message": ...}; add ?as=<name> to post as another participant
//   POST /app/v1/push/register          PushRegistrationManager body; kept per token_or_slug + device_token
//   POST /app/v1/push/unregister
//   POST /api/app/diagnostics           diagnostics report JSON; kept
//   GET|HEAD /files/<name>              a file from <data>/files/
//   GET  /_debug/state                  everything kept above, as JSON
//
// Placeholders in a profile: ${BASE_URL} ${TOKEN} ${TCP_PORT} (a plain TCP listener of this program, so a
// TCP probe connects) ${DEAD_PORT} (a loopback port nothing listens on) and, for a file in <data>/files/,
// ${SHA256:name} ${SIZE:name} ${MTIME_UNIX:name} ${MTIME_ISO:name}.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    static Path data;
    static String baseUrl;
    static int tcpPort;
    static int deadPort;

    // All kept state, guarded by LOCK.
    static final Object LOCK = new Object();
    static long nextMessageId = 1;
    static final Map<String, List<Map<String, Object>>> chats = new TreeMap<>();
    static final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();
    static final List<Object> unregistrations = new ArrayList<>();
    static final List<Object> diagnostics = new ArrayList<>();
    static final Map<String, Integer> bootstrapHits = new TreeMap<>();

    static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Z0-9_]+)(?::([^}]*))?}");
    static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java BackendStandIn.java <port> <data-folder> [tcp-port]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        data = Path.of(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(data)) throw new IllegalArgumentException("not a folder: " + data);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        // A port that was free a moment ago and that nothing here listens on: the unreachable node.
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            deadPort = probe.getLocalPort();
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", BackendStandIn::handle);
        http.setExecutor(Executors.newCachedThreadPool());

        int wantedTcp = args.length > 2 ? Integer.parseInt(args[2]) : (port == 0 ? 0 : port + 1);
        ServerSocket tcp = new ServerSocket(wantedTcp, 50, loopback);
        tcpPort = tcp.getLocalPort();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket ignored = tcp.accept()) {
                    // A connect is all a probe needs; the connection is closed at once.
                } catch (IOException ignored) {
                }
            }
        }, "tcp-listener");
        acceptor.start();

        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        System.out.println("BackendStandIn " + baseUrl + " data=" + data + " tcp_port=" + tcpPort + " dead_port=" + deadPort);
    }

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/app/v1/bootstrap/") && method.equals("GET")) {
                String token = token(path.substring("/app/v1/bootstrap/".length()));
                String body = render(token);
                synchronized (LOCK) {
                    bootstrapHits.merge(token, 1, Integer::sum);
                }
                send(ex, 200, body);
            } else if (path.startsWith("/app/v1/chat/") && (method.equals("GET") || method.equals("POST"))) {
                chat(ex, method, token(path.substring("/app/v1/chat/".length())), query);
            } else if (path.equals("/app/v1/push/register") && method.equals("POST")) {
                Map<String, Object> body = pushBody(ex);
                body.put("registered_at", now());
                synchronized (LOCK) {
                    registrations.put(body.get("token_or_slug") + "|" + body.get("device_token"), body);
                }
                send(ex, 200, Json.write(Map.of("ok", true, "registered", true)));
            } else if (path.equals("/app/v1/push/unregister") && method.equals("POST")) {
                Map<String, Object> body = pushBody(ex);
                boolean removed;
                synchronized (LOCK) {
                    removed = registrations.remove(body.get("token_or_slug") + "|" + body.get("device_token")) != null;
                    body.put("unregistered_at", now());
                    body.put("was_registered", removed);
                    unregistrations.add(body);
                }
                send(ex, 200, Json.write(Map.of("ok", true, "removed", removed)));
            } else if (path.equals("/api/app/diagnostics") && method.equals("POST")) {
                Object report = Json.parse(readBody(ex));
                if (!(report instanceof Map)) throw new HttpError(400, "report must be a JSON object");
                int id;
                synchronized (LOCK) {
                    diagnostics.add(report);
                    id = diagnostics.size();
                }
                send(ex, 200, Json.write(Map.of("ok", true, "id", id)));
            } else if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                Path file = dataFile(path.substring("/files/".length()));
                ex.getResponseHeaders().set("Content-Type",
                        file.toString().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    byte[] bytes = Files.readAllBytes(file);
                    ex.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            } else if (path.equals("/_debug/state") && method.equals("GET")) {
                Map<String, Object> state = new LinkedHashMap<>();
                synchronized (LOCK) {
                    state.put("base_url", baseUrl);
                    state.put("tcp_port", tcpPort);
                    state.put("dead_port", deadPort);
                    state.put("bootstrap_hits", bootstrapHits);
                    state.put("push_registrations", new ArrayList<>(registrations.values()));
                    state.put("push_unregistrations", unregistrations);
                    state.put("diagnostics_count", diagnostics.size());
                    state.put("diagnostics", diagnostics);
                    state.put("chat_messages", chats);
                    send(ex, 200, Json.write(state));
                }
            } else {
                throw new HttpError(404, "no route for " + method + " " + path);
            }
        } catch (HttpError e) {
            sendQuietly(ex, e.status, e.getMessage());
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            sendQuietly(ex, 400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            sendQuietly(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    // ---- chat (ParticipantChatRepository) ----

    @SuppressWarnings("unchecked")
    static void chat(HttpExchange ex, String method, String token, Map<String, String> query) throws IOException {
        Map<String, Object> profile = (Map<String, Object>) Json.parse(render(token));
        Map<String, Object> client = profile.get("client") instanceof Map ? (Map<String, Object>) profile.get("client") : Map.of();
        Map<String, Object> chat = profile.get("chat") instanceof Map ? (Map<String, Object>) profile.get("chat") : Map.of();
        String participantName = firstText(client.get("display_name"), client.get("name"), token);
        Object clientId = client.get("id");
        String roomTitle = firstText(chat.get("title"), participantName);

        if (method.equals("POST")) {
            Object parsed = Json.parse(readBody(ex));
            Object rawText = parsed instanceof Map ? ((Map<String, Object>) parsed).get("text") : null;
            String text = rawText instanceof String ? ((String) rawText).trim() : "";
            if (text.isEmpty()) throw new HttpError(400, "text is required");
            String as = query.getOrDefault("as", "").trim();
            boolean mine = as.isEmpty();
            Map<String, Object> message = new LinkedHashMap<>();
            synchronized (LOCK) {
                message.put("id", nextMessageId++);
                message.put("sender_client_id", mine ? clientId : null);
                message.put("sender_display_name", mine ? participantName : as);
                message.put("text", text);
                message.put("sent_at", now());
                message.put("mine", mine);
                chats.computeIfAbsent(token, k -> new ArrayList<>()).add(message);
            }
            send(ex, 201, Json.write(Map.of("message", message)));
            return;
        }

        long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0L;
        int limit = query.containsKey("limit") ? Math.max(1, Math.min(200, Integer.parseInt(query.get("limit")))) : 60;
        List<Map<String, Object>> page = new ArrayList<>();
        long latestId;
        synchronized (LOCK) {
            List<Map<String, Object>> all = chats.getOrDefault(token, List.of());
            if (sinceId > 0) {
                for (Map<String, Object> m : all) {
                    if ((long) m.get("id") > sinceId && page.size() < limit) page.add(m);
                }
            } else {
                page.addAll(all.subList(Math.max(0, all.size() - limit), all.size()));
            }
            // The cursor the app keeps: the last message handed out, else the room's latest.
            List<Map<String, Object>> basis = page.isEmpty() ? all : page;
            latestId = basis.isEmpty() ? 0L : (long) basis.get(basis.size() - 1).get("id");
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("room", Map.of("id", token, "title", roomTitle));
        Map<String, Object> participant = new LinkedHashMap<>();
        participant.put("client_id", clientId);
        participant.put("display_name", participantName);
        response.put("participant", participant);
        response.put("messages", page);
        response.put("latest_id", latestId);
        String body;
        synchronized (LOCK) {
            body = Json.write(response);
        }
        send(ex, 200, body);
    }

    // ---- push (PushRegistrationManager) ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> pushBody(HttpExchange ex) throws IOException {
        Object parsed = Json.parse(readBody(ex));
        if (!(parsed instanceof Map)) throw new HttpError(400, "body must be a JSON object");
        Map<String, Object> body = (Map<String, Object>) parsed;
        String token = body.get("token_or_slug") instanceof String ? (String) body.get("token_or_slug") : "";
        String device = body.get("device_token") instanceof String ? (String) body.get("device_token") : "";
        if (token.isBlank() || device.isBlank()) throw new HttpError(400, "token_or_slug and device_token are required");
        profileFile(token); // 404 for a token with no profile
        return body;
    }

    // ---- profiles and files ----

    static String token(String raw) {
        if (!TOKEN.matcher(raw).matches()) throw new HttpError(404, "unknown token");
        return raw;
    }

    static Path profileFile(String token) {
        Path file = data.resolve(token(token) + ".json");
        if (!Files.isRegularFile(file)) throw new HttpError(404, "unknown token");
        return file;
    }

    static Path dataFile(String name) {
        Path dir = data.resolve("files");
        Path file = dir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) throw new HttpError(404, "no such file: " + name);
        return file;
    }

    static String render(String token) throws IOException {
        String raw = Files.readString(profileFile(token), StandardCharsets.UTF_8);
        Matcher m = PLACEHOLDER.matcher(raw);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(placeholder(m.group(1), m.group(2), token)));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String placeholder(String name, String arg, String token) throws IOException {
        switch (name) {
            case "BASE_URL": return baseUrl;
            case "TOKEN": return token;
            case "TCP_PORT": return Integer.toString(tcpPort);
            case "DEAD_PORT": return Integer.toString(deadPort);
            case "SHA256": return sha256(dataFile(String.valueOf(arg)));
            case "SIZE": return Long.toString(Files.size(dataFile(String.valueOf(arg))));
            case "MTIME_UNIX": return Long.toString(Files.getLastModifiedTime(dataFile(String.valueOf(arg))).toInstant().getEpochSecond());
            case "MTIME_ISO": return Files.getLastModifiedTime(dataFile(String.valueOf(arg))).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
            default: throw new IllegalStateException("unknown placeholder ${" + name + "} in profile " + token);
        }
    }

    static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers ----

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String firstText(Object... values) {
        for (Object v : values) {
            if (v instanceof String && !((String) v).isBlank()) return (String) v;
        }
        return "";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendQuietly(HttpExchange ex, int status, String error) {
        try {
            send(ex, status, Json.write(Map.of("error", String.valueOf(error))));
        } catch (IOException ignored) {
        }
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing text in JSON at " + p.i);
            return value;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                ws();
                if (eat('}')) return map;
                do {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                } while (eat(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                if (eat(']')) return list;
                do {
                    list.add(value());
                    ws();
                } while (eat(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' in JSON at " + start);
            if (number.matches("-?\\d{1,18}")) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    case '"': case '\\': case '/': b.append(e); break;
                    default: throw new IllegalArgumentException("bad escape in JSON at " + i);
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("expected '" + c + "' in JSON at " + i);
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Iterable) {
                b.append('[');
                boolean first = true;
                for (Object item : (Iterable<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, item);
                }
                b.append(']');
            } else {
                write(b, v.toString());
            }
        }
    }
}

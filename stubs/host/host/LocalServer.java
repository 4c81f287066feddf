// Stand-in for the store's site API (token save, social register, action reports, images) and its news API; local only (127.0.0.1).
package host;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

/**
 * Serves, on 127.0.0.1:port:
 * POST /uag/?process=save_mobile_token (JSON body, X-Auth = hex SHA-256 of the token),
 * POST /<location>/register/ (multipart form: process, access_token, confirm_email, usid...),
 * any request carrying an {@code action} query parameter (recorded),
 * GET /images/<name>.png|.jpg (generated), GET /<lang>/api/articles/latest (from news.json).
 * Data is read from {@code stubs/data} (or the system property {@code stubs.data}) on each request.
 */
public final class LocalServer {
    /**
     * Runs one JDK HTTP server per port per JVM. Its threads and stores sit in an Object array
     * kept in system properties under KEY plus the port, so start on a port already serving wraps
     * that same array, and every handle shares the tokens, actions, requests, confirmations,
     * pending cookies and counter. Each request is logged, then routed by handle to the token,
     * sign-up, image or news code, which answers through json or send.
     */
    private static final String KEY = "host.LocalServer@";   // System property -> Object[] state of the server on a port

    private final int port;
    private final Object[] state;   // JDK types only, so Robolectric sandboxes (other class loaders) can share one server
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> tokens;
    private final List<String> actions, requests;
    private final Set<String> confirmed;            // user ids confirmed in memory
    private final Map<String, String> pending;      // pending cookie -> user id
    private final AtomicInteger counter;

    /** Binds and starts a new server on 127.0.0.1:port (fails if the port is taken; see {@link #start(int)}). */
    public LocalServer(int port) throws IOException {
        this(port, new Object[] {HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0),
                Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "local-server"); t.setDaemon(true); return t; }),
                new ConcurrentHashMap<String, String>(), new CopyOnWriteArrayList<String>(), new CopyOnWriteArrayList<String>(),
                ConcurrentHashMap.<String>newKeySet(), new ConcurrentHashMap<String, String>(), new AtomicInteger()});
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    @SuppressWarnings("unchecked")
    private LocalServer(int port, Object[] s) {
        this.port = port; this.state = s;
        server = (HttpServer) s[0]; executor = (ExecutorService) s[1]; tokens = (Map<String, String>) s[2];
        actions = (List<String>) s[3]; requests = (List<String>) s[4]; confirmed = (Set<String>) s[5];
        pending = (Map<String, String>) s[6]; counter = (AtomicInteger) s[7];
    }

    /** Starts a server on the port, or returns a handle on the one this JVM already runs there. */
    public static LocalServer start(int port) {
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(KEY + port);
            if (running instanceof Object[]) return new LocalServer(port, (Object[]) running);
            try {
                LocalServer s = new LocalServer(port);
                System.getProperties().put(KEY + port, s.state);
                return s;
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    public static LocalServer start() { return start(8765); }

    public void stop() {
        // Removes the property only while it still holds this server's array, so a newer server's
        // array under the same key stays in place.
        synchronized (System.getProperties()) { System.getProperties().remove(KEY + port, state); }
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() { return port; }
    /** user id (or "G" for a guest) -> last saved push token. */
    public Map<String, String> tokens() { return new TreeMap<>(tokens); }
    /** Reported actions, e.g. "/track/42?action=impression". */
    public List<String> actions() { return new ArrayList<>(actions); }
    /** "METHOD /path?query" of every request, in arrival order. */
    public List<String> requests() { return new ArrayList<>(requests); }
    /** Clears stored tokens, actions, requests, confirmations, pending cookies and counters. */
    public void reset() { tokens.clear(); actions.clear(); requests.clear(); confirmed.clear(); pending.clear(); counter.set(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String path = uri.getPath(), method = ex.getRequestMethod();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            requests.add(method + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (cookie == null ? "" : " [Cookie: " + cookie + "]"));
            Map<String, String> query = parseQuery(uri.getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            // A query with action wins over every other route, so even a /uag/ or /register/
            // request carrying it is only recorded and answered ok.
            if (query.containsKey("action")) {
                actions.add(path + "?" + uri.getQuery());
                json(ex, 200, ok());
            } else if (path.equals("/uag/") && "save_mobile_token".equals(query.get("process"))) {
                if (!method.equals("POST")) json(ex, 405, error("POST only"));
                else saveToken(ex, body);
            } else if (path.endsWith("/register/") && method.equals("POST")) {
                register(ex, body);
            } else if (path.startsWith("/images/") && method.equals("GET") && path.matches(".*\\.(png|jpe?g)$")) {
                image(ex, path);
            } else if (path.matches("/[A-Za-z-]+/api/articles/latest/?") && method.equals("GET")) {
                news(ex, path.split("/")[1].toLowerCase());
            } else {
                json(ex, 404, obj("error", "Not found", "path", path));
            }
        } catch (RuntimeException e) {
            // Answers 500 only when no status was sent yet; getResponseCode is -1 until then, and
            // a second sendResponseHeaders would throw.
            if (ex.getResponseCode() == -1) json(ex, 500, error(String.valueOf(e)));
        }
    }

    private void saveToken(HttpExchange ex, byte[] body) throws IOException {
        JsonObject in;
        try { in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException e) { json(ex, 400, error("Bad JSON")); return; }
        String token = str(in, "token");
        if (token != null && !token.isEmpty()) {
            if (!sha256Hex(token).equals(ex.getRequestHeaders().getFirst("X-Auth"))) { json(ex, 403, error("Bad X-Auth")); return; }
            String user = str(in, "user_id");
            tokens.put(user == null || user.isEmpty() ? "G" : user, token);
        }
        json(ex, 200, ok());
    }

    private void register(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> form = parseForm(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String process = form.get("process");
        String field = "registerFromGoogle".equals(process) ? "google_token" : "registerFromFacebook".equals(process) ? "facebook_token" : null;
        if (field == null) { json(ex, 400, error("Unknown process")); return; }
        // By access_token for this provider; a request without one (the e-mail code) finds the user by the pending cookie.
        String access = form.get("access_token"), pendingId = access == null ? pending.get(cookies(ex).getOrDefault("pending", "")) : null;
        JsonObject user = null;
        for (JsonElement u : readJson("users.json").getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            if (access != null ? access.equals(str(o, field)) : str(o, "id").equals(pendingId)) user = o;
        }
        if (user == null) { json(ex, 200, error("Unknown account")); return; }
        String id = str(user, "id");
        boolean emailOk = confirmed.contains(id) || bool(user, "email_confirmed");
        String code = form.get("confirm_email");
        Headers out = ex.getResponseHeaders();
        // An unconfirmed user's first call, without confirm_email, only gets a pending cookie. The
        // next call with confirm_email gets sid and sso_token if the code matches, and without
        // access_token it finds the user through that cookie. For user 7 on a fresh counter this
        // gives pending-7-1, then sess-7-2 and sso-7-2.
        if (!emailOk && code == null) {
            String p = "pending-" + id + "-" + counter.incrementAndGet();
            pending.put(p, id);
            out.add("Set-Cookie", "pending=" + p + "; Path=/");
            json(ex, 200, obj("success", true, "need_email", "Enter the code we sent to " + mask(str(user, "email"))));
            return;
        }
        if (!emailOk) {
            if (!code.equals(str(user, "code"))) { json(ex, 200, error("Wrong code")); return; }
            confirmed.add(id);
            out.add("Set-Cookie", "pending=; Path=/; Max-Age=0");
        } else if (bool(user, "two_factor")) {
            json(ex, 200, obj("redirect", "two-factor auth"));
            return;
        }
        int n = counter.incrementAndGet();
        out.add("Set-Cookie", "sid=sess-" + id + "-" + n + "; Path=/; HttpOnly");
        json(ex, 200, obj("ok", true, "user_id", id, "sso_token", "sso-" + id + "-" + n));
    }

    private static String mask(String email) {   // a***@example.com
        return email == null || !email.contains("@") ? "your e-mail address" : email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    /** multipart/form-data (boundary from the header, or from the body's first line) or urlencoded. */
    static Map<String, String> parseForm(String contentType, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        String boundary = null;
        if (contentType != null && contentType.contains("boundary="))
            boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        else if (text.startsWith("--")) boundary = text.substring(2, text.indexOf("\r\n") < 0 ? text.length() : text.indexOf("\r\n"));
        if (boundary == null) return parseQuery(text);
        Map<String, String> form = new LinkedHashMap<>();
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Matcher m = Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (!m.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            form.put(m.group(1), value);
        }
        return form;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String kv : header.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) c.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        return c;
    }

    private void image(HttpExchange ex, String path) throws IOException {
        boolean png = path.endsWith(".png");
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The colour is the low 24 bits of the path's hash, so the same path always gives the same
        // solid colour.
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", bytes);
        send(ex, 200, png ? "image/png" : "image/jpeg", bytes.toByteArray());
    }

    private void news(HttpExchange ex, String lang) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        JsonArray items = new JsonArray();
        for (JsonElement e : readJson("news.json").getAsJsonArray("latestNews")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonElement title = item.get("title");
            if (title != null && title.isJsonObject()) {   // per-language titles, English as fallback
                JsonObject t = title.getAsJsonObject();
                item.add("title", t.has(lang) ? t.get(lang) : t.get("en"));
            }
            if (!item.has("seo_name") && item.has("title")) item.addProperty("seo_name", slug(item.get("title").getAsString()));
            JsonElement ago = item.remove("published_minutes_ago");
            // For example, published_minutes_ago 30 becomes published_at now minus 1800 seconds.
            if (ago != null) item.addProperty("published_at", now - ago.getAsLong() * 60);
            item.addProperty("lang", lang);
            items.add(item);
        }
        json(ex, 200, obj("content", obj("latestNews", items)));
    }

    private static String slug(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static JsonObject readJson(String name) {
        Path file = Paths.get(System.getProperty("stubs.data", "stubs/data"), name);
        try { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
        catch (IOException e) { throw new UncheckedIOException("cannot read " + file.toAbsolutePath(), e); }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String sha256Hex(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String str(JsonObject o, String key) { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    private static boolean bool(JsonObject o, String key) { return "true".equals(str(o, key)); }

    /** obj(k1, v1, k2, v2, ...) with String, Boolean, Number or JsonElement values. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static JsonObject ok() { return obj("ok", true); }
    private static JsonObject error(String msg) { return obj("error", msg); }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("LocalServer on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }
}

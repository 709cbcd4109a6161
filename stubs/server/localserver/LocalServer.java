/*
 * LocalServer: the small working replacement of the app's REST server, on this machine only
 * (JDK com.sun.net.httpserver, bound to the loopback address). This file is the HTTP side:
 * start/stop, request parsing, routing, replies, and the stored files. Endpoint logic is in Api,
 * state in Store.
 *
 * Routes:
 *   /api/v2/...          every endpoint of Constants.URL_* (see Api)
 *   GET /files/...       images the app sent as base64 (avatars, diary covers, day images)
 *   GET /r/NAME          the invite link the app shows: remembers NAME as the referral code of
 *                        this client address, which GET /api/v2/refer/ then returns
 *
 * Run alone:  mvn -q test-compile exec:java -Dexec.classpathScope=test
 *               -Dexec.mainClass=localserver.LocalServer -Dexec.args="PORT DATAFILE"
 * In tests:   LocalServer server = LocalServer.start(0, dataFileOrNull);  server.baseUrl();
 *             server.data() (live read-only data), server.store() (getters);  server.stop();
 *
 * Data file (JSON, every key optional); what the app only reads and never writes:
 * {
 *   "maintenance": false,                          // true -> GET /api/v2/server gives estado 503
 *   "news": [ {"titulo": "...", "description": "...", "link": "https://..." or null,
 *              "created_at": "yyyy-MM-dd HH:mm:ss"} ],          // UTC; default: server start
 *   "ads":  [ {"id": 1, "imagen": "https://... or a path served here, e.g. files/x.png",
 *              "enlace": "https://..."} ],                      // each shown once per account
 *   "accounts": { "someone@example.com": {
 *        "role": "user" | "basic" | "standard" | "unlimited" | "staff",  // default "user"
 *        "active": 1,            // 0 = email not verified: 403 on writes that need it
 *        "f_verified": 0,        // 1 = verified badge
 *        "points": 0,            // base points (activity adds to them)
 *        "name": "...", "password": "...", "lang": "en", "lastLevel": 1 } }
 * }
 * Each "accounts" entry exists from the start (an old account that login-antiguo finds by email
 * or name, and that account/updateuid links to a firebase_uid); role, active, f_verified and
 * points are read from the data on every request.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServer {

    /** Served for an account with no avatar and a diary with no cover: a plain 96x96 square. */
    static final String DEFAULT_IMAGE = "files/default.png";
    private static final byte[] DEFAULT_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAIAAABt+uBvAAAAjklEQVR42u3QIREAAAgEsO+vCIEmIw2QqN0twVI9HKJAkCBBggQJEiQIQYIE"
            + "CRIkSJAgBAkSJEiQIEGCECRIkCBBggQJEoQgQYIECRIkSBCCBAkSJEiQIEEIEiRIkCBBggQJQpAgQYIECRIkCEGCBAkSJEiQIAQJEiRIkCBBggQh"
            + "SJAgQYIECRKEIEGC/iz2KMvutAiHCgAAAABJRU5ErkJggg==");

    /** One request: method, path under /api/v2/ (no trailing slash), and its parameters. */
    static final class Req {
        String method, path, remote;
        final Map<String, String> params = new HashMap<>();   // query string and form body
        JSONObject json;                                       // JSON body, if one came
        byte[] body;

        /** A parameter from the JSON body, else the form body or query; null when absent. */
        String p(String name) {
            if (json != null && json.has(name)) return json.isNull(name) ? null : json.opt(name).toString();
            return params.get(name);
        }
    }

    /** One reply. */
    static final class Res {
        final int status;
        final String contentType;
        final byte[] body;

        Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Res json(int status, Object jsonObjectOrArray) {
            return new Res(status, "application/json; charset=utf-8", jsonObjectOrArray.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String text) {
            return new Res(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Api api;
    private final String baseUrl;
    final String startedAt = Store.now();

    private LocalServer(int port, JSONObject data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://localhost:" + http.getAddress().getPort();
        store = new Store(data);
        store.putFile(DEFAULT_IMAGE, DEFAULT_PNG, "image/png");
        api = new Api(store, this);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on the port (0 = a free one) with the data file at that path (null = no data). */
    public static LocalServer start(int port, String dataFileOrNull) throws IOException {
        JSONObject data;
        try {
            data = dataFileOrNull == null ? new JSONObject()
                    : new JSONObject(new String(Files.readAllBytes(Paths.get(dataFileOrNull)), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("Data file is not a JSON object: " + dataFileOrNull, e);
        }
        return new LocalServer(port, data);
    }

    /** "http://localhost:PORT": the app is pointed at it in place of "https://app.example". */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live read-only data (news, ads, accounts' roles and flags, maintenance); tests may change it. */
    public JSONObject data() {
        return store.data;
    }

    /** The server's state, for tests that check what it holds (plain getters). */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        LocalServer server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("LocalServer listening at " + server.baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) {
        Res res;
        try {
            Req r = read(ex);
            synchronized (store) {
                res = route(r, ex.getRequestURI().getPath());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            res = Res.json(500, Api.obj("message", "Server error: " + t));
        }
        try {
            if (res.contentType != null) ex.getResponseHeaders().set("Content-Type", res.contentType);
            boolean noBody = ex.getRequestMethod().equals("HEAD") || res.body.length == 0;
            if (noBody && res.body.length > 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
            ex.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        r.body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        if (!text.isEmpty() && (type == null || !type.startsWith("application/octet-stream"))) {
            if (text.startsWith("{")) {
                try {
                    r.json = new JSONObject(text);
                } catch (org.json.JSONException e) {
                    r.json = null;
                }
            } else if (type == null || type.contains("x-www-form-urlencoded")) {
                parseForm(text, r.params);
            }
        }
        return r;
    }

    private Res route(Req r, String path) throws Exception {
        if (path.startsWith("/api/v2/")) {
            String p = path.substring("/api/v2/".length());
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            r.path = p;
            return api.handle(r);
        }
        if (path.startsWith("/r/") && r.method.equals("GET")) return api.invite(path.substring(3), r.remote);
        String key = path.startsWith("/") ? path.substring(1) : path;
        if (key.startsWith("files/") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            Store.StoredFile f = store.files.get(key);
            if (f == null) return Res.json(404, Api.obj("message", "Not found"));
            return new Res(200, f.contentType, f.bytes);
        }
        return Res.json(404, Api.obj("message", "Not found: " + r.method + " " + path));
    }
}

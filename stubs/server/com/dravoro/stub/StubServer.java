// Part of the stand-in for the app's REST backend: lifecycle, TLS, routing, envelope.
package com.dravoro.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * In-memory HTTPS server that answers the requests of CCDataService / RestApiHelper.
 * Every JSON reply is {responseCode, responseMessage[, response]}; state lives in {@link Db}.
 */
public final class StubServer {

    /** Who may call a route: OPEN needs nothing, KEYS needs the API-key header, GUEST also checks a token
     *  when one is sent (expired/unknown -> code 6), USER requires a valid token. */
    enum Auth { OPEN, KEYS, GUEST, USER }

    interface Handler { Object handle(Req r) throws Exception; }

    /** An error reply: HTTP status plus the responseCode/responseMessage the client reads. */
    static final class ApiError extends RuntimeException {
        final int http, code;
        ApiError(int http, int code, String message) { super(message); this.http = http; this.code = code; }
        ApiError(int http, String message) { this(http, http, message); }
    }

    /** A reply sent as is (HTML page, image, redirect), not wrapped in the envelope. */
    static final class Raw {
        final int status; final String type; final byte[] body; final Map<String, String> headers = new HashMap<>();
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Raw html(int status, String html) { return new Raw(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
        static Raw redirect(String location) { Raw r = new Raw(303, "text/plain", new byte[0]); r.headers.put("Location", location); return r; }
    }

    /** One parsed request. */
    static final class Req {
        String method, path, host, token;
        Map<String, String> params = new HashMap<>(), query = new LinkedHashMap<>();
        JSONObject body = new JSONObject();
        String rawBody = "";
        Headers headers;
        JSONObject app;          // the App matched by the API keys (null on OPEN routes without keys)
        Long customerId;         // the token's customer, if a valid token was sent

        String p(String name) { return params.get(name); }
        long pl(String name) {
            try { return Long.parseLong(params.get(name)); } catch (NumberFormatException e) { throw new ApiError(404, "Not found: " + params.get(name)); }
        }
        String q(String name) { return query.get(name); }
        int qi(String name, int def) {
            try { return query.containsKey(name) ? Integer.parseInt(query.get(name).trim()) : def; } catch (NumberFormatException e) { throw new ApiError(400, "Bad number for " + name); }
        }
        /** The logged-in customer; 401 when no token was sent. */
        long me() {
            if (customerId == null) throw new ApiError(401, "Login required");
            return customerId;
        }
        /** Checks that {c} / customerId belongs to the token's customer. */
        long own(long c) {
            if (me() != c) throw new ApiError(403, "Not allowed for this customer");
            return c;
        }
        String baseUrl() { return "https://" + (host != null ? host : "localhost:" + port); }
    }

    private static final class Route {
        final String method; final Pattern pattern; final List<String> names; final Auth auth; final Handler handler;
        Route(String method, String path, Auth auth, Handler handler) {
            this.method = method; this.auth = auth; this.handler = handler;
            names = new ArrayList<>();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuffer sb = new StringBuffer();
            while (m.find()) { names.add(m.group(1)); m.appendReplacement(sb, "([^/]+)"); }
            m.appendTail(sb);
            pattern = Pattern.compile(sb.toString());
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    private static HttpsServer server;
    static int port;
    /** Set in System properties by the copy of this class that runs the server, so that copies loaded by other
     *  class loaders in the same JVM (plain JUnit vs Robolectric sandboxes) drive that server instead of a second one. */
    private static final String CONTROL = "com.dravoro.stub.control";

    private StubServer() {}

    static void get(String path, Auth auth, Handler h) { routes.add(new Route("GET", path, auth, h)); }
    static void post(String path, Auth auth, Handler h) { routes.add(new Route("POST", path, auth, h)); }
    static void put(String path, Auth auth, Handler h) { routes.add(new Route("PUT", path, auth, h)); }
    static void delete(String path, Auth auth, Handler h) { routes.add(new Route("DELETE", path, auth, h)); }

    /** Starts the server once (later calls do nothing). Port: -Dstub.port (8443); key store: -Dstub.keystore. */
    public static synchronized void start() {
        if (server != null || remote() != null) return;
        try {
            port = Integer.getInteger("stub.port", 8443);
            if (routes.isEmpty()) {
                Identity.register();
                Stores.register();
                Orders.register();
                Loyalty.register();
                Payments.register();
                Inbox.register();
            }
            synchronized (Db.LOCK) { if (!Db.loaded()) Db.load(); }

            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(projectFile(System.getProperty("stub.keystore", "target/tls/server.p12")))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override public void configure(HttpsParameters params) {
                    SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                    sp.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
                    params.setSSLParameters(sp);
                }
            });
            s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            s.createContext("/", StubServer::exchange);
            s.start();
            server = s;
            System.getProperties().put(CONTROL, (Function<String[], String>) StubServer::control);
            System.out.println("[stub] listening on https://localhost:" + port);
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to start: " + e, e);
        }
    }

    /** Throws the state away and reloads the seed (stubs/server/data.json). */
    public static void reset() { call("reset", null); }

    /** Switches the seeded app between "account", "branded", "partner" and "privileged". */
    public static void setAppType(String appType) { call("setAppType", appType); }

    /** The last verification code sent to a customer, given by id, email or phone (null if none). */
    public static String lastVerificationCode(String identity) { return call("code", identity); }

    /** Makes every issued token expire, so the next call answers responseCode 6. */
    public static void expireSessions() { call("expire", null); }

    /** Changes one field of one stored entity, e.g. set("apps", 1, "minVersionCode", 40) or set("accounts", 3, "_active", 0);
     *  the value is JSON text ("40", "false", "\"x\"", "{...}"). */
    public static void set(String table, long id, String key, String jsonValue) {
        call("set", new JSONArray().put(table).put(id).put(key).put(jsonValue).toString());
    }

    /** Records a notification for a customer, as the backend does when it publishes a promotion or an event
     *  (type "promotional" or "informational"). */
    public static void notify(long customerId, long accountId, String type, String title, String message) {
        call("notify", new JSONArray().put(customerId).put(accountId).put(type).put(title).put(message).toString());
    }

    /** Stores a new entity in a collection (its id is given when it has none), e.g. a past sale in "saleHistory";
     *  the row is JSON text. Answers the id. */
    public static long insert(String table, String jsonRow) {
        return Long.parseLong(call("insert", new JSONArray().put(table).put(jsonRow).toString()));
    }

    /** A copy of one stored collection (e.g. "customers", "orders", "notifications") for assertions. */
    public static JSONArray table(String name) {
        try { return new JSONArray(call("table", name)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @SuppressWarnings("unchecked")
    private static Function<String[], String> remote() {
        Object c = server == null ? System.getProperties().get(CONTROL) : null;
        return c instanceof Function ? (Function<String[], String>) c : null;
    }

    private static String call(String command, String arg) {
        Function<String[], String> r = remote();
        return r != null ? r.apply(new String[]{command, arg}) : control(new String[]{command, arg});
    }

    private static String control(String[] cmd) {
        synchronized (Db.LOCK) {
            switch (cmd[0]) {
                case "reset": Db.load(); return null;
                case "setAppType": Db.all("apps").forEach(a -> Db.set(a, "appType", cmd[1])); return null;
                case "code": return Db.lastCode(cmd[1]);
                case "expire": Db.sessions.values().forEach(s -> s[1] = 0); return null;
                case "notify": try {
                    JSONArray a = new JSONArray(cmd[1]);
                    Db.notify(a.getLong(0), a.getLong(1), a.getString(2), a.getString(3), a.getString(4));
                    return null;
                } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
                case "insert": try {
                    JSONArray a = new JSONArray(cmd[1]);
                    return String.valueOf(Db.insert(a.getString(0), new JSONObject(a.getString(1))).optLong("id"));
                } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
                case "set": try {
                    JSONArray a = new JSONArray(cmd[1]);
                    JSONObject row = Db.get(a.getString(0), a.getLong(1));
                    if (row == null) throw new IllegalArgumentException("No " + a.getString(0) + " " + a.getLong(1));
                    Db.set(row, a.getString(2), new JSONArray("[" + a.getString(3) + "]").get(0));
                    return null;
                } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
                default: return Json.arr(Db.all(cmd[1]).stream().map(Json::wire).collect(Collectors.toList())).toString();
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Resolves a path relative to the project root (the working directory, or two levels above target/test-classes). */
    static File projectFile(String path) {
        File f = new File(path);
        if (f.isAbsolute() || f.exists()) return f;
        try {
            File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File root = classes.getParentFile().getParentFile();
            if (new File(root, path).exists()) return new File(root, path);
        } catch (Exception ignored) { }
        return f;
    }

    // ---------------------------------------------------------------------------------------------------- dispatch

    private static void exchange(HttpExchange ex) {
        Object result;
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod().toUpperCase();
            req.path = ex.getRequestURI().getPath();
            req.headers = ex.getRequestHeaders();
            req.host = req.headers.getFirst("Host");
            parseQuery(ex.getRequestURI().getRawQuery(), req.query);
            req.rawBody = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String type = req.headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !req.rawBody.trim().startsWith("{")) {
                Map<String, String> form = new LinkedHashMap<>();
                parseQuery(req.rawBody, form);
                req.body = new JSONObject(form);
            } else if (!req.rawBody.trim().isEmpty()) {
                try { req.body = new JSONObject(req.rawBody); } catch (Exception e) { throw new ApiError(400, "Body is not a JSON object"); }
            }
            Route route = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(req.method)) continue;
                route = r;
                for (int i = 0; i < r.names.size(); i++) req.params.put(r.names.get(i), m.group(i + 1));
                break;
            }
            if (route == null) throw pathKnown ? new ApiError(405, "Method not allowed") : new ApiError(404, "No such endpoint: " + req.path);
            synchronized (Db.LOCK) {
                authorize(route.auth, req);
                result = route.handler.handle(req);
            }
        } catch (ApiError e) {
            result = e;
        } catch (Exception e) {
            e.printStackTrace();
            result = new ApiError(500, "Server error: " + e);
        }
        try {
            send(ex, result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void authorize(Auth auth, Req r) {
        String keys = r.headers.getFirst("dravoro-api-keys");
        if (keys != null) {
            String key = null, secret = null;
            for (String part : keys.split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals("apikey")) key = kv[1].trim();
                if (kv.length == 2 && kv[0].trim().equals("apisecret")) secret = kv[1].trim();
            }
            for (JSONObject app : Db.all("apps"))
                if (app.optString("apiKey").equals(key) && app.optString("apiSecret").equals(secret)) r.app = app;
        }
        if (auth != Auth.OPEN && r.app == null) throw new ApiError(401, "Invalid API keys");

        String token = r.headers.getFirst("dravoro-auth-token");
        if (token == null || token.isEmpty()) token = r.q("accessToken");
        if (token == null || token.isEmpty()) token = r.body.optString("accessToken", null);
        if (token != null && !token.isEmpty()) {
            r.token = token;
            long[] s = Db.sessions.get(token);
            if (s != null && s[1] > System.currentTimeMillis()) r.customerId = s[0];
            else if (auth == Auth.GUEST || auth == Auth.USER) throw new ApiError(401, 6, "Session expired");
        }
        if (auth == Auth.USER) r.me();
    }

    private static void send(HttpExchange ex, Object result) throws Exception {
        Raw raw;
        if (result instanceof Raw) {
            raw = (Raw) result;
        } else if (result instanceof ApiError) {
            ApiError e = (ApiError) result;
            JSONObject o = new JSONObject();
            o.put("responseCode", e.code);
            o.put("responseMessage", e.getMessage());
            raw = new Raw(e.http, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            JSONObject o = new JSONObject();
            o.put("responseCode", 0);
            o.put("responseMessage", "OK");
            o.put("response", result instanceof JSONObject ? Json.wire((JSONObject) result)
                    : result instanceof JSONArray ? Json.wire((JSONArray) result)
                    : result == null ? new JSONObject() : result);
            raw = new Raw(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        raw.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        if (raw.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(raw.body); }
    }

    private static void parseQuery(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

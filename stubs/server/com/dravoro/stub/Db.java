// Part of the stand-in for the app's REST backend: the in-memory state, the seed loader and shared lookups.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;

/**
 * Collections of JSON entities keyed by name ("customers", "accounts", "items", "orders", ...), loaded from
 * stubs/server/data.json. Keys starting with "_" are server-only and never sent. Callers hold {@link #LOCK}.
 */
final class Db {
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final long SESSION_TTL = 24L * 3600 * 1000;

    private static final Map<String, List<JSONObject>> tables = new HashMap<>();
    private static final Map<String, Long> lastIds = new HashMap<>();
    /** token -> {customerId, expiresAtMillis} */
    static final Map<String, long[]> sessions = new HashMap<>();
    /** customerId -> {code, channel, expiresAt} of the pending verification code */
    static final Map<Long, JSONObject> codes = new HashMap<>();
    static final Map<Long, String> lastCodes = new HashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    private static boolean loaded;
    /** A 480x240 PNG of a brown disc on a clear ground, served as /images/logo.png (the seed's store logo). */
    private static final String LOGO_PNG = "iVBORw0KGgoAAAANSUhEUgAAAeAAAADwCAMAAADvq0eIAAAABlBMVEX///9vTjfADpjnAAAAAXRSTlMAQObYZgAAAjJJREFUeNrt0TEBwwAQxLCUP+kSyJLx/DIE63kkSZIkSZIkSZIkSZIkSfrU7yVXqrKcr9hSPoEL+QAu5Au6jA/wIq7rMj7Ai7iuy/gAL+I8L+K+L+E4L+I8L+K+L+E4L+I8L+K+L+G6L+E4L+K+L+G6L+G6L+E4L+K+L+G6L+G6L+G6L+G6L+G6L+G6L+G6L+G6L+G6L2HAmvYlXPclXPclXPclDFjTvoTrvoTrvoQBa9qXMGBN+xKu+xIGrGlfwoA17Uu47ksYsKZ9CQPWtC9hwALMlzBgwHwJAwYMGPAxX8KANe1LGLAA8yUMGDBgwIAB8yUMWIABA+ZLGDBgwIABAwasri9hwIABAwYMGDBgwIAB8yUMWIABAwYMGDBgwIABAwYswIABAwYMGDBgwIABAwYMGDBgwIABAybMFzBgwIABCzBgwIABE+YLGDBgwIAFmDBfwIABAwYMmDBfwIABCzBhvoABAwZMmC9gwNeE2QEWYMJ8AQMmzBcwYMCAzwhTA6xhYWaANSxMrC3MC7CGhWkB1rAwq7YwKcAaFuYEWMPClNrCjNrChABrWJhPW5hOW5hNW5gMYA0Lc2kLU2kLM2kLE2kL82gL02gLs2gLk2gLc2gLU0gTE2gL+98Wdr8t7H2a2Pe2sOttYc/TxH6nib1uCzudJnY5TexwW9jfNLG3aWJfy8aOpondLBv7mCb2sGzsXhjZtTCyW11lj6rOrkiSJEmSJEmSJEmSJEmSvvUH6Rl6xWAmcZ0AAAAASUVORK5CYII=";

    private Db() {}

    static boolean loaded() { return loaded; }

    // ------------------------------------------------------------------------------------------------ seed

    static void load() {
        try {
            String text = new String(Files.readAllBytes(StubServer.projectFile(System.getProperty("stub.data", "stubs/server/data.json")).toPath()), StandardCharsets.UTF_8);
            JSONObject seed = new JSONObject(text.replace("{base}", "https://localhost:" + Integer.getInteger("stub.port", 8443)));
            relativeDates(seed);
            tables.clear(); lastIds.clear(); sessions.clear(); codes.clear(); lastCodes.clear(); images.clear();
            images.put("logo.png", Base64.getDecoder().decode(LOGO_PNG));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String k = it.next();
                if (seed.opt(k) instanceof JSONArray) tables.put(k, Json.list(seed.getJSONArray(k)));
            }
            JSONObject defaults = seed.optJSONObject("accountDefaults");
            List<JSONObject> accounts = new ArrayList<>();
            for (JSONObject a : all("accounts")) {
                JSONObject full = defaults == null ? a : Json.merge(Json.copy(defaults), a);
                JSONObject extras = Json.child(full, "extras");
                if (extras.optJSONObject("orderSetup") == null) set(extras, "orderSetup", Json.copy(full.optJSONObject("setup")));
                accounts.add(full);
            }
            tables.put("accounts", accounts);
            for (JSONObject c : all("customers")) {
                if (c.has("password")) { setPassword(c, c.getString("password")); c.remove("password"); }
                set(c, "passwordSet", c.has("_pwHash"));
            }
            for (String t : new String[]{"sections", "categories", "items", "modifierGroups", "modifiers"})
                for (JSONObject o : all(t)) Stores.ensureChannelMods(t, o);
            for (JSONObject item : all("items")) {
                JSONArray groups = item.optJSONArray("modifierGroups");
                set(item, "modifierGroupsCount", groups == null ? 0 : groups.length());
            }
            List<JSONObject> past = all("pastOrders");
            tables.remove("pastOrders");
            for (JSONObject p : past) Orders.seedPastOrder(p);
            loaded = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the stub seed: " + e, e);
        }
    }

    /** Seed strings like "now+30d", "now-2h" or "now+15m" become ISO dates, so the seed never goes stale. */
    private static void relativeDates(Object node) throws Exception {
        Pattern p = Pattern.compile("now([+-]\\d+)([dhm])");
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            o.keys().forEachRemaining(keys::add);
            for (String k : keys) {
                Object v = o.get(k);
                if (v instanceof String && p.matcher((String) v).matches()) {
                    Matcher m = p.matcher((String) v);
                    m.matches();
                    long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                    o.put(k, Json.iso(System.currentTimeMillis() + Long.parseLong(m.group(1)) * unit));
                } else relativeDates(v);
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) relativeDates(((JSONArray) node).get(i));
        }
    }

    // ------------------------------------------------------------------------------------------------ tables

    static List<JSONObject> all(String table) { return tables.computeIfAbsent(table, k -> new ArrayList<>()); }

    static List<JSONObject> where(String table, Predicate<JSONObject> test) {
        return all(table).stream().filter(test).collect(Collectors.toList());
    }

    static JSONObject get(String table, Object id) {
        String key = String.valueOf(id);
        for (JSONObject o : all(table)) if (String.valueOf(o.opt("id")).equals(key)) return o;
        return null;
    }

    /** The entity, or a 404 error naming it. */
    static JSONObject must(String table, Object id, String what) {
        JSONObject o = get(table, id);
        if (o == null) throw new StubServer.ApiError(404, what + " " + id + " not found");
        return o;
    }

    static long nextId(String table) {
        long max = lastIds.getOrDefault(table, 0L);
        for (JSONObject o : all(table)) {
            String digits = String.valueOf(o.opt("id")).replaceAll("\\D", "");   // also "pm_12"-style ids
            if (!digits.isEmpty() && digits.length() < 18) max = Math.max(max, Long.parseLong(digits));
        }
        lastIds.put(table, max + 1);
        return max + 1;
    }

    /** Adds the entity, giving it the next numeric id unless it has one. */
    static JSONObject insert(String table, JSONObject o) {
        if (!o.has("id")) set(o, "id", nextId(table));
        all(table).add(o);
        return o;
    }

    static void set(JSONObject o, String key, Object value) { Json.set(o, key, value); }

    // ------------------------------------------------------------------------------------------------ accounts

    static JSONObject account(long id) { return must("accounts", id, "Account"); }

    /** The top-level account that holds loyalty, offers and gift cards for a store. */
    static long root(long accountId) {
        JSONObject a = get("accounts", accountId);
        return a != null && a.optLong("parentAccountId") > 0 ? a.optLong("parentAccountId") : accountId;
    }

    static List<JSONObject> children(long accountId) {
        return where("accounts", a -> a.optLong("parentAccountId") == accountId && a.optInt("_active", 1) == 1);
    }

    /** Whether an entity of account x is visible when the client asks for account a (same, parent or child). */
    static boolean inScope(long x, long a) {
        return x == a || x == root(a) || root(x) == a;
    }

    // ------------------------------------------------------------------------------------------------ customers

    /** Email (case-insensitive) or phone (digits only, last 10 compared), else a numeric customer id. */
    static JSONObject customerByUsername(String userName) {
        if (userName == null || userName.trim().isEmpty()) return null;
        String u = userName.trim();
        if (u.contains("@")) {
            for (JSONObject c : all("customers")) if (c.optString("emailAddress").equalsIgnoreCase(u)) return c;
            return null;
        }
        String digits = lastDigits(u);
        if (!digits.isEmpty())
            for (JSONObject c : all("customers")) if (digits.equals(lastDigits(c.optString("phoneNumber")))) return c;
        return null;
    }

    static String lastDigits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    static JSONObject customer(long id) { return must("customers", id, "Customer"); }

    /** The AccountCustomer link, created (opted in, first visit now) when missing. */
    static JSONObject link(long customerId, long accountId, String channel, String source) {
        for (JSONObject l : all("accountCustomers"))
            if (l.optLong("customerId") == customerId && l.optLong("accountId") == accountId) return l;
        account(accountId);
        return insert("accountCustomers", obj("accountId", accountId, "customerId", customerId, "externalId", "",
                "loyaltyId", "LY" + (100000 + customerId * 100 + accountId), "notes", "", "firstVisitDate", Json.now(),
                "lastActivityDate", Json.now(), "emailOptedin", 1, "smsOptedin", 1, "notificationOptedin", 1, "rank", 0,
                "channel", channel == null ? "Mobile" : channel, "source", source == null ? "Mobile" : source,
                "referredBy", 0, "referralSource", "", "extras", "{}",
                "_points", 0, "_lifetimePoints", 0, "_visits", 0, "_totalSpent", 0));
    }

    static JSONObject findLink(long customerId, long accountId) {
        for (JSONObject l : all("accountCustomers"))
            if (l.optLong("customerId") == customerId && l.optLong("accountId") == accountId) return l;
        return null;
    }

    /** The link that carries the customer's points for a store (kept at the top-level account). */
    static JSONObject loyalty(long customerId, long accountId) { return link(customerId, root(accountId), "Mobile", "Mobile"); }

    static void setPassword(JSONObject customer, String password) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        set(customer, "_pwSalt", Base64.getEncoder().encodeToString(salt));
        set(customer, "_pwHash", hash(password, salt));
        set(customer, "passwordSet", true);
    }

    static boolean checkPassword(JSONObject customer, String password) throws Exception {
        if (!customer.has("_pwHash") || password == null) return false;
        return hash(password, Base64.getDecoder().decode(customer.getString("_pwSalt"))).equals(customer.getString("_pwHash"));
    }

    private static String hash(String password, byte[] salt) throws Exception {
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    static String newToken(long customerId) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        sessions.put(token, new long[]{customerId, System.currentTimeMillis() + SESSION_TTL});
        return token;
    }

    static String lastCode(String identity) {
        JSONObject c = customerByUsername(identity);
        if (c == null && identity != null && identity.matches("\\d+")) c = get("customers", Long.parseLong(identity));
        return c == null ? null : lastCodes.get(c.optLong("id"));
    }

    // ------------------------------------------------------------------------------------------------ events

    /** Adds an in-app notification for a customer (the stand-in for a push message). */
    static void notify(long customerId, long accountId, String type, String title, String message) {
        if (customerId <= 0) return;
        insert("notifications", obj("accountId", accountId, "customerId", customerId, "title", title, "message", message,
                "type", type, "isRead", false, "createdAt", Json.now()));
    }
}

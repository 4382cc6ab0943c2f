// Part of the stand-in for the app's REST backend: small JSON, time and paging helpers.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

final class Json {
    private Json() {}

    /** {k1:v1, k2:v2, ...}; null values are left out (the client reads a JSON null as the string "null"). */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** put without the checked exception; a null value removes the key. */
    static JSONObject set(JSONObject o, String key, Object value) {
        try {
            if (value == null) o.remove(key); else o.put(key, value);
            return o;
        } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    static JSONObject parse(String s) {
        try { return new JSONObject(s); } catch (Exception e) { throw new StubServer.ApiError(400, "Invalid JSON: " + s); }
    }

    /** Deep copy without the server-only keys (those starting with "_") and without nulls. */
    static JSONObject wire(JSONObject o) {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.startsWith("_")) continue;
            Object v = o.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            set(out, k, v instanceof JSONObject ? wire((JSONObject) v) : v instanceof JSONArray ? wire((JSONArray) v) : v);
        }
        return out;
    }

    static JSONArray wire(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            Object v = a.opt(i);
            out.put(v instanceof JSONObject ? wire((JSONObject) v) : v instanceof JSONArray ? wire((JSONArray) v) : v);
        }
        return out;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONArray arr(List<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }

    /** A child object, created when missing. */
    static JSONObject child(JSONObject o, String key) {
        JSONObject c = o.optJSONObject(key);
        if (c == null) { c = new JSONObject(); set(o, key, c); }
        return c;
    }

    /** Deep merge: keys of over win, nested objects are merged. Returns base. */
    static JSONObject merge(JSONObject base, JSONObject over) {
        for (Iterator<String> it = over.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = over.opt(k);
            if (v instanceof JSONObject && base.optJSONObject(k) != null) merge(base.optJSONObject(k), (JSONObject) v);
            else set(base, k, v instanceof JSONObject ? copy((JSONObject) v) : v);
        }
        return base;
    }

    /** Page<T> = {offset, limit, total, data}; echoes the requested offset/limit (limit defaults to everything). */
    static JSONObject page(List<JSONObject> all, StubServer.Req r) {
        int offset = Math.max(0, r.qi("offset", 0));
        int limit = r.qi("limit", all.size());
        List<JSONObject> data = new ArrayList<>();
        for (int i = offset; i < all.size() && i < offset + Math.max(limit, 0); i++) data.add(wire(all.get(i)));
        return obj("offset", offset, "limit", limit, "total", all.size(), "data", arr(data));
    }

    // ------------------------------------------------------------------------------------------------- time

    static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    static String iso(long millis) { return fmt(ISO, millis); }

    static String now() { return iso(System.currentTimeMillis()); }

    /** SaleHistory.saleDate format (UTC). */
    static String saleDate(long millis) { return fmt("yyyy-MM-dd HH:mm:ss", millis); }

    static String fmt(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Parses ISO-8601 (with or without millis / zone) or "yyyy-MM-dd[ HH:mm:ss]" as UTC; -1 when empty or unreadable. */
    static long time(String s) {
        if (s == null || s.trim().isEmpty()) return -1;
        s = s.trim();
        try { return Instant.parse(s).toEpochMilli(); } catch (Exception ignored) { }
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (Exception ignored) { }
        }
        return -1;
    }
}

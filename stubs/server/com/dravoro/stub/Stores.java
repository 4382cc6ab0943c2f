// Part of the stand-in for the app's REST backend: accounts/stores and the catalog.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;
import static com.dravoro.stub.StubServer.ApiError;
import static com.dravoro.stub.StubServer.Auth.GUEST;
import static com.dravoro.stub.StubServer.Auth.KEYS;
import static com.dravoro.stub.StubServer.Req;

final class Stores {
    private Stores() {}

    static void register() {
        StubServer.get("/account/app/appScope", GUEST, r -> Json.page(sorted(Db.children(r.app.optLong("accountId"))), r));
        StubServer.get("/accounts/nameOrCategory", GUEST, Stores::searchStores);
        StubServer.get("/accounts/latitude/{lat}/logitude/{lng}/radius/{radius}", GUEST, Stores::nearBy);
        StubServer.get("/account/pos/clover/externalId/{ext}", GUEST, r -> {
            for (JSONObject a : Db.all("accounts")) if (a.optString("externalId").equalsIgnoreCase(r.p("ext"))) return accountJson(a);
            throw new ApiError(404, "No store with POS id " + r.p("ext"));
        });
        StubServer.get("/account/{a}", GUEST, r -> accountJson(Db.account(r.pl("a"))));
        StubServer.get("/account/{a}/capabilities", KEYS, r -> capabilities(Db.account(r.pl("a"))));
        StubServer.get("/account/{a}/mobileHomePage", KEYS, Stores::homePage);
        StubServer.get("/account/{a}/allowsPartialPayment", GUEST, r ->
                obj("partialPaymentAllowed", Db.account(r.pl("a")).optBoolean("_allowsPartialPayment", true) ? "allowed" : "not_allowed"));

        StubServer.get("/account/{a}/catalog/categories", GUEST, r -> Json.page(catalog("categories", r), r));
        StubServer.get("/account/{a}/catalog/sections", GUEST, r -> Json.page(catalog("sections", r), r));
        StubServer.get("/account/{a}/catalog/modifierGroups", GUEST, r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : catalog("modifierGroups", r)) out.add(groupJson(g, null));
            return Json.page(out, r);
        });
        StubServer.get("/account/{a}/catalog/modifiers", GUEST, r -> Json.page(catalog("modifiers", r), r));
        StubServer.get("/account/{a}/catalog/items", GUEST, Stores::items);
        StubServer.get("/account/{a}/catalog/category/{cat}/channel/{channel}/items", GUEST, Stores::categoryItems);
        StubServer.get("/account/{a}/catalog/item/{item}/channel/{channel}/modifierGroups", GUEST, Stores::itemGroups);
    }

    // ------------------------------------------------------------------------------------------------ accounts, stores

    static JSONObject accountJson(JSONObject a) {
        JSONObject o = Json.wire(a);
        set(o, "capabilities", capabilities(a));
        return o;
    }

    static JSONObject capabilities(JSONObject a) {
        JSONObject c = a.optJSONObject("_capabilities");
        JSONObject o = obj("accountId", a.optLong("id"));
        for (String k : new String[]{"campaigns", "surveys", "onlineOrdering", "mobileOrdering", "machineLearning", "flexibleAccounts"})
            set(o, k, c != null && c.optBoolean(k));
        return o;
    }

    static List<JSONObject> sorted(List<JSONObject> accounts) {
        List<JSONObject> out = new ArrayList<>(accounts);
        out.sort(Comparator.comparingLong(a -> a.optLong("id")));
        List<JSONObject> json = new ArrayList<>();
        for (JSONObject a : out) json.add(accountJson(a));
        return json;
    }

    /** Stores of the app whose name, display name or business category contains the text. */
    static Object searchStores(Req r) {
        String q = r.q("name") == null ? "" : r.q("name").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : Db.children(r.app.optLong("accountId")))
            if ((a.optString("name") + "\n" + a.optString("displayName") + "\n" + a.optString("_businessCategory")).toLowerCase(Locale.ROOT).contains(q)) out.add(a);
        return Json.page(sorted(out), r);
    }

    /** Stores of the app within radius meters, nearest first, with their distance. */
    static Object nearBy(Req r) {
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(r.p("lat")); lng = Double.parseDouble(r.p("lng")); radius = Double.parseDouble(r.p("radius"));
        } catch (NumberFormatException e) { throw new ApiError(400, "Bad coordinates"); }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : Db.children(r.app.optLong("accountId"))) {
            if (a.optDouble("latitude", 0) == 0 && a.optDouble("longitude", 0) == 0) continue;
            double d = meters(lat, lng, a.optDouble("latitude"), a.optDouble("longitude"));
            if (d > radius) continue;
            JSONObject o = accountJson(a);
            set(o, "distance", Math.round(d * 10) / 10.0);
            out.add(o);
        }
        out.sort(Comparator.comparingDouble(o -> o.optDouble("distance")));
        return Json.page(out, r);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** An HTML page about the store (absolute URLs only: the WebView has no base URL). */
    static Object homePage(Req r) {
        JSONObject a = Db.account(r.pl("a"));
        JSONObject setup = a.optJSONObject("setup") == null ? new JSONObject() : a.optJSONObject("setup");
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<style>body{font-family:sans-serif;margin:16px;color:#222}h1{font-size:22px}td{padding:2px 8px}.promo{background:#f4efe6;padding:8px;margin:6px 0;border-radius:6px}</style></head><body>");
        String logo = a.optJSONObject("extras") != null && a.optJSONObject("extras").optJSONObject("general") != null
                ? a.optJSONObject("extras").optJSONObject("general").optString("logo") : "";
        if (logo.startsWith("https://")) h.append("<img src=\"").append(esc(logo)).append("\" alt=\"logo\" style=\"max-width:120px\">");
        h.append("<h1>").append(esc(a.optString("displayName", a.optString("name")))).append("</h1>");
        h.append("<p>").append(esc(String.join(", ", nonEmpty(a.optString("address1"), a.optString("city"), a.optString("state") + " " + a.optString("zip"))))).append("</p>");
        if (!a.optString("phoneNumber").isEmpty()) h.append("<p>Phone: ").append(esc(a.optString("phoneNumber"))).append("</p>");
        h.append("<h2>Hours</h2><table>");
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            boolean closed = setup.optInt(day.toLowerCase(Locale.ROOT) + "Closed", 0) == 1;
            h.append("<tr><td>").append(day).append("</td><td>").append(closed ? "Closed"
                    : esc(setup.optString("businessHoursStart" + day) + " - " + setup.optString("businessHoursEnd" + day))).append("</td></tr>");
        }
        h.append("</table>");
        List<String> promos = new ArrayList<>();
        for (JSONObject o : Db.all("offers"))
            if (o.optString("offerType").equals("Promotion") && Db.inScope(o.optLong("accountId"), a.optLong("id")) && Pricing.live(o))
                promos.add("<div class=\"promo\"><b>" + esc(o.optString("name")) + "</b><br>" + esc(o.optString("description")) + "</div>");
        if (!promos.isEmpty()) h.append("<h2>Promotions</h2>").append(String.join("", promos));
        return h.append("</body></html>").toString();
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        for (String p : parts) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------------------------ catalog

    /** Seed helper: every catalog entity gets a Mobile channelMod built from its own name/description/image. */
    static void ensureChannelMods(String table, JSONObject o) {
        if (o.optJSONArray("channelMods") != null && o.optJSONArray("channelMods").length() > 0) { o.remove("image"); return; }
        String fk = table.equals("items") ? "itemId" : table.equals("modifierGroups") ? "modifierGroupId"
                : table.equals("modifiers") ? "modifierId" : table.equals("categories") ? "categoryId" : "sectionId";
        JSONObject mod = obj("id", o.optLong("id"), fk, o.optLong("id"), "channel", "Mobile", "name", o.optString("name"),
                "description", o.optString("description"), "image", o.optString("image"), "isExcluded", o.optInt("_excluded", 0),
                "sortOrder", o.optInt("sortOrder"));
        o.remove("image");
        set(o, "channelMods", new JSONArray().put(mod));
    }

    static boolean active(JSONObject o) { return o.optInt("_active", 1) == 1; }

    static boolean excluded(JSONObject o) {
        JSONArray mods = o.optJSONArray("channelMods");
        return mods != null && mods.length() > 0 && mods.optJSONObject(0).optInt("isExcluded") == 1;
    }

    /** The store's active entities of one catalog table, sorted by sortOrder then id. */
    static List<JSONObject> catalog(String table, Req r) {
        long a = r.pl("a");
        Db.account(a);
        return entities(table, a, !"0".equals(r.q("active")));
    }

    static List<JSONObject> entities(String table, long a, boolean activeOnly) {
        List<JSONObject> out = Db.where(table, o -> o.optLong("accountId") == a && (!activeOnly || active(o)));
        out.sort(Comparator.<JSONObject>comparingInt(o -> o.optInt("sortOrder")).thenComparingLong(o -> o.optLong("id")));
        return out;
    }

    static JSONObject item(long store, long id) {
        JSONObject it = Db.get("items", id);
        return it != null && it.optLong("accountId") == store ? it : null;
    }

    static JSONObject itemBySku(long store, String sku) {
        for (JSONObject it : Db.all("items")) if (it.optLong("accountId") == store && it.optString("sku").equals(sku)) return it;
        return null;
    }

    static Set<Long> categoryIds(JSONObject item) {
        Set<Long> ids = new HashSet<>();
        for (JSONObject c : Json.list(item.optJSONArray("categories"))) ids.add(c.optLong("id"));
        return ids;
    }

    /** Item JSON with its categories written out in full. */
    static JSONObject itemJson(JSONObject item) {
        JSONObject o = Json.wire(item);
        JSONArray cats = new JSONArray();
        for (long id : categoryIds(item)) {
            JSONObject c = Db.get("categories", id);
            cats.put(c != null ? Json.wire(c) : obj("id", id));
        }
        set(o, "categories", cats);
        return o;
    }

    /** Store items filtered by categories=[..], skus=[..] and name (exact=1 for equality), AND-combined. */
    static Object items(Req r) throws Exception {
        Set<Long> cats = new HashSet<>();
        Set<String> skus = new HashSet<>();
        if (r.q("categories") != null) { JSONArray a = new JSONArray(r.q("categories")); for (int i = 0; i < a.length(); i++) cats.add(a.getLong(i)); }
        if (r.q("skus") != null) { JSONArray a = new JSONArray(r.q("skus")); for (int i = 0; i < a.length(); i++) skus.add(a.getString(i)); }
        String name = r.q("name") == null ? "" : r.q("name").trim().toLowerCase(Locale.ROOT);
        boolean exact = "1".equals(r.q("exact"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : catalog("items", r)) {
            if (excluded(it)) continue;
            if (!cats.isEmpty() && java.util.Collections.disjoint(cats, categoryIds(it))) continue;
            if (!skus.isEmpty() && !skus.contains(it.optString("sku"))) continue;
            String n = it.optString("name").toLowerCase(Locale.ROOT);
            if (!name.isEmpty() && (exact ? !n.equals(name) : !n.contains(name))) continue;
            out.add(itemJson(it));
        }
        return Json.page(out, r);
    }

    /** All active items of a category in one page (Mobile-excluded ones flagged in channelMods). */
    static Object categoryItems(Req r) {
        long cat = r.pl("cat");
        JSONObject c = Db.get("categories", cat);
        if (c == null || c.optLong("accountId") != r.pl("a")) throw new ApiError(404, "Category " + cat + " not found");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : catalog("items", r)) if (categoryIds(it).contains(cat)) out.add(itemJson(it));
        return Json.page(out, r);
    }

    /** The item's modifier groups with the item's min/max overrides and their modifiers. */
    static Object itemGroups(Req r) {
        JSONObject it = item(r.pl("a"), r.pl("item"));
        if (it == null) throw new ApiError(404, "Item " + r.p("item") + " not found");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject link : Json.list(it.optJSONArray("modifierGroups"))) {
            JSONObject g = Db.get("modifierGroups", link.optLong("id"));
            if (g != null && active(g)) out.add(groupJson(g, link));
        }
        return Json.page(out, r);
    }

    static JSONObject groupJson(JSONObject g, JSONObject itemLink) {
        JSONObject o = Json.wire(g);
        if (itemLink != null) {
            if (itemLink.optInt("minRequired") != 0) set(o, "minRequired", itemLink.optInt("minRequired"));
            if (itemLink.optInt("maxAllowed") != 0) set(o, "maxAllowed", itemLink.optInt("maxAllowed"));
        }
        JSONArray mods = new JSONArray();
        for (JSONObject m : modifiers(g)) mods.put(Json.wire(m));
        set(o, "modifiers", mods);
        return o;
    }

    static List<JSONObject> modifiers(JSONObject group) {
        List<JSONObject> out = Db.where("modifiers", m -> m.optLong("groupId") == group.optLong("id") && active(m));
        out.sort(Comparator.<JSONObject>comparingInt(o -> o.optInt("sortOrder")).thenComparingLong(o -> o.optLong("id")));
        return out;
    }
}

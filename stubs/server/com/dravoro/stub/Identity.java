// Part of the stand-in for the app's REST backend: app configuration, login, customers, verification codes, images.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;
import static com.dravoro.stub.StubServer.ApiError;
import static com.dravoro.stub.StubServer.Auth.GUEST;
import static com.dravoro.stub.StubServer.Auth.KEYS;
import static com.dravoro.stub.StubServer.Auth.OPEN;
import static com.dravoro.stub.StubServer.Auth.USER;
import static com.dravoro.stub.StubServer.Req;

/**
 * Registers the login and customer routes with StubServer and answers each one from Db: app
 * configuration and version checks, password login, customer creation and profile edits, store
 * links and their options, customer search, and base64 image uploads that are served back by file
 * name. A code stored by sendCode is checked and removed by verifyCode, and only then may
 * resetPassword change the password without the customer's own token.
 */
final class Identity {
    private Identity() {}

    static void register() {
        StubServer.get("/app/config", OPEN, Identity::config);
        StubServer.get("/app/version/check", OPEN, Identity::versionCheck);
        StubServer.post("/employee/authenticate", KEYS, Identity::authenticate);
        StubServer.get("/customer/username/{u}", KEYS, r -> customerJson(byUsername(r.p("u")), null));
        StubServer.post("/customer/send/verify", KEYS, Identity::sendCode);
        StubServer.post("/customer/verify", KEYS, Identity::verifyCode);
        StubServer.post("/customer/password/reset", KEYS, Identity::resetPassword);
        StubServer.post("/customer", GUEST, Identity::createCustomer);
        StubServer.put("/customer", USER, Identity::updateCustomer);
        StubServer.get("/customer/{c}", USER, Identity::getCustomer);
        StubServer.get("/customer/{c}/summary", USER, Identity::summary);
        StubServer.get("/customer/{c}/account/{a}", USER, r -> {
            r.own(r.pl("c"));
            return customerJson(Db.customer(r.pl("c")), Db.link(r.pl("c"), r.pl("a"), "Mobile", "Mobile"));
        });
        StubServer.get("/customer/{c}/accounts", USER, Identity::customerAccounts);
        StubServer.post("/account/{a}/customer/{c}/deliveryAddress", USER, r -> appendExtra(r, "deliveryAddresses", "deliveryAddress"));
        StubServer.post("/account/{a}/customer/{c}/vehicleInfo", USER, r -> appendExtra(r, "vehicleInfos", "vehicleInfo"));
        StubServer.post("/account/{a}/customer/{c}/updateOptions", USER, Identity::updateOptions);
        StubServer.get("/account/{a}/customers/search", USER, Identity::search);
        StubServer.post("/account/{a}/image", USER, Identity::uploadImage);
        StubServer.get("/images/{file}", OPEN, Identity::image);
    }

    // ------------------------------------------------------------------------------------------------ app configuration, login

    /** The App (by appId, else by API keys) with its flags, and its account. */
    static Object config(Req r) throws Exception {
        JSONObject app = null;
        String appId = r.q("appId");
        for (JSONObject a : Db.all("apps")) if (a.optString("appId").equals(appId)) app = a;
        if (app == null && (appId == null || appId.isEmpty())) app = r.app;
        if (app == null) throw new ApiError(404, "Unknown app " + appId);
        return obj("app", appJson(app), "account", Stores.accountJson(Db.account(app.optLong("accountId"))));
    }

    static JSONObject appJson(JSONObject app) {
        JSONObject o = Json.wire(app);
        String type = app.optString("appType").toLowerCase(Locale.ROOT);
        set(o, "isAccountApp", type.equals("account") || type.equals("branded"));
        set(o, "isBrandedApp", type.equals("branded"));
        set(o, "isPrivilegedApp", type.equals("privileged"));
        set(o, "isPartnerApp", type.equals("partner"));
        return o;
    }

    /** Is this build still supported? */
    static Object versionCheck(Req r) {
        JSONObject app = r.app;
        for (JSONObject a : Db.all("apps")) if (a.optString("appId").equals(r.q("appId"))) app = a;
        if (app == null) throw new ApiError(404, "Unknown app " + r.q("appId"));
        int code = r.qi("versionCode", -1);
        boolean supported = code >= 0 ? code >= app.optInt("minVersionCode")
                : compareVersions(r.q("versionName"), app.optString("minVersionName")) >= 0;
        return obj("isSupported", supported, "minVersionCode", app.optInt("minVersionCode"),
                "minVersionName", app.optString("minVersionName"), "appLink", app.optString("appLink"));
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0, q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseInt(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (Exception e) { return 0; } }

    /** Login with email or phone; 404 unknown user, 401/22 wrong password. */
    static Object authenticate(Req r) throws Exception {
        String userName = r.body.optString("userName", "");
        JSONObject c = Db.customerByUsername(userName);
        if (c == null) throw new ApiError(404, 404, "No account found for " + userName);
        if (!c.optBoolean("passwordSet") || !Db.checkPassword(c, r.body.optString("password", null)))
            throw new ApiError(401, 22, "Invalid username or password");
        String token = Db.newToken(c.optLong("id"));
        return obj("accessToken", token, "customerId", c.optLong("id"), "customer", customerJson(c, null));
    }

    // ------------------------------------------------------------------------------------------------ customers, verification codes, images

    static JSONObject customerJson(JSONObject c, JSONObject link) {
        JSONObject o = Json.wire(c);
        JSONObject extras = Json.child(o, "extras");
        if (!extras.has("deliveryAddresses")) set(extras, "deliveryAddresses", new JSONArray());
        if (!extras.has("vehicleInfos")) set(extras, "vehicleInfos", new JSONArray());
        if (link != null) set(o, "accountCustomer", Json.wire(link));
        return o;
    }

    static JSONObject byUsername(String userName) {
        JSONObject c = Db.customerByUsername(userName);
        if (c == null) throw new ApiError(400, 400, "No customer is registered as " + userName);
        return c;
    }

    /** userId is the customer id; a username is accepted too. */
    private static JSONObject byIdOrUsername(String userId) {
        JSONObject c = userId != null && userId.matches("\\d{1,9}") ? Db.get("customers", Long.parseLong(userId)) : null;
        if (c == null) c = Db.customerByUsername(userId);
        if (c == null) throw new ApiError(404, "Customer " + userId + " not found");
        return c;
    }

    /** A random 6-digit code, kept 10 minutes; "delivered" by printing it. */
    static Object sendCode(Req r) {
        JSONObject c = byIdOrUsername(r.body.optString("userId", null));
        String channel = r.body.optString("channel", "email").toLowerCase(Locale.ROOT);
        boolean phone = channel.equals("phone") || channel.equals("sms");
        String target = phone ? c.optString("phoneNumber") : c.optString("emailAddress");
        if (target.isEmpty()) throw new ApiError(422, "The customer has no " + (phone ? "phone number" : "email address"));
        String code = String.format("%06d", Db.RANDOM.nextInt(1000000));
        long id = c.optLong("id");
        Db.codes.put(id, obj("code", code, "channel", phone ? "phone" : "email", "expiresAt", System.currentTimeMillis() + 10 * 60000L));
        Db.lastCodes.put(id, code);
        // The code is not sent by email or SMS. It is only written to standard output, together
        // with the target address, and it is also kept in Db.lastCodes.
        System.out.println("[stub] verification code for customer " + id + " (" + (phone ? "sms to " : "email to ") + target + "): " + code);
        return new JSONArray();
    }

    /** Checks and consumes the code, marks the channel verified and opens a 15-minute password-reset window. */
    static Object verifyCode(Req r) throws Exception {
        JSONObject c = byIdOrUsername(r.body.optString("userId", null));
        long id = c.optLong("id");
        JSONObject pending = Db.codes.get(id);
        if (pending == null || !pending.optString("code").equals(r.body.optString("verificationToken", "").trim()))
            throw new ApiError(400, "Invalid verification code");
        if (pending.optLong("expiresAt") < System.currentTimeMillis()) {
            Db.codes.remove(id);
            throw new ApiError(400, "The verification code has expired");
        }
        Db.codes.remove(id);
        c.put(pending.optString("channel").equals("phone") ? "phoneStatus" : "emailStatus", "verified");
        c.put("_resetUntil", System.currentTimeMillis() + 15 * 60000L);
        return customerJson(c, null);
    }

    /** Needs the reset window from {@link #verifyCode} or the customer's own token. */
    static Object resetPassword(Req r) throws Exception {
        JSONObject c = byIdOrUsername(r.body.optString("userName", null));
        long id = c.optLong("id");
        boolean allowed = c.optLong("_resetUntil") > System.currentTimeMillis() || (r.customerId != null && r.customerId == id);
        if (!allowed) throw new ApiError(403, "Verify your email or phone first");
        String pw = r.body.optString("newPassword", "");
        if (pw.length() < 6) throw new ApiError(422, "The password must have at least 6 characters");
        Db.setPassword(c, pw);
        c.remove("_resetUntil");
        Db.sessions.entrySet().removeIf(e -> e.getValue()[0] == id && !e.getKey().equals(r.token));
        return new JSONArray();
    }

    /** Registration (with password) or a link to a store (accountId, no password). */
    static Object createCustomer(Req r) throws Exception {
        JSONObject b = r.body;
        String email = b.optString("emailAddress", "").trim(), phone = b.optString("phoneNumber", "").trim();
        boolean registration = b.has("password");
        if (!registration && b.optLong("accountId") <= 0) throw new ApiError(422, "password or accountId is required");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(422, "Invalid email address");
        JSONObject byEmail = email.isEmpty() ? null : Db.customerByUsername(email);
        JSONObject byPhone = phone.isEmpty() ? null : Db.customerByUsername(phone);
        JSONObject c = byEmail != null ? byEmail : byPhone;
        if (registration) {
            if (email.isEmpty() && phone.isEmpty()) throw new ApiError(422, "An email address or phone number is required");
            if (b.optString("password").length() < 6) throw new ApiError(422, "The password must have at least 6 characters");
            if ((byEmail != null && byEmail.optBoolean("passwordSet")) || (byPhone != null && byPhone.optBoolean("passwordSet")))
                throw new ApiError(409, "An account with this email or phone already exists");
            if (byEmail != null && byPhone != null && byEmail != byPhone)
                throw new ApiError(409, "The email and phone belong to different accounts");
        }
        if (c == null) c = Db.insert("customers", newCustomer(email, phone));
        if (registration || !c.optBoolean("passwordSet")) {
            if (b.has("firstName")) c.put("firstName", b.optString("firstName"));
            if (b.has("lastName")) c.put("lastName", b.optString("lastName"));
            if (c.optString("phoneNumber").isEmpty() && !phone.isEmpty()) c.put("phoneNumber", phone);
        }
        if (registration) Db.setPassword(c, b.getString("password"));
        long id = c.optLong("id");
        String channel = b.optString("channel", "Mobile"), source = b.optString("source", "Mobile");
        long accountId = b.optLong("accountId");
        if (accountId <= 0 && r.app != null) accountId = r.app.optLong("accountId");
        JSONObject link = accountId > 0 ? Db.link(id, accountId, channel, source) : null;
        if (registration && accountId > 0) {
            List<JSONObject> stores = Db.children(Db.root(accountId));
            if (stores.size() == 1) Db.link(id, stores.get(0).optLong("id"), channel, source);
        }
        return customerJson(c, link);
    }

    static JSONObject newCustomer(String email, String phone) {
        return obj("firstName", "", "lastName", "", "emailAddress", email, "emailStatus", email.isEmpty() ? "" : "unverified",
                "phoneNumber", phone, "phoneStatus", phone.isEmpty() ? "" : "unverified", "profileImage", "", "gender", "",
                "address1", "", "address2", "", "city", "", "stateOrProvince", "", "zipOrPostalCode", "", "country", "",
                "deliveryAddresses", "", "passwordSet", false,
                "extras", obj("deliveryAddresses", new JSONArray(), "vehicleInfos", new JSONArray()), "_createdAt", Json.now());
    }

    /** The token's customer edits the profile; a changed email/phone is unverified again. */
    static Object updateCustomer(Req r) throws Exception {
        JSONObject in = r.body.optJSONObject("customer");
        if (in == null) throw new ApiError(422, "customer is required");
        if (in.has("id") && in.optLong("id") != r.me()) throw new ApiError(403, "Not allowed for this customer");
        JSONObject c = Db.customer(r.me());
        for (String k : new String[]{"emailAddress", "phoneNumber"}) {
            if (!in.has(k) || in.optString(k).trim().equalsIgnoreCase(c.optString(k))) continue;
            String v = in.optString(k).trim();
            if (k.equals("emailAddress") && !v.isEmpty() && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(422, "Invalid email address");
            JSONObject other = v.isEmpty() ? null : Db.customerByUsername(v);
            if (other != null && other != c) throw new ApiError(409, v + " is already used by another account");
            c.put(k, v);
            c.put(k.equals("emailAddress") ? "emailStatus" : "phoneStatus", v.isEmpty() ? "" : "unverified");
        }
        for (String k : new String[]{"firstName", "lastName", "profileImage", "gender"}) if (in.has(k)) c.put(k, in.optString(k));
        if (in.has("dob")) {
            long t = Json.time(in.optString("dob"));
            if (t < 0) throw new ApiError(422, "Invalid date of birth");
            c.put("dob", Json.iso(t));
        }
        return obj("customer", customerJson(c, null));
    }

    /** The customer; with ?accountId also its AccountCustomer. */
    static Object getCustomer(Req r) {
        long c = r.own(r.pl("c"));
        long a = r.qi("accountId", 0);
        return customerJson(Db.customer(c), a > 0 ? Db.link(c, a, "Mobile", "Mobile") : null);
    }

    /** Points and visits, kept on the top-level account's link. */
    static Object summary(Req r) {
        long c = r.own(r.pl("c"));
        long a = r.qi("accountId", 0);
        if (a <= 0 && r.app != null) a = r.app.optLong("accountId");
        Db.account(a);
        JSONObject l = Db.loyalty(c, a);
        return obj("customerId", c, "accountId", a, "points", l.optLong("_points"), "lifetimePoints", l.optLong("_lifetimePoints"),
                "visits", l.optLong("_visits"), "totalSpent", l.optLong("_totalSpent"), "lastVisitDate", l.optString("lastVisitDate", null));
    }

    /** The stores the customer is linked to. */
    static Object customerAccounts(Req r) {
        long c = r.own(r.pl("c"));
        boolean childOnly = "child_only".equals(r.q("type"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : Db.all("accountCustomers")) {
            if (l.optLong("customerId") != c) continue;
            JSONObject a = Db.get("accounts", l.optLong("accountId"));
            if (a == null || (childOnly && a.optLong("parentAccountId") <= 0)) continue;
            if ("1".equals(r.q("active")) && a.optInt("_active", 1) != 1) continue;
            out.add(Stores.accountJson(a));
        }
        out.sort((x, y) -> Long.compare(x.optLong("id"), y.optLong("id")));
        return Json.page(out, r);
    }

    /** Appends a delivery address / vehicle to customer.extras (no duplicates). */
    static Object appendExtra(Req r, String listKey, String bodyKey) throws Exception {
        long c = r.own(r.pl("c"));
        Db.account(r.pl("a"));
        JSONObject value = r.body.optJSONObject(bodyKey);
        if (value == null) throw new ApiError(422, bodyKey + " is required");
        JSONObject customer = Db.customer(c);
        JSONObject extras = Json.child(customer, "extras");
        JSONArray list = extras.optJSONArray(listKey);
        if (list == null) { list = new JSONArray(); extras.put(listKey, list); }
        JSONArray kept = new JSONArray();
        for (JSONObject o : Json.list(list)) if (!sameFields(o, value)) kept.put(o);
        kept.put(value);
        extras.put(listKey, kept);
        return customerJson(customer, null);
    }

    private static boolean sameFields(JSONObject a, JSONObject b) {
        for (java.util.Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!a.optString(k).trim().equalsIgnoreCase(b.optString(k).trim())) return false;
        }
        return true;
    }

    /** Email/sms/push opt-ins of the store link. */
    static Object updateOptions(Req r) throws Exception {
        long c = r.own(r.pl("c"));
        JSONObject l = Db.link(c, r.pl("a"), "Mobile", "Mobile");
        for (String k : new String[]{"emailOptedin", "smsOptedin", "notificationOptedin"})
            if (r.body.has(k)) l.put(k, r.body.optInt(k, r.body.optBoolean(k) ? 1 : 0) != 0 ? 1 : 0);
        l.put("lastActivityDate", Json.now());
        return l;
    }

    /** Customers linked to the account, by email, phone, lastName or loyaltyId. */
    static Object search(Req r) {
        long a = r.pl("a");
        Db.account(a);
        String type = r.q("searchType") == null ? "" : r.q("searchType"), value = r.q("searchValue") == null ? "" : r.q("searchValue").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : Db.all("accountCustomers")) {
            if (l.optLong("accountId") != a) continue;
            JSONObject c = Db.get("customers", l.optLong("customerId"));
            if (c == null) continue;
            String field;
            switch (type) {
                case "phone": field = Db.lastDigits(c.optString("phoneNumber")); value = Db.lastDigits(value); break;
                case "lastName": field = c.optString("lastName"); break;
                case "loyaltyId": field = l.optString("loyaltyId"); break;
                default: field = c.optString("emailAddress");
            }
            if (!value.isEmpty() && field.toLowerCase(Locale.ROOT).contains(value)) out.add(customerJson(c, l));
        }
        return Json.page(out, r);
    }

    /** Stores a base64 image (data URI) and returns its absolute URL. */
    static Object uploadImage(Req r) {
        if (r.body.has("customerId")) r.own(r.body.optLong("customerId"));
        Db.account(r.pl("a"));
        String data = r.body.optString("img_encoded", "");
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
        byte[] bytes;
        try { bytes = Base64.getMimeDecoder().decode(data); } catch (IllegalArgumentException e) { throw new ApiError(422, "The image is not valid base64"); }
        if (bytes.length == 0 || bytes.length > 5 * 1024 * 1024) throw new ApiError(422, "The image must be between 1 byte and 5 MB");
        String ext = imageType(bytes);
        if (ext == null) throw new ApiError(422, "Not a PNG, JPEG, GIF or WebP image");
        String name = UUID.randomUUID() + "." + ext;
        Db.images.put(name, bytes);
        return obj("imageUrl", r.baseUrl() + "/images/" + name);
    }

    static String imageType(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "jpg";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E') return "webp";
        return null;
    }

    /** Serves an uploaded image. */
    static Object image(Req r) {
        byte[] b = Db.images.get(r.p("file"));
        if (b == null) return StubServer.Raw.html(404, "<html><body>Not found</body></html>");
        String ext = r.p("file").substring(r.p("file").lastIndexOf('.') + 1);
        return new StubServer.Raw(200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), b);
    }
}

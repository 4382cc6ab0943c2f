// Part of the stand-in for the app's REST backend: notifications, device tokens and the client log.
package com.dravoro.stub;

import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.StubServer.ApiError;
import static com.dravoro.stub.StubServer.Auth.OPEN;
import static com.dravoro.stub.StubServer.Auth.USER;

/**
 * Registers routes for a customer's notifications, push device tokens and client log messages, and
 * reads and writes each of them through Db's collections.
 */
final class Inbox {
    private Inbox() {}

    static final int MAX_LOGS = 1000;

    static void register() {
        // newest first, for the store and its parent/children, by type
        StubServer.get("/app/account/{a}/customer/{c}/notifications", USER, r -> {
            long a = r.pl("a"), c = r.own(r.pl("c"));
            String type = r.q("type");
            List<JSONObject> out = Db.where("notifications", n -> n.optLong("customerId") == c && Db.inScope(n.optLong("accountId"), a)
                    && (type == null || type.isEmpty() || n.optString("type").equalsIgnoreCase(type)));
            out.sort(Comparator.<JSONObject, String>comparing(n -> n.optString("createdAt")).thenComparingLong(n -> n.optLong("id")).reversed());
            return Json.page(out, r);
        });
        StubServer.put("/app/notification/{id}/{type}/isRead", USER, r -> {
            JSONObject n = Db.get("notifications", r.pl("id"));
            if (n == null || n.optLong("customerId") != r.me()) throw new ApiError(404, "Notification " + r.p("id") + " not found");
            n.put("isRead", true);
            return n;
        });
        // upsert by device token
        StubServer.post("/app/device/register", USER, r -> {
            long c = r.own(r.body.optLong("customerId", r.me()));
            String token = r.body.optString("deviceToken", "").trim();
            if (token.isEmpty()) throw new ApiError(422, "deviceToken is required");
            JSONObject d = null;
            for (JSONObject x : Db.all("devices")) if (x.optString("deviceToken").equals(token)) d = x;
            if (d == null) d = Db.insert("devices", obj("deviceToken", token));
            for (String k : new String[]{"deviceId", "deviceType", "appId", "appType", "appVersion"}) d.put(k, r.body.optString(k, ""));
            d.put("customerId", c);
            d.put("updatedAt", Json.now());
            return d;
        });
        // idempotent
        StubServer.post("/app/device/unregister", USER, r -> {
            String token = r.body.optString("deviceToken", "");
            boolean removed = Db.all("devices").removeIf(d -> d.optString("deviceToken").equals(token) && d.optLong("customerId") == r.me());
            return obj("deviceToken", token, "removed", removed);
        });
        // kept in memory (last 1000) and echoed to stdout; never refused
        StubServer.post("/logClientMessage", OPEN, r -> {
            JSONObject entry = Json.copy(r.body);
            entry.put("receivedAt", Json.now());
            if (r.customerId != null) entry.put("sessionCustomerId", r.customerId);
            List<JSONObject> logs = Db.all("clientLogs");
            logs.add(entry);
            while (logs.size() > MAX_LOGS) logs.remove(0);
            System.out.println("[stub] client " + r.body.optString("msgType", "log") + ": " + r.body.optString("clientMessage", "").replace('\n', ' '));
            return obj("logged", true);
        });
    }
}

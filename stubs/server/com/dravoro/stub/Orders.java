// Part of the stand-in for the app's REST backend: online orders, payments, POS sales and sale history.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;
import static com.dravoro.stub.StubServer.ApiError;
import static com.dravoro.stub.StubServer.Auth.USER;
import static com.dravoro.stub.StubServer.Req;

final class Orders {
    private Orders() {}

    /** OnlineOrder.status values. */
    static final int OPEN = 0, PLACED = 1, DECLINED = 2, PAID = 3, CANCELLED = 5;
    private static final long TIME_TOLERANCE = 2 * 60000L;

    static void register() {
        StubServer.post("/order/applyDiscountsAndCalculateTaxes", USER, Orders::calculate);
        StubServer.post("/order/createAndPlaceOrder", USER, Orders::createAndPlace);
        StubServer.post("/order/recommendations", USER, Orders::recommendations);
        StubServer.post("/order", USER, Orders::createDraft);
        StubServer.post("/order/{id}/lineItem", USER, Orders::addLine);
        StubServer.post("/order/{id}/notes", USER, r -> {
            JSONObject o = editable(r);
            set(o, "notes", r.body.optString("notes", ""));
            set(o.getJSONObject("extras"), "notes", r.body.optString("notes", ""));
            return o;
        });
        StubServer.post("/order/{id}/placeOrder", USER, Orders::placeOrder);
        StubServer.post("/order/{id}/lineItems/delete", USER, Orders::deleteLines);
        StubServer.post("/order/{id}/orderType", USER, r -> {
            JSONObject o = editable(r);
            String type = r.body.optString("orderType", "");
            checkOrderType(Db.account(o.optLong("accountId")), type);
            set(o, "orderType", type);
            return reprice(o);
        });
        StubServer.post("/order/{id}/verifyTime", USER, Orders::verifyTime);
        StubServer.post("/order/{id}/orderTime", USER, Orders::setOrderTime);
        StubServer.post("/order/{id}/deliveryCustomer", USER, Orders::deliveryCustomer);
        StubServer.post("/order/{id}/payment/chargeAndApply", USER, Orders::chargeAndApply);
        StubServer.post("/order/{id}/payment", USER, Orders::applyPayment);
        StubServer.post("/order/{id}/orderAmounts", USER, r -> {
            JSONObject o = editable(r);
            long tip = r.body.optLong("tip", 0);
            if (tip < 0) throw new ApiError(422, "The tip cannot be negative");
            set(o, "_tip", tip);
            return reprice(o);
        });
        StubServer.post("/order/{id}/finalize", USER, Orders::finalizeOrder);
        StubServer.delete("/order/{id}", USER, Orders::cancel);
        StubServer.get("/account/{a}/orders/{prev}/{ext}/channel/{channel}/reorder", USER, Orders::reorder);
        StubServer.get("/account/{a}/sale/{ext}/status", USER, Orders::saleStatus);
        StubServer.post("/account/{a}/sale/{ext}/claim", USER, Orders::claim);
        StubServer.get("/account/{a}/customer/{c}/sales", USER, Orders::sales);
        StubServer.post("/sales/{id}/favorite", USER, r -> {
            JSONObject s = Db.must("saleHistory", r.pl("id"), "Sale");
            r.own(s.optLong("customerId"));
            set(s, "isFavorite", r.body.optInt("isFavorite", r.body.optBoolean("isFavorite") ? 1 : 0) != 0 ? 1 : 0);
            return Json.wire(s);
        });
    }

    // ------------------------------------------------------------------------------------------------ helpers

    /** The discount selector of a request body (only the four keys the app sends). */
    static JSONObject selector(JSONObject body) {
        JSONObject s = new JSONObject();
        for (String k : new String[]{"issuedOfferId", "eligibleOfferId", "promoCode", "pointsToRedeem"}) if (body.has(k)) set(s, k, body.opt(k));
        return s;
    }

    /** What the payments paid of the order itself: a payment's amountPaid is the whole charge, its tipAmount included. */
    static long paid(JSONObject order) {
        long p = 0;
        for (JSONObject pay : Json.list(order.optJSONObject("extras").optJSONArray("payments")))
            if (!pay.optString("status").equals("VOIDED") && !pay.optString("status").equals("REFUNDED")) p += pay.optLong("amountPaid") - pay.optLong("tipAmount");
        return p;
    }

    /** The tip: what the payments carried once paid, before that at least the tip the customer chose. */
    static long tip(JSONObject order) {
        long t = 0;
        for (JSONObject pay : Json.list(order.optJSONObject("extras").optJSONArray("payments"))) t += pay.optLong("tipAmount");
        return order.optInt("status") == PAID ? t : Math.max(t, order.optLong("_tip"));
    }

    static long remaining(JSONObject order) { return order.optJSONObject("extras").optJSONObject("orderAmount").optLong("remaining"); }

    /** Prices the stored lines again and keeps the order's payments, notes, delivery contact and recommendations. */
    static JSONObject reprice(JSONObject order) throws Exception {
        JSONObject old = order.optJSONObject("extras") == null ? new JSONObject() : order.optJSONObject("extras");
        JSONObject extras = Pricing.price(Db.account(order.optLong("accountId")), order.optLong("customerId"), Json.list(order.optJSONArray("_lines")),
                order.optString("orderType", null), order.optJSONObject("_sel"), 0, 0);
        for (String k : new String[]{"payments", "notes", "deliveryCustomer", "recommendations"}) if (old.has(k)) extras.put(k, old.get(k));
        if (!extras.has("payments")) extras.put("payments", new JSONArray());
        order.put("extras", extras);
        JSONObject amount = extras.getJSONObject("orderAmount");
        long paid = paid(order);
        amount.put("amountPaid", paid);
        amount.put("tip", tip(order));
        amount.put("remaining", amount.optLong("remaining") - paid);
        return order;
    }

    static JSONObject mine(Req r) {
        JSONObject o = Db.must("orders", r.pl("id"), "Order");
        r.own(o.optLong("customerId"));
        return o;
    }

    /** An order of the caller that can still change (not paid, not cancelled). */
    static JSONObject editable(Req r) {
        JSONObject o = mine(r);
        if (o.optInt("status") == PAID) throw new ApiError(409, "The order is already paid");
        if (o.optInt("status") == CANCELLED) throw new ApiError(409, "The order was cancelled");
        return o;
    }

    static void checkOrderType(JSONObject account, String type) {
        JSONArray allowed = account.optJSONObject("setup").optJSONArray("allowedOrderTypes");
        boolean ok = false;
        for (int i = 0; allowed != null && i < allowed.length(); i++) ok |= allowed.optString(i).equals(type);
        if (!ok) throw new ApiError(422, "This store does not take " + type + " orders");
    }

    static void checkOrdering(JSONObject account) {
        if (!"enabled".equals(account.optJSONObject("setup").optString("onlineOrderingStatus")) || !Stores.capabilities(account).optBoolean("mobileOrdering"))
            throw new ApiError(422, account.optString("displayName") + " does not take mobile orders");
    }

    /** Reads the order part of a request: store, the caller as customer, and the request lines. */
    static JSONObject account(Req r, JSONObject order) {
        if (order.optLong("customerId") > 0) r.own(order.optLong("customerId"));
        if (order.optLong("accountId") <= 0) throw new ApiError(422, "accountId is required");
        return Db.account(order.optLong("accountId"));
    }

    static JSONObject posSale(long store, String externalId) {
        for (JSONObject s : Db.all("posSales"))
            if (s.optLong("accountId") == store && (s.optString("externalId").equals(externalId) || s.optString("orderNumber").equals(externalId))) return s;
        throw new ApiError(404, "Sale " + externalId + " not found");
    }

    /** Lines to price: the POS sale's for a scanned order (orderMgmtMode 3), else the request's. */
    static List<JSONObject> linesOf(JSONObject order, JSONObject account) {
        if (order.optInt("orderMgmtMode") == 3 && !order.optString("externalId").isEmpty())
            return Pricing.requestLines(posSale(account.optLong("id"), order.optString("externalId")).optJSONArray("lines"));
        return Pricing.requestLines(order.optJSONObject("extras") == null ? null : order.optJSONObject("extras").optJSONArray("lineItems"));
    }

    static JSONObject newOrder(Req r, JSONObject req, JSONObject account, List<JSONObject> lines, int status) throws Exception {
        long id = Db.nextId("orders");
        JSONObject o = obj("id", id, "accountId", account.optLong("id"), "customerId", r.me(), "externalId", "ORD-" + (1000 + id),
                "orderNumber", String.valueOf(1000 + id), "status", status, "orderType", req.optString("orderType", null),
                "startedAt", req.optString("startedAt", Json.now()), "notes", req.optString("notes", ""), "source", req.optString("source", "Mobile"),
                "channel", req.optString("channel", "Mobile"), "_lines", Json.arr(lines), "_sel", new JSONObject(), "_tip", 0L, "_createdAt", Json.now(),
                "extras", obj("payments", new JSONArray(), "notes", req.optString("notes", "")));
        if (req.optInt("orderMgmtMode") == 3 && !req.optString("externalId").isEmpty()) {
            JSONObject sale = posSale(account.optLong("id"), req.optString("externalId"));
            if (sale.optBoolean("_paid")) throw new ApiError(409, "Sale " + sale.optString("externalId") + " is already paid");
            o.put("externalId", sale.optString("externalId"));
            o.put("orderNumber", sale.optString("orderNumber"));
            o.put("orderMgmtMode", 3);
            o.put("_posSaleId", sale.optLong("id"));
        }
        return Db.insert("orders", o);
    }

    // ------------------------------------------------------------------------------------------------ pricing, placing, lines

    /** Prices a cart without storing it (codes 121/122/125/137 for promo problems). */
    static Object calculate(Req r) {
        JSONObject order = r.body.optJSONObject("order");
        if (order == null) throw new ApiError(422, "order is required");
        JSONObject account = account(r, order);
        JSONObject in = order.optJSONObject("extras") == null ? new JSONObject() : order.optJSONObject("extras");
        long tip = in.optJSONObject("orderAmount") == null ? 0 : Math.max(0, in.optJSONObject("orderAmount").optLong("tip"));
        JSONObject extras = Pricing.price(account, r.me(), linesOf(order, account), order.optString("orderType", null), selector(r.body), tip, 0);
        if (in.optJSONObject("orderCustomer") != null) set(extras, "deliveryCustomer", in.optJSONObject("orderCustomer"));
        JSONObject o = obj("id", 0, "accountId", account.optLong("id"), "customerId", r.me(), "status", OPEN,
                "orderType", order.optString("orderType", null), "startedAt", order.optString("startedAt", Json.now()),
                "source", order.optString("source", "Mobile"), "channel", order.optString("channel", "Mobile"), "notes", order.optString("notes", ""),
                "extras", extras);
        if (order.optInt("orderMgmtMode") == 3) {
            JSONObject sale = posSale(account.optLong("id"), order.optString("externalId"));
            set(o, "externalId", sale.optString("externalId"));
            set(o, "orderNumber", sale.optString("orderNumber"));
            set(o, "orderMgmtMode", 3);
        }
        return o;
    }

    /** Validates type, contact and time, replaces the customer's open orders, prices, reserves the discount, status 1. */
    static Object createAndPlace(Req r) throws Exception {
        JSONObject req = r.body.optJSONObject("order");
        if (req == null) throw new ApiError(422, "order is required");
        JSONObject account = account(r, req);
        checkOrdering(account);
        String type = req.optString("orderType", "");
        JSONObject contact = r.body.optJSONObject("orderCustomer") == null ? new JSONObject() : r.body.optJSONObject("orderCustomer");
        if (!type.isEmpty()) {
            checkOrderType(account, type);
            JSONObject addr = contact.optJSONObject("deliveryAddress");
            if (type.equals("delivery") && (addr == null || addr.optString("address").trim().isEmpty()))
                throw new ApiError(422, "A delivery address is required");
            if (type.equals("curbSide") && contact.optJSONObject("vehicleInfo") == null) throw new ApiError(422, "Vehicle details are required for curbside pickup");
        }
        List<JSONObject> lines = linesOf(req, account);
        long wanted = req.has("orderTime") ? Json.time(req.optString("orderTime")) : System.currentTimeMillis();
        if (wanted < 0) throw new ApiError(422, "Invalid orderTime");
        JSONObject timing = timing(account, lines, wanted);
        if (timing.optJSONArray("unavailableLineItems").length() > 0) throw new ApiError(422, "Some items are not available");
        if (!req.has("orderTime") && timing.optLong("time") > timing.optLong("earliest"))
            throw new ApiError(422, account.optString("displayName") + " is closed now; choose a later time");
        if (req.has("orderTime") && wanted + TIME_TOLERANCE < timing.optLong("time"))
            throw new ApiError(422, "The earliest time for this order is " + Json.iso(timing.optLong("time")));
        if (r.body.optBoolean("deleteExisting"))
            for (JSONObject o : Db.all("orders"))
                if (o.optLong("customerId") == r.me() && o.optLong("accountId") == account.optLong("id") && o.optInt("status") <= DECLINED && paid(o) == 0) {
                    release(o);
                    o.put("status", CANCELLED);
                }
        JSONObject o = newOrder(r, req, account, lines, PLACED);
        try {
            if (req.has("orderTime")) o.put("orderTime", Json.iso(wanted));
            o.put("_sel", selector(r.body));
            JSONObject amount = req.optJSONObject("extras") == null ? null : req.optJSONObject("extras").optJSONObject("orderAmount");
            o.put("_tip", amount == null ? 0 : Math.max(0, amount.optLong("tip")));
            o.getJSONObject("extras").put("notes", req.optString("notes", ""));
            if (contact.length() > 0) o.getJSONObject("extras").put("deliveryCustomer", obj("name", contact.optString("name", null),
                    "email", contact.optString("email", null), "phone", contact.optString("phone", null), "deliveryAddress", contact.optJSONObject("deliveryAddress")));
            o.put("_orderCustomer", contact);
            reprice(o);
            reserve(o);
        } catch (RuntimeException e) {
            Db.all("orders").remove(o);
            throw e;
        }
        return o;
    }

    /** An open (status 0) priced order for the older checkout flow. */
    static Object createDraft(Req r) throws Exception {
        JSONObject account = account(r, r.body);
        checkOrdering(account);
        JSONObject o = newOrder(r, r.body, account, linesOf(r.body, account), OPEN);
        try { return reprice(o); } catch (RuntimeException e) { Db.all("orders").remove(o); throw e; }
    }

    /** Up to 3 items often bought with the cart (else best sellers of the cart's categories). */
    static Object recommendations(Req r) throws Exception {
        JSONObject account = account(r, r.body);
        long store = account.optLong("id");
        List<JSONObject> lines = linesOf(r.body, account);
        Set<Long> cart = new HashSet<>(), cats = new HashSet<>();
        for (JSONObject l : lines) {
            JSONObject it = Pricing.itemOf(store, l);
            if (it != null) { cart.add(it.optLong("id")); cats.addAll(Stores.categoryIds(it)); }
        }
        Map<Long, Integer> together = new HashMap<>(), sold = new HashMap<>();
        for (JSONObject o : Db.where("orders", o -> o.optLong("accountId") == store && o.optInt("status") == PAID)) {
            Set<Long> ids = new HashSet<>();
            for (JSONObject l : Json.list(o.optJSONArray("_lines"))) ids.add(l.optLong("catalogItemId"));
            boolean withCart = ids.stream().anyMatch(cart::contains);
            for (long id : ids) { sold.merge(id, 1, Integer::sum); if (withCart) together.merge(id, 1, Integer::sum); }
        }
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject it : Stores.entities("items", store, true))
            if (!cart.contains(it.optLong("id")) && Pricing.unavailable(it, 1000) == null && it.optInt("isOpen") == 0 && it.optInt("modifierGroupsCount") == 0) candidates.add(it);
        candidates.sort(Comparator.<JSONObject>comparingInt(it -> -together.getOrDefault(it.optLong("id"), 0))
                .thenComparingInt(it -> java.util.Collections.disjoint(Stores.categoryIds(it), cats) ? 1 : 0)
                .thenComparingInt(it -> -sold.getOrDefault(it.optLong("id"), 0))
                .thenComparingLong(it -> it.optLong("id")));
        JSONArray recs = new JSONArray();
        for (JSONObject it : candidates.subList(0, Math.min(3, candidates.size())))
            recs.put(obj("recommendedSku", it.optString("sku"), "suggestedDiscount", it.optInt("recommendedDiscount"), "catalogItemId", it.optLong("id"), "name", it.optString("name")));
        JSONObject extras = lines.isEmpty() ? obj("lineItems", new JSONArray()) : Pricing.price(account, r.me(), lines, null, null, 0, 0);
        set(extras, "recommendations", recs);
        return obj("id", 0, "accountId", store, "customerId", r.me(), "status", OPEN, "notes", r.body.optString("notes", ""), "extras", extras);
    }

    /** Adds a (recommended) line with its percentage discount. */
    static Object addLine(Req r) throws Exception {
        JSONObject o = editable(r);
        JSONObject body = Json.copy(r.body);
        double rate = 0;
        try { rate = Double.parseDouble(r.body.optString("recommendedDiscountRate", "0").replace("%", "").trim()); } catch (NumberFormatException ignored) { }
        if (rate > 0) { body.put("isRecommendedItem", true); body.put("recommendedDiscountRate", rate); }
        List<JSONObject> add = Pricing.requestLines(new JSONArray().put(body));
        if (add.isEmpty()) throw new ApiError(422, "Not a catalog item");
        o.getJSONArray("_lines").put(add.get(0));
        try { return reprice(o); } catch (RuntimeException e) { o.getJSONArray("_lines").remove(o.getJSONArray("_lines").length() - 1); throw e; }
    }

    /** Applies the chosen offer or reward and places an open order. */
    static Object placeOrder(Req r) throws Exception {
        JSONObject o = mine(r);
        if (o.optInt("status") != OPEN) throw new ApiError(409, "The order was already placed");
        o.put("_sel", selector(r.body));
        try {
            reprice(o);
            reserve(o);
        } catch (RuntimeException e) {
            o.put("_sel", new JSONObject());
            reprice(o);
            throw e;
        }
        o.put("status", PLACED);
        return o;
    }

    /** Removes lines by line id (or catalog item id). */
    static Object deleteLines(Req r) throws Exception {
        JSONObject o = editable(r);
        Set<String> ids = new HashSet<>();
        JSONArray in = r.body.optJSONArray("lineItemIds");
        for (int i = 0; in != null && i < in.length(); i++) ids.add(in.optString(i));
        JSONArray kept = new JSONArray();
        for (JSONObject l : Json.list(o.getJSONArray("_lines")))
            if (!ids.contains(l.optString("lineId")) && !ids.contains(String.valueOf(l.optLong("catalogItemId")))) kept.put(l);
        if (kept.length() == 0) throw new ApiError(422, "An order needs at least one item; cancel it instead");
        o.put("_lines", kept);
        return reprice(o);
    }

    // ------------------------------------------------------------------------------------------------ order time, contact

    /** Earliest time for the lines (prep time, business hours) and the ids of lines that cannot be made. */
    static JSONObject timing(JSONObject account, List<JSONObject> lines, long wanted) {
        JSONObject setup = account.optJSONObject("setup");
        long store = account.optLong("id");
        int prep = 0;
        try { prep = Integer.parseInt(setup.optString("timeToPrepare", "0").trim()); } catch (NumberFormatException ignored) { }
        boolean storeWhenClosed = "1".equals(setup.optString("prepareWhenClosed")), allWhenClosed = !lines.isEmpty();
        Map<Long, Long> qty = new HashMap<>();
        for (JSONObject l : lines) qty.merge(l.optLong("catalogItemId"), l.optLong("unitQuantity", 1000), Long::sum);
        JSONArray unavailable = new JSONArray();
        for (JSONObject l : lines) {
            JSONObject it = Pricing.itemOf(store, l);
            if (Pricing.unavailable(it, it == null ? 0 : qty.getOrDefault(it.optLong("id"), 0L)) != null) { unavailable.put(l.optString("requestId", l.optString("lineId"))); continue; }
            JSONObject ex = it.optJSONObject("extras") == null ? new JSONObject() : it.optJSONObject("extras");
            prep = Math.max(prep, ex.optInt("timeToPrepare"));
            allWhenClosed &= storeWhenClosed || ex.optBoolean("prepareWhenClosed");
        }
        long t = Math.max(wanted, System.currentTimeMillis() + prep * 60000L);
        t = (t + 59999) / 60000 * 60000;
        long earliest = t;
        if (!allWhenClosed && !Pricing.isOpen(account, t)) t = Pricing.nextOpen(account, t);
        return obj("time", t, "earliest", earliest, "unavailableLineItems", unavailable);
    }

    /** Works from the body (the order may not exist yet); ids are the request lines' "id". */
    static Object verifyTime(Req r) {
        JSONObject order = r.body.optJSONObject("order");
        JSONObject stored = Db.get("orders", r.p("id"));
        if (stored != null) r.own(stored.optLong("customerId"));
        JSONObject account = order != null && order.optLong("accountId") > 0 ? account(r, order)
                : stored != null ? Db.account(stored.optLong("accountId")) : null;
        if (account == null) throw new ApiError(422, "order.accountId is required");
        List<JSONObject> lines = new ArrayList<>();
        JSONArray raw = order != null && order.optJSONObject("extras") != null ? order.optJSONObject("extras").optJSONArray("lineItems") : null;
        if (raw != null) {
            List<JSONObject> parsed = Pricing.requestLines(raw);
            List<JSONObject> src = Json.list(raw);
            int j = 0;
            for (JSONObject l : src) {
                if (l.optBoolean("isSurcharge") || l.optBoolean("isConvenienceFee") || l.optBoolean("isCustomItem")) continue;
                set(parsed.get(j++), "requestId", l.optString("id"));
            }
            lines = parsed;
        } else if (stored != null) lines = Json.list(stored.optJSONArray("_lines"));
        long wanted = r.body.has("orderTime") ? Json.time(r.body.optString("orderTime")) : System.currentTimeMillis();
        if (wanted < 0) throw new ApiError(422, "Invalid orderTime");
        JSONObject t = timing(account, lines, wanted);
        return obj("suggestedTimes", obj("suggestedTime", Json.iso(t.optLong("time"))), "unavailableLineItems", t.optJSONArray("unavailableLineItems"));
    }

    /** Stores the time (moved to the earliest possible one) when every line can be made; otherwise lists the line ids that cannot. */
    static Object setOrderTime(Req r) throws Exception {
        JSONObject o = editable(r);
        long wanted = Json.time(r.body.optString("orderTime"));
        if (wanted < 0) throw new ApiError(422, "Invalid orderTime");
        JSONObject account = Db.account(o.optLong("accountId"));
        JSONObject t = timing(account, Json.list(o.optJSONArray("_lines")), wanted);
        JSONArray unavailable = t.optJSONArray("unavailableLineItems");
        if (unavailable.length() == 0) o.put("orderTime", Json.iso(Math.max(wanted, t.optLong("time"))));
        return obj("unavailableLineItems", unavailable, "suggestedTimes", obj("suggestedTime", Json.iso(t.optLong("time"))), "order", Json.wire(o));
    }

    /** The contact for delivery/pickup. */
    static Object deliveryCustomer(Req r) throws Exception {
        JSONObject o = editable(r);
        JSONObject c = r.body.optJSONObject("deliveryCustomer");
        if (c == null) throw new ApiError(422, "deliveryCustomer is required");
        JSONObject addr = c.optJSONObject("deliveryAddress");
        if ("delivery".equals(o.optString("orderType")) && (addr == null || addr.optString("address").trim().isEmpty()))
            throw new ApiError(422, "A delivery address is required");
        o.getJSONObject("extras").put("deliveryCustomer", c);
        return o;
    }

    // ------------------------------------------------------------------------------------------------ payments

    /**
     * How much of a payment goes to the order and how much is tip. amountPaid above the remaining balance is taken
     * as including the tip. Without partial payments the whole balance is due at once.
     */
    static long[] split(JSONObject order, JSONObject account, long amount, long tipAmount) {
        long remaining = remaining(order);
        if (remaining <= 0) throw new ApiError(409, "The order is already paid");
        if (amount <= 0 || tipAmount < 0) throw new ApiError(422, "Invalid payment amount");
        long applied = Math.min(amount, remaining);
        long tip = amount > remaining ? Math.max(tipAmount, amount - remaining) : tipAmount;
        if (applied < remaining && !account.optBoolean("_allowsPartialPayment", true))
            throw new ApiError(422, account.optString("displayName") + " does not accept partial payments");
        return new long[]{applied, tip};
    }

    static JSONObject payable(Req r) throws Exception {
        JSONObject o = editable(r);
        reprice(o);
        return o;
    }

    /** Charges a saved card (mock processor) and applies it. */
    static Object chargeAndApply(Req r) throws Exception {
        JSONObject o = payable(r);
        JSONObject account = Db.account(o.optLong("accountId"));
        JSONObject pmIn = r.body.optJSONObject("paymentMethod");
        JSONObject pm = pmIn == null ? null : Db.get("paymentMethods", pmIn.optString("id"));
        if (pm == null || pm.optBoolean("_deleted")) throw new ApiError(404, "Payment method not found");
        if (pm.optLong("_customerId") != o.optLong("customerId")) throw new ApiError(403, "This card belongs to another customer");
        long[] split = split(o, account, r.body.optLong("amountPaid"), r.body.optLong("tipAmount"));
        String approval;
        try {
            approval = Payments.charge(pm, split[0] + split[1]);
        } catch (ApiError declined) {
            o.put("status", DECLINED);
            throw declined;
        }
        addPayment(o, pm, split, r.body.optString("action", "AUTHORIZE"), "AUTHORIZED", approval);
        return afterPayment(o);
    }

    /** Gift card (uses a /giftcard/charge made for this order, or debits the card) or flexible account. */
    static Object applyPayment(Req r) throws Exception {
        JSONObject o = payable(r);
        JSONObject account = Db.account(o.optLong("accountId"));
        JSONObject pm = r.body.optJSONObject("paymentMethod");
        if (pm == null) throw new ApiError(422, "paymentMethod is required");
        JSONObject data = pm.optString("processorData", "").trim().startsWith("{") ? Json.parse(pm.optString("processorData")) : new JSONObject();
        Map<String, String> d = new LinkedHashMap<>();
        data.keys().forEachRemaining(k -> d.put(k.trim(), data.optString(k)));
        String tender = pm.optString("tenderType", "").toUpperCase(Locale.ROOT);
        long[] split;
        String approval;
        if (tender.equals("GIFTCARD")) {
            JSONObject card = Loyalty.giftCardByNumber(d.getOrDefault("giftcardNumber", d.getOrDefault("cardNumber", "")));
            if (card.optLong("customerId") != o.optLong("customerId")) throw new ApiError(403, "This gift card belongs to another customer");
            JSONObject charge = null;
            for (JSONObject t : Json.list(card.optJSONArray("_txns")))
                if (t.optString("type").equals("charge") && t.optLong("orderId") == o.optLong("id") && !t.optBoolean("applied")) charge = t;
            if (charge != null) {
                long remaining = remaining(o);
                split = new long[]{Math.min(charge.optLong("amount"), remaining), Math.max(0, charge.optLong("amount") - remaining)};
                if (split[0] < remaining && !account.optBoolean("_allowsPartialPayment", true))
                    throw new ApiError(422, account.optString("displayName") + " does not accept partial payments");
                charge.put("applied", true);
                approval = charge.optString("approvalCode");
            } else {
                split = split(o, account, r.body.optLong("amountPaid"), r.body.optLong("tipAmount"));
                approval = Loyalty.debitGiftCard(card, split[0] + split[1], o.optLong("id"), true);
            }
        } else if (tender.equals("FLEXIBLE_ACCOUNT")) {
            JSONObject flex = null;
            String fid = d.getOrDefault("flexAccountId", "");
            if (fid.matches("\\d+")) flex = Db.get("flexAccounts", Long.parseLong(fid));
            if (flex == null) for (JSONObject f : Db.all("flexAccounts")) if (f.optString("accountNumber").equals(d.get("flexAccountNumber"))) flex = f;
            if (flex == null) throw new ApiError(404, "Flexible account not found");
            if (flex.optLong("customerId") != o.optLong("customerId")) throw new ApiError(403, "This account belongs to another customer");
            split = split(o, account, r.body.optLong("amountPaid"), r.body.optLong("tipAmount"));
            approval = Loyalty.debitFlex(flex, split[0] + split[1], o.optLong("id"));
        } else throw new ApiError(422, "Unsupported tender " + tender + " (use /payment/chargeAndApply for cards)");
        addPayment(o, Json.wire(pm), split, r.body.optString("action", "SALE"), "SETTLED", approval);
        return afterPayment(o);
    }

    static void addPayment(JSONObject o, JSONObject pm, long[] split, String action, String status, String approval) throws Exception {
        JSONArray payments = o.getJSONObject("extras").getJSONArray("payments");
        long orderTotal = o.getJSONObject("extras").getJSONObject("orderAmount").optLong("remaining") + paid(o);
        payments.put(obj("id", "PAY-" + o.optLong("id") + "-" + (payments.length() + 1), "parentId", String.valueOf(o.optLong("id")),
                "orderAmount", orderTotal, "tipAmount", split[1], "amountPaid", split[0] + split[1], "paymentMethod", Json.wire(pm), "action", action,
                "status", status, "paymentTxnStatus", 1, "processorResponse", obj("approvalCode", approval, "processor", "mock").toString()));
    }

    /** Status after a payment: 3 (and completion) when nothing is left, else 1. */
    static JSONObject afterPayment(JSONObject o) throws Exception {
        reprice(o);
        if (remaining(o) <= 0) complete(o);
        else o.put("status", PLACED);
        return o;
    }

    /** Completes a paid order (idempotent) and settles card authorisations. */
    static Object finalizeOrder(Req r) throws Exception {
        JSONObject o = mine(r);
        if (o.optInt("status") == CANCELLED) throw new ApiError(409, "The order was cancelled");
        if (o.optInt("status") != PAID) {
            reprice(o);
            if (remaining(o) > 0) throw new ApiError(422, "The order still has " + remaining(o) + " cents to pay");
            complete(o);
        }
        for (JSONObject p : Json.list(o.getJSONObject("extras").optJSONArray("payments")))
            if (p.optString("status").equals("AUTHORIZED")) { p.put("status", "SETTLED"); p.put("action", "SETTLE"); }
        return o;
    }

    /** Cancels an unpaid order by id, receipt (externalId) or order number; payments made so far are given back. */
    static Object cancel(Req r) throws Exception {
        String key = r.p("id");
        JSONObject o = key.matches("\\d+") ? Db.get("orders", Long.parseLong(key)) : null;
        if (o == null) for (JSONObject x : Db.all("orders")) if (x.optString("externalId").equals(key) || x.optString("orderNumber").equals(key)) o = x;
        if (o == null) throw new ApiError(404, "Order " + key + " not found");
        r.own(o.optLong("customerId"));
        if (o.optInt("status") == PAID) throw new ApiError(409, "A paid order cannot be cancelled");
        if (o.optInt("status") == CANCELLED) return o;
        for (JSONObject p : Json.list(o.getJSONObject("extras").optJSONArray("payments"))) {
            String tender = p.optJSONObject("paymentMethod") == null ? "" : p.optJSONObject("paymentMethod").optString("tenderType");
            if (tender.equals("GIFTCARD")) Loyalty.refundGiftCard(p, o.optLong("id"));
            if (tender.equals("FLEXIBLE_ACCOUNT")) Loyalty.refundFlex(p, o.optLong("id"));
            p.put("status", p.optString("status").equals("AUTHORIZED") ? "VOIDED" : "REFUNDED");
            p.put("action", p.optString("status").equals("VOIDED") ? "VOID" : "REFUND");
        }
        release(o);
        o.put("status", CANCELLED);
        return o;
    }

    // ------------------------------------------------------------------------------------------------ redemption, completion

    /** Takes the redeemed points / offer use at placement (given back by {@link #release}). */
    static void reserve(JSONObject o) throws Exception {
        JSONObject applied = o.getJSONObject("extras").optJSONObject("_applied");
        if (applied == null || o.has("_reservation")) return;
        long c = o.optLong("customerId");
        if (applied.optLong("points") > 0) {
            JSONObject l = Db.loyalty(c, o.optLong("accountId"));
            if (l.optLong("_points") < applied.optLong("points")) throw new ApiError(422, Pricing.PROMO_NOT_APPLICABLE, "Not enough points");
            l.put("_points", l.optLong("_points") - applied.optLong("points"));
        }
        if (applied.optLong("issuedOfferId") > 0) {
            JSONObject io = Db.must("issuedOffers", applied.optLong("issuedOfferId"), "Offer");
            io.put("remainingUses", Math.max(0, io.optInt("remainingUses") - 1));
            if (io.optInt("remainingUses") == 0 && !"Clubcard".equals(applied.optString("offerType"))) io.put("status", "Redeemed");
        }
        if (applied.has("promoCode")) {
            JSONObject used = Json.child(Db.must("offers", applied.optLong("offerId"), "Offer"), "_usedBy");
            used.put(String.valueOf(c), used.optInt(String.valueOf(c)) + 1);
        }
        o.put("_reservation", Json.copy(applied));
        JSONObject sel = o.getJSONObject("_sel");
        sel.put("_reserved", true);
        sel.put("_reservedPoints", applied.optLong("points"));
    }

    static void release(JSONObject o) throws Exception {
        JSONObject res = o.optJSONObject("_reservation");
        if (res == null) return;
        long c = o.optLong("customerId");
        if (res.optLong("points") > 0) {
            JSONObject l = Db.loyalty(c, o.optLong("accountId"));
            l.put("_points", l.optLong("_points") + res.optLong("points"));
        }
        if (res.optLong("issuedOfferId") > 0) {
            JSONObject io = Db.get("issuedOffers", res.optLong("issuedOfferId"));
            if (io != null) { io.put("remainingUses", io.optInt("remainingUses") + 1); io.put("status", "Active"); }
        }
        if (res.has("promoCode")) {
            JSONObject used = Json.child(Db.must("offers", res.optLong("offerId"), "Offer"), "_usedBy");
            used.put(String.valueOf(c), Math.max(0, used.optInt(String.valueOf(c)) - 1));
        }
        o.remove("_reservation");
    }

    /** Paid: stock, points, sale history, POS sale, notification. */
    static void complete(JSONObject o) throws Exception {
        if (o.optInt("status") == PAID) return;
        o.put("status", PAID);
        long store = o.optLong("accountId"), c = o.optLong("customerId");
        for (JSONObject l : Json.list(o.optJSONArray("_lines"))) {
            JSONObject it = Pricing.itemOf(store, l);
            if (it != null && it.optJSONObject("extras") != null && it.optJSONObject("extras").optBoolean("isStockDependent"))
                it.put("stockCount", Math.max(0, it.optLong("stockCount") - l.optLong("unitQuantity") / 1000));
        }
        if (o.has("_posSaleId")) {
            JSONObject sale = Db.get("posSales", o.optLong("_posSaleId"));
            if (sale != null) { sale.put("_paid", true); sale.put("customerId", c); sale.put("_orderId", o.optLong("id")); }
        }
        JSONObject amount = o.getJSONObject("extras").getJSONObject("orderAmount");
        long net = amount.optLong("lineItemTotal") - amount.optLong("lineDiscounts") - amount.optLong("orderDiscounts");
        JSONObject points = award(c, store, net, amount.optLong("lineItemTotal") - amount.optLong("lineDiscounts") - amount.optLong("orderDiscounts") + amount.optLong("taxTotal") + amount.optLong("tip"));
        saleHistory(o, points, false);
        Db.notify(c, store, "informational", "Order " + o.optString("orderNumber") + " paid",
                "Thanks! " + Db.account(store).optString("displayName") + " is preparing your order. You earned " + (points.optLong("pointsEarned") + points.optLong("bonusPoints")) + " points.");
    }

    /** Points for a visit: pointsPerDollar on the net amount (per pointRoundingPolicy) plus pointsPerVisit. */
    static JSONObject award(long customerId, long store, long net, long total) throws Exception {
        JSONObject settings = Db.account(Db.root(store)).optJSONObject("extras").optJSONObject("settings");
        double raw = net / 100.0 * settings.optInt("pointsPerDollar");
        String policy = settings.optString("pointRoundingPolicy", "down");
        long earned = policy.equals("up") ? (long) Math.ceil(raw) : policy.equals("nearest") ? Math.round(raw) : (long) Math.floor(raw);
        long bonus = settings.optInt("pointsPerVisit");
        JSONObject l = Db.loyalty(customerId, store);
        l.put("_points", l.optLong("_points") + earned + bonus);
        l.put("_lifetimePoints", l.optLong("_lifetimePoints") + earned + bonus);
        l.put("_visits", l.optLong("_visits") + 1);
        l.put("_totalSpent", l.optLong("_totalSpent") + total);
        l.put("lastVisitDate", Json.now());
        Db.link(customerId, store, "Mobile", "Mobile").put("lastVisitDate", Json.now());
        return obj("promoPoints", new JSONArray(), "pointsEarned", earned, "bonusPoints", bonus);
    }

    static JSONObject saleHistory(JSONObject o, JSONObject points, boolean loyaltyOnly) throws Exception {
        for (JSONObject s : Db.all("saleHistory"))
            if (s.optLong("_orderId") == o.optLong("id") && s.optLong("customerId") == o.optLong("customerId") && !loyaltyOnly) return s;
        JSONObject amount = o.getJSONObject("extras").getJSONObject("orderAmount");
        long sale = amount.optLong("lineItemTotal") - amount.optLong("lineDiscounts") - amount.optLong("orderDiscounts");
        long when = o.has("_completedAt") ? Json.time(o.optString("_completedAt")) : System.currentTimeMillis();
        String ready = o.has("orderTime") ? o.optString("orderTime") : Json.iso(when + 15 * 60000L);
        JSONObject extras = obj("orderExtras", Json.wire(o.getJSONObject("extras")), "pointsApplied", points, "orderReadyTime", ready);
        return Db.insert("saleHistory", obj("externalId", o.optString("externalId"), "accountId", o.optLong("accountId"), "customerId", o.optLong("customerId"),
                "orderNumber", o.optString("orderNumber"), "orderType", o.optString("orderType", ""), "isFavorite", 0, "saleDate", Json.saleDate(when),
                "saleAmount", sale, "tipAmount", amount.optLong("tip"), "taxAmount", amount.optLong("taxTotal"),
                "totalAmount", sale + amount.optLong("taxTotal") + amount.optLong("tip"), "channel", loyaltyOnly ? "POS" : o.optString("channel", "Mobile"),
                "source", loyaltyOnly ? "POS" : o.optString("source", "Mobile"), "extras", extras.toString(), "_orderId", o.optLong("id"),
                "_loyaltyOnly", loyaltyOnly));
    }

    /** Seed helper: a completed past order (and its sale history) built by the pricing engine. */
    static void seedPastOrder(JSONObject p) {
        try {
            JSONObject account = Db.account(p.optLong("accountId"));
            JSONObject o = obj("id", p.optLong("id"), "accountId", account.optLong("id"), "customerId", p.optLong("customerId"),
                    "externalId", p.optString("externalId"), "orderNumber", p.optString("externalId").replaceAll("\\D", ""), "status", PLACED,
                    "orderType", p.optString("orderType"), "startedAt", p.optString("saleDate"), "notes", "", "source", "Android Device", "channel", "Mobile",
                    "_lines", Json.arr(Pricing.requestLines(p.optJSONArray("lines"))), "_sel", new JSONObject(), "_tip", 0L,
                    "_completedAt", p.optString("saleDate"), "extras", obj("payments", new JSONArray()));
            Db.insert("orders", o);
            reprice(o);
            long total = remaining(o);
            JSONObject pm = Db.get("paymentMethods", "pm_1");
            addPayment(o, pm == null ? obj("tenderType", "CREDIT") : pm, new long[]{total, 0}, "AUTHORIZE", "SETTLED", "SEED" + p.optLong("id"));
            reprice(o);
            o.put("status", PAID);
            JSONObject s = saleHistory(o, obj("promoPoints", new JSONArray(), "pointsEarned", total / 100, "bonusPoints", 10), false);
            s.put("isFavorite", p.optInt("isFavorite"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------------ reorder, POS sales, sale history

    /** Lines of a past order re-priced with store a's catalog (matched by sku); gone items are skipped. */
    static Object reorder(Req r) {
        long store = r.pl("a");
        Db.account(store);
        JSONObject past = null;
        for (JSONObject o : Db.all("orders"))
            if (o.optLong("accountId") == r.pl("prev") && (o.optString("externalId").equals(r.p("ext")) || o.optString("orderNumber").equals(r.p("ext")))) past = o;
        if (past == null) throw new ApiError(404, "Order " + r.p("ext") + " not found");
        r.own(past.optLong("customerId"));
        JSONArray out = new JSONArray();
        for (JSONObject l : Json.list(past.optJSONArray("_lines"))) {
            JSONObject old = Pricing.itemOf(r.pl("prev"), l);
            JSONObject it = old == null ? null : Stores.itemBySku(store, old.optString("sku"));
            if (it == null || Pricing.unavailable(it, 1000) != null) continue;
            JSONObject req = Json.copy(l);
            set(req, "catalogItemId", it.optLong("id"));
            set(req, "lineId", Pricing.newLineId());
            set(req, "categoryId", 0);
            out.put(Pricing.line(it, req, false));
        }
        return obj("lineItems", out);
    }

    /** The OnlineOrder shown for a POS sale (priced; fully paid when the sale is). */
    static JSONObject saleOrder(JSONObject sale, long customerId) throws Exception {
        JSONObject account = Db.account(sale.optLong("accountId"));
        JSONObject extras = Pricing.price(account, customerId, Pricing.requestLines(sale.optJSONArray("lines")), null, null, 0, 0);
        JSONObject amount = extras.getJSONObject("orderAmount");
        if (sale.optBoolean("_paid")) { amount.put("amountPaid", amount.optLong("remaining")); amount.put("remaining", 0); }
        extras.put("payments", new JSONArray());
        return obj("id", sale.optLong("_orderId"), "accountId", account.optLong("id"), "customerId", sale.optLong("customerId"),
                "externalId", sale.optString("externalId"), "orderNumber", sale.optString("orderNumber"), "status", sale.optBoolean("_paid") ? PAID : PLACED,
                "startedAt", sale.optString("createdAt", Json.now()), "notes", "", "source", "POS", "channel", "POS", "orderMgmtMode", 3, "extras", extras);
    }

    /** Whether a POS sale is paid and has a customer, with the order shown for it. */
    static Object saleStatus(Req r) throws Exception {
        JSONObject sale = posSale(r.pl("a"), r.p("ext"));
        return obj("paymentMade", sale.optBoolean("_paid") ? "Paid" : "NotPaid", "customerAttached", sale.optLong("customerId") > 0,
                "order", saleOrder(sale, r.me()));
    }

    /** Attaches a paid POS sale to the customer and awards its points. */
    static Object claim(Req r) throws Exception {
        JSONObject sale = posSale(r.pl("a"), r.p("ext"));
        long c = r.own(r.body.optLong("customerId", r.me()));
        if (sale.optLong("customerId") > 0) throw new ApiError(409, "Points for this sale were already claimed");
        if (!sale.optBoolean("_paid")) throw new ApiError(422, "The sale is not paid yet");
        sale.put("customerId", c);
        JSONObject order = saleOrder(sale, c);
        JSONObject amount = order.getJSONObject("extras").getJSONObject("orderAmount");
        long net = amount.optLong("lineItemTotal") - amount.optLong("lineDiscounts") - amount.optLong("orderDiscounts");
        JSONObject points = award(c, sale.optLong("accountId"), net, net + amount.optLong("taxTotal"));
        order.put("customerId", c);
        order.put("id", -sale.optLong("id"));
        saleHistory(order, points, true);
        Db.notify(c, sale.optLong("accountId"), "informational", "Points added",
                "You earned " + (points.optLong("pointsEarned") + points.optLong("bonusPoints")) + " points for sale " + sale.optString("orderNumber") + ".");
        return obj("externalId", sale.optString("externalId"), "customerId", c, "pointsApplied", points);
    }

    /** The customer's sale history in the store (or its stores), newest first, with the app's filters. */
    static Object sales(Req r) {
        long a = r.pl("a"), c = r.own(r.pl("c"));
        Set<String> channels = new HashSet<>(), types = new HashSet<>();
        if (r.q("channel") != null) for (String s : r.q("channel").split(",")) if (!s.trim().isEmpty()) channels.add(s.trim().toLowerCase(Locale.ROOT));
        if (r.q("orderTypes") != null) for (String s : r.q("orderTypes").split(",")) if (!s.trim().isEmpty()) types.add(s.trim());
        boolean noLoyalty = "0".equals(r.q("includeLoyaltySales"));
        boolean favorites = "1".equals(r.q("isFavorite"));
        List<JSONObject> out = Db.where("saleHistory", s -> s.optLong("customerId") == c
                && (s.optLong("accountId") == a || Db.root(s.optLong("accountId")) == a)
                && (!noLoyalty || !s.optBoolean("_loyaltyOnly"))
                && (!favorites || s.optInt("isFavorite") == 1)
                && (channels.isEmpty() || channels.contains(s.optString("channel").toLowerCase(Locale.ROOT)))
                && (types.isEmpty() || types.contains(s.optString("orderType"))));
        out.sort(Comparator.<JSONObject, String>comparing(s -> s.optString("saleDate")).thenComparingLong(s -> s.optLong("id")).reversed());
        return Json.page(out, r);
    }
}

// Part of the stand-in for the app's REST backend: the pricing engine (lines, modifiers, surcharges, offers, tax)
// and store hours.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;
import static com.dravoro.stub.StubServer.ApiError;

final class Pricing {
    private Pricing() {}

    private static long lineSeq = System.currentTimeMillis() % 100000 * 10;

    /** Promo-code failures the app handles. */
    static final int PROMO_NOT_FOUND = 121, PROMO_EXPIRED = 122, PROMO_MINIMUM = 125, PROMO_NOT_APPLICABLE = 137;

    static String newLineId() { return "L" + (++lineSeq); }

    /**
     * Keeps what the server needs of a request line (OrderItem json): catalog item, quantity, notes, modifiers, open price.
     * Surcharge and fee lines sent back by the app are dropped (the server derives them from the order type).
     */
    static List<JSONObject> requestLines(JSONArray raw) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : Json.list(raw)) {
            if (l.optBoolean("isSurcharge") || l.optBoolean("isConvenienceFee") || l.optBoolean("isCustomItem")) continue;
            long itemId = l.optLong("catalogItemId", l.optLong("id"));
            JSONArray groups = new JSONArray();
            for (JSONObject g : Json.list(l.optJSONArray("selectedModifierGroups"))) {
                JSONArray mods = new JSONArray();
                for (JSONObject m : Json.list(g.optJSONArray("modifiers"))) mods.put(obj("id", m.optLong("id")));
                groups.put(obj("id", g.optLong("id"), "modifiers", mods));
            }
            out.add(obj("lineId", l.optString("lineId", newLineId()), "catalogItemId", itemId, "sku", l.optString("sku", ""),
                    "unitQuantity", l.optLong("unitQuantity", 1000), "unitPrice", l.optLong("unitPrice"), "notes", l.optString("notes", ""),
                    "categoryId", l.optLong("categoryId"), "isRecommendedItem", l.optBoolean("isRecommendedItem"),
                    "recommendedDiscountRate", l.optDouble("recommendedDiscountRate", 0), "selectedModifierGroups", groups));
        }
        return out;
    }

    /** The store item of a request line (by catalogItemId, else sku). */
    static JSONObject itemOf(long store, JSONObject line) {
        JSONObject it = Stores.item(store, line.optLong("catalogItemId"));
        if (it == null && !line.optString("sku").isEmpty()) it = Stores.itemBySku(store, line.optString("sku"));
        return it;
    }

    /** Why an item cannot be ordered now (null when it can); qty in units x1000, summed over the order. */
    static String unavailable(JSONObject item, long qty) {
        if (item == null) return "is no longer on the menu";
        JSONObject ex = item.optJSONObject("extras") == null ? new JSONObject() : item.optJSONObject("extras");
        if (!Stores.active(item) || Stores.excluded(item)) return "is not available";
        if (ex.optBoolean("outOfStock")) return "is out of stock";
        if (ex.optBoolean("isStockDependent") && qty > item.optLong("stockCount") * 1000L)
            return item.optLong("stockCount") <= 0 ? "is out of stock" : "has only " + item.optLong("stockCount") + " left";
        return null;
    }

    /**
     * Prices the lines of an order for a store: returns OrderExtras {lineItems, orderAmount, discounts[, selectedOffer]}
     * plus "_applied" (what was redeemed: offer, issued offer, points). sel holds issuedOfferId / eligibleOfferId /
     * promoCode / pointsToRedeem (at most one is used).
     */
    static JSONObject price(JSONObject account, long customerId, List<JSONObject> reqLines, String orderType, JSONObject sel, long tip, long paid) {
        long store = account.optLong("id");
        JSONObject setup = account.optJSONObject("setup") == null ? new JSONObject() : account.optJSONObject("setup");
        if (reqLines.isEmpty()) throw new ApiError(422, "The order has no items");
        Map<Long, Long> qtyByItem = new HashMap<>();
        for (JSONObject l : reqLines) qtyByItem.merge(l.optLong("catalogItemId"), l.optLong("unitQuantity"), Long::sum);

        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject l : reqLines) {
            JSONObject item = itemOf(store, l);
            String why = unavailable(item, item == null ? 0 : qtyByItem.getOrDefault(item.optLong("id"), 0L));
            if (why != null) throw new ApiError(422, (item == null ? "Item " + l.optLong("catalogItemId") : item.optString("name")) + " " + why);
            lines.add(line(item, l, true));
        }
        String surcharge = orderType == null ? "" : setup.optString(orderType + "Charge", "").trim();
        if (surcharge.matches("\\d+") && Long.parseLong(surcharge) > 0) {
            long c = Long.parseLong(surcharge);
            String name = setup.optString(orderType + "ChargeName", "");
            lines.add(obj("id", "SC-" + orderType, "name", name.isEmpty() ? setup.optString(orderType + "Label", orderType) + " charge" : name,
                    "catalogItemId", 0, "sku", "", "categoryId", 0, "categoryName", "", "unitQuantity", 1000, "unitPrice", c, "notes", "",
                    "isTaxable", false, "isOpenItem", false, "isCustomItem", true, "isSurcharge", true, "isConvenienceFee", false,
                    "recommendation", false, "isRecommendedItem", false, "selectedModifierGroups", new JSONArray(),
                    "discounts", new JSONArray(), "taxes", new JSONArray(), "lineTotal", c, "netTotal", c));
        }

        // offer / reward / promo code / points
        JSONObject applied = null;
        long orderDiscount = 0;
        List<JSONObject> regular = regular(lines);
        if (sel != null) applied = select(account, customerId, sel, regular);
        if (applied != null) {
            JSONObject perLine = applied.optJSONObject("perLine");
            if (perLine != null) {
                for (JSONObject l : regular) {
                    long d = perLine.optLong(l.optString("id"));
                    if (d > 0) addLineDiscount(l, applied.optString("name"), d);
                }
            } else orderDiscount = applied.optLong("amount");
        }

        // tax on taxable lines after line discounts and their share of the order discount
        long net = 0;
        for (JSONObject l : regular) net += l.optLong("netTotal");
        long left = orderDiscount, taxTotal = 0;
        List<JSONObject> rates = Json.list(setup.optJSONArray("taxRates"));
        for (int i = 0; i < regular.size(); i++) {
            JSONObject l = regular.get(i);
            long share = i == regular.size() - 1 ? left : net == 0 ? 0 : orderDiscount * l.optLong("netTotal") / net;
            left -= share;
            JSONArray taxes = new JSONArray();
            if (l.optBoolean("isTaxable")) {
                long base = Math.max(0, l.optLong("netTotal") - share);
                for (JSONObject rate : rates) {
                    long t = BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(rate.optDouble("rate")))
                            .divide(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).longValue();
                    taxes.put(obj("id", rate.optLong("id"), "name", rate.optString("name"), "rate", rate.optDouble("rate"), "taxAmount", t));
                    taxTotal += t;
                }
            }
            set(l, "taxes", taxes);
        }

        long lineItemTotal = 0, lineDiscounts = 0;
        for (JSONObject l : lines) {
            lineItemTotal += l.optLong("lineTotal");
            lineDiscounts += l.optLong("lineTotal") - l.optLong("netTotal");
        }
        long orderTotal = lineItemTotal - lineDiscounts - orderDiscount + taxTotal;
        JSONObject amount = obj("lineItemTotal", lineItemTotal, "lineDiscounts", lineDiscounts, "orderDiscounts", orderDiscount,
                "taxTotal", taxTotal, "tip", tip, "amountPaid", paid, "externalServiceCharge", 0, "remaining", orderTotal - paid);
        JSONObject extras = obj("lineItems", Json.arr(lines), "orderAmount", amount, "discounts", new JSONArray());
        if (applied != null) {
            JSONObject d = obj("id", "D-" + applied.optLong("offerId"), "name", applied.optString("name"), "quantity", 1,
                    "amount", applied.optLong("amount"), "externalId", applied.optString("externalId"), "offerType", applied.optString("offerType"),
                    "offerId", applied.optLong("offerId"), "issuedOfferId", applied.optLong("issuedOfferId"));
            set(extras, "selectedOffer", d);
            if (orderDiscount > 0) extras.optJSONArray("discounts").put(d);
            applied.remove("perLine");
            set(extras, "_applied", applied);
        }
        return extras;
    }

    static List<JSONObject> regular(List<JSONObject> lines) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : lines) if (!l.optBoolean("isSurcharge") && !l.optBoolean("isConvenienceFee")) out.add(l);
        return out;
    }

    static long subtotal(List<JSONObject> regular) {
        long s = 0;
        for (JSONObject l : regular) s += l.optLong("netTotal");
        return s;
    }

    /** One OrderLineItem: catalog price (client price only for open items), validated modifiers, recommended discount. */
    static JSONObject line(JSONObject item, JSONObject req, boolean strict) {
        long unitPrice = item.optInt("isOpen") == 1 ? req.optLong("unitPrice") : item.optLong("price");
        long qty = req.optLong("unitQuantity", 1000);
        if (qty <= 0) throw new ApiError(422, "Invalid quantity for " + item.optString("name"));
        Map<Long, JSONObject> allowed = new HashMap<>();
        for (JSONObject g : Json.list(item.optJSONArray("modifierGroups"))) allowed.put(g.optLong("id"), g);
        JSONArray groupsOut = new JSONArray();
        Map<Long, Integer> chosen = new HashMap<>();
        long modSum = 0;
        for (JSONObject sg : Json.list(req.optJSONArray("selectedModifierGroups"))) {
            JSONObject group = Db.get("modifierGroups", sg.optLong("id"));
            if (group == null || !allowed.containsKey(sg.optLong("id"))) {
                if (strict) throw new ApiError(422, "Modifier group " + sg.optLong("id") + " does not apply to " + item.optString("name"));
                continue;
            }
            JSONArray modsOut = new JSONArray();
            for (JSONObject sm : Json.list(sg.optJSONArray("modifiers"))) {
                JSONObject m = Db.get("modifiers", sm.optLong("id"));
                if (m == null || m.optLong("groupId") != group.optLong("id") || !Stores.active(m)) {
                    if (strict) throw new ApiError(422, "Modifier " + sm.optLong("id") + " is not available in " + group.optString("name"));
                    continue;
                }
                modSum += m.optLong("price");
                modsOut.put(obj("id", m.optLong("id"), "name", m.optString("name"), "price", m.optLong("price"), "externalId", m.optString("externalId"), "groupId", group.optLong("id")));
            }
            chosen.merge(group.optLong("id"), modsOut.length(), Integer::sum);
            if (modsOut.length() > 0) groupsOut.put(obj("id", group.optLong("id"), "name", group.optString("name"), "modifiers", modsOut));
        }
        if (strict) for (JSONObject link : allowed.values()) {
            JSONObject group = Db.get("modifierGroups", link.optLong("id"));
            if (group == null) continue;
            int min = link.optInt("minRequired") != 0 ? link.optInt("minRequired") : group.optInt("minRequired");
            int max = link.optInt("maxAllowed") != 0 ? link.optInt("maxAllowed") : group.optInt("maxAllowed");
            int n = chosen.getOrDefault(group.optLong("id"), 0);
            if (n < min) throw new ApiError(422, "Choose " + min + " " + group.optString("name") + " for " + item.optString("name"));
            if (max > 0 && n > max) throw new ApiError(422, "Choose at most " + max + " " + group.optString("name") + " for " + item.optString("name"));
        }
        long gross = Math.round((unitPrice + modSum) * qty / 1000.0);
        long categoryId = req.optLong("categoryId");
        if (categoryId <= 0 || !Stores.categoryIds(item).contains(categoryId))
            categoryId = Stores.categoryIds(item).isEmpty() ? 0 : Stores.categoryIds(item).iterator().next();
        JSONObject cat = Db.get("categories", categoryId);
        JSONObject l = obj("id", req.optString("lineId", newLineId()), "catalogItemId", item.optLong("id"), "name", item.optString("name"),
                "sku", item.optString("sku"), "categoryId", categoryId, "categoryName", cat == null ? "" : cat.optString("name"),
                "unitQuantity", qty, "unitPrice", unitPrice, "notes", req.optString("notes", ""), "isTaxable", item.optInt("isTaxable") == 1,
                "isOpenItem", item.optInt("isOpen") == 1, "isCustomItem", false, "isSurcharge", false, "isConvenienceFee", false,
                "recommendation", false, "isRecommendedItem", req.optBoolean("isRecommendedItem"), "externalId", item.optString("externalId"),
                "pricingType", item.optString("pricingType"), "selectedModifierGroups", groupsOut, "discounts", new JSONArray(),
                "taxes", new JSONArray(), "lineTotal", gross, "netTotal", gross);
        double rate = req.optDouble("recommendedDiscountRate", 0);
        if (req.optBoolean("isRecommendedItem") && rate > 0) {
            set(l, "recommendedDiscountRate", rate);
            addLineDiscount(l, "Recommended", Math.round(gross * rate / 100.0));
        }
        return l;
    }

    static void addLineDiscount(JSONObject l, String name, long amount) {
        amount = Math.min(amount, l.optLong("netTotal"));
        if (amount <= 0) return;
        l.optJSONArray("discounts").put(obj("name", name, "amount", amount));
        set(l, "netTotal", l.optLong("netTotal") - amount);
    }

    // ------------------------------------------------------------------------------------------------ offers

    /** Resolves the discount selector against the customer's wallet; errors carry codes 121/122/125/137. */
    static JSONObject select(JSONObject account, long customerId, JSONObject sel, List<JSONObject> regular) {
        long store = account.optLong("id");
        if (sel.optLong("issuedOfferId") > 0) {
            JSONObject io = Db.get("issuedOffers", sel.optLong("issuedOfferId"));
            if (io == null || io.optLong("customerId") != customerId || !Db.inScope(io.optLong("accountId"), store))
                throw new ApiError(422, PROMO_NOT_APPLICABLE, "This offer is not in your wallet");
            if (!sel.optBoolean("_reserved")) {   // once an order holds the offer, its use is already counted
                if (!"Active".equalsIgnoreCase(io.optString("status")) || Json.time(io.optString("availableTill")) < System.currentTimeMillis())
                    throw new ApiError(422, PROMO_EXPIRED, "This offer has expired");
                if (io.optInt("remainingUses") <= 0) throw new ApiError(422, PROMO_NOT_APPLICABLE, "This offer has no uses left");
            }
            JSONObject r = evaluate(Db.must("offers", io.optLong("offerId"), "Offer"), account, customerId, regular, false);
            set(r, "issuedOfferId", io.optLong("id"));
            return r;
        }
        if (sel.optLong("eligibleOfferId") > 0) {
            JSONObject offer = Db.get("offers", sel.optLong("eligibleOfferId"));
            if (offer == null || !offer.optString("offerType").equals("Reward") || !Db.inScope(offer.optLong("accountId"), store))
                throw new ApiError(422, PROMO_NOT_APPLICABLE, "This reward is not available here");
            long need = offer.optJSONObject("extras").optLong("pointsToRedeem");
            long have = Db.loyalty(customerId, store).optLong("_points") + sel.optLong("_reservedPoints");
            if (have < need) throw new ApiError(422, PROMO_NOT_APPLICABLE, "You need " + need + " points for this reward (you have " + have + ")");
            JSONObject r = evaluate(offer, account, customerId, regular, false);
            set(r, "points", need);
            return r;
        }
        if (!sel.optString("promoCode", "").trim().isEmpty()) {
            String code = sel.optString("promoCode").trim();
            JSONObject offer = null;
            for (JSONObject o : Db.all("offers"))
                if (o.optString("offerCode").equalsIgnoreCase(code) && Db.inScope(o.optLong("accountId"), store)) offer = o;
            if (offer == null) throw new ApiError(422, PROMO_NOT_FOUND, "Promo code " + code + " was not found");
            JSONObject r = evaluate(offer, account, customerId, regular, !sel.optBoolean("_reserved"));
            set(r, "promoCode", code);
            return r;
        }
        if (sel.optLong("pointsToRedeem", -1) > 0) {
            long p = sel.optLong("pointsToRedeem");
            JSONObject redeemer = null;
            for (JSONObject o : Db.all("offers"))
                if (o.optString("offerType").equals("PointsRedeemer") && Db.inScope(o.optLong("accountId"), store) && live(o)) redeemer = o;
            if (redeemer == null) throw new ApiError(422, PROMO_NOT_APPLICABLE, "Points cannot be redeemed at this store");
            JSONObject ex = redeemer.optJSONObject("extras");
            long have = Db.loyalty(customerId, store).optLong("_points") + sel.optLong("_reservedPoints");
            long min = ex.optLong("minPoints"), max = Math.min(ex.optLong("maxPoints", Long.MAX_VALUE), have), step = Math.max(1, ex.optLong("pointIncr", 1));
            if (p < min || p > max || p % step != 0)
                throw new ApiError(422, PROMO_NOT_APPLICABLE, "Redeem between " + min + " and " + max + " points in steps of " + step);
            long amount = Math.min(p * ex.optLong("discountRate"), subtotal(regular));
            return obj("offerId", redeemer.optLong("id"), "name", p + " points", "offerType", "PointsRedeemer", "externalId", redeemer.optString("externalId"),
                    "amount", amount, "points", p);
        }
        return null;
    }

    static boolean live(JSONObject offer) {
        long now = System.currentTimeMillis(), start = Json.time(offer.optString("startDate")), end = Json.time(offer.optString("endDate"));
        return offer.optInt("archived") == 0 && offer.optInt("_active", 1) == 1 && (start < 0 || start <= now) && (end < 0 || now <= end);
    }

    /**
     * Checks an offer against the priced lines and gives {offerId, name, offerType, externalId, amount[, perLine:{lineId:amount}]}.
     * An item/category reward covers one unit; promotions cover every matching line.
     */
    static JSONObject evaluate(JSONObject offer, JSONObject account, long customerId, List<JSONObject> regular, boolean promo) {
        JSONObject ex = offer.optJSONObject("extras") == null ? new JSONObject() : offer.optJSONObject("extras");
        if (!live(offer)) throw new ApiError(422, PROMO_EXPIRED, offer.optString("name") + " has expired or is not active yet");
        ZonedDateTime now = ZonedDateTime.now(zone(account));
        String from = ex.optString("timeValidFrom", ""), to = ex.optString("timeValidTo", "");
        if (!from.isEmpty() && !to.isEmpty()) {
            int m = now.getHour() * 60 + now.getMinute();
            if (m < minutes(from) || m >= minutes(to))
                throw new ApiError(422, PROMO_NOT_APPLICABLE, offer.optString("name") + " is valid only between " + from + " and " + to);
        }
        JSONArray days = ex.optJSONArray("daysOfWeek");
        if (days != null && days.length() > 0) {
            String today = now.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
            boolean ok = false;
            for (int i = 0; i < days.length(); i++) ok |= days.optString(i).regionMatches(true, 0, today, 0, 3);
            if (!ok) throw new ApiError(422, PROMO_NOT_APPLICABLE, offer.optString("name") + " is not valid on " + today);
        }
        long subtotal = subtotal(regular);
        if (ex.optLong("minOrder") > subtotal)
            throw new ApiError(422, PROMO_MINIMUM, offer.optString("name") + " needs an order of at least $" + String.format(Locale.US, "%.2f", ex.optLong("minOrder") / 100.0));
        int usesAllowed = ex.optInt("usesAllowed");
        JSONObject used = offer.optJSONObject("_usedBy");
        if (promo && usesAllowed > 0 && used != null && used.optInt(String.valueOf(customerId)) >= usesAllowed)
            throw new ApiError(422, PROMO_NOT_APPLICABLE, "You have already used " + offer.optString("name"));

        String type = offer.optString("_discountType", "amount");
        double value = offer.optDouble("_discount", 0);
        JSONObject r = obj("offerId", offer.optLong("id"), "name", offer.optString("name"), "offerType", offer.optString("offerType"),
                "externalId", offer.optString("externalId"));
        String scope = ex.optString("applyDiscountTo", "order");
        if (scope.equals("item") || scope.equals("category")) {
            JSONArray ids = offer.optJSONArray(scope.equals("item") ? "_itemIds" : "_categoryIds");
            JSONObject perLine = new JSONObject();
            long total = 0, budget = (long) value;
            boolean oneUnit = offer.optString("offerType").equals("Reward");
            for (JSONObject l : regular) {
                if (oneUnit && total > 0) break;
                boolean match = false;
                for (int i = 0; ids != null && i < ids.length(); i++)
                    match |= scope.equals("item") ? ids.optLong(i) == l.optLong("catalogItemId")
                            : Stores.categoryIds(Db.get("items", l.optLong("catalogItemId"))).contains(ids.optLong(i));
                if (!match) continue;
                long base = oneUnit ? l.optLong("netTotal") * 1000 / Math.max(1000, l.optLong("unitQuantity")) : l.optLong("netTotal");
                long d = type.equals("percent") ? Math.round(base * value / 100.0) : Math.min(budget, base);
                if (!type.equals("percent")) budget -= d;
                if (d > 0) { set(perLine, l.optString("id"), d); total += d; }
            }
            if (total == 0) throw new ApiError(422, PROMO_NOT_APPLICABLE, offer.optString("name") + " does not apply to the items in your order");
            set(r, "amount", total);
            set(r, "perLine", perLine);
        } else {
            long d = type.equals("percent") ? Math.round(subtotal * value / 100.0) : Math.min((long) value, subtotal);
            if (d <= 0) throw new ApiError(422, PROMO_NOT_APPLICABLE, offer.optString("name") + " does not apply to this order");
            set(r, "amount", d);
        }
        return r;
    }

    // ------------------------------------------------------------------------------------------------ hours

    static ZoneId zone(JSONObject account) {
        try { return ZoneId.of(account.optString("_timeZone", "UTC")); } catch (Exception e) { return ZoneId.of("UTC"); }
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        int m = Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
        return m == 23 * 60 + 59 ? 24 * 60 : m;
    }

    /** Whether the store's business hours (setup.businessHoursStart/End{Day}, {day}Closed) include this instant. */
    static boolean isOpen(JSONObject account, long millis) {
        JSONObject setup = account.optJSONObject("setup") == null ? new JSONObject() : account.optJSONObject("setup");
        ZonedDateTime z = Instant.ofEpochMilli(millis).atZone(zone(account));
        String day = z.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
        if (setup.optInt(day.toLowerCase(Locale.ROOT) + "Closed", 0) == 1) return false;
        String s = setup.optString("businessHoursStart" + day, ""), e = setup.optString("businessHoursEnd" + day, "");
        if (s.isEmpty() || e.isEmpty()) return false;
        int m = z.getHour() * 60 + z.getMinute(), start = minutes(s), end = minutes(e);
        return end > start ? m >= start && m < end : m >= start || m < end;
    }

    /** The first open minute at or after the instant (searching a week ahead). */
    static long nextOpen(JSONObject account, long millis) {
        long t = millis;
        for (int i = 0; i < 8 * 24 * 60 && !isOpen(account, t); i++) t = (t / 60000 + 1) * 60000;
        return t;
    }
}

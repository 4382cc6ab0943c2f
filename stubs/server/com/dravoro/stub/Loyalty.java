// Part of the stand-in for the app's REST backend: offers, wallet, club cards, check-in, flexible accounts and gift cards.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;
import static com.dravoro.stub.StubServer.ApiError;
import static com.dravoro.stub.StubServer.Auth.USER;
import static com.dravoro.stub.StubServer.Req;

final class Loyalty {
    private Loyalty() {}

    static void register() {
        StubServer.get("/account/{a}/offers", USER, Loyalty::offers);
        StubServer.post("/account/{a}/customer/{c}/wallet", USER, Loyalty::wallet);
        StubServer.post("/account/{a}/customer/{c}/clubcard/purchase", USER, Loyalty::buyClubCard);
        StubServer.post("/account/{a}/customer/{c}/clubcard/cancelSubscription", USER, r -> {
            r.own(r.pl("c"));
            JSONObject io = Db.get("issuedOffers", r.body.optLong("clubcardId"));
            if (io == null || io.optLong("customerId") != r.pl("c")) throw new ApiError(404, "Club card " + r.body.optLong("clubcardId") + " not found");
            io.put("subscriptionCancelled", 1);
            return issuedJson(io, null);
        });
        StubServer.post("/checkin", USER, Loyalty::checkIn);
        StubServer.get("/account/{a}/customer/{c}/flexibleAccounts", USER, r -> {
            long c = r.own(r.pl("c")), a = r.pl("a");
            Db.account(a);
            return Json.page(Db.where("flexAccounts", f -> f.optLong("customerId") == c && Db.inScope(f.optLong("accountId"), a)), r);
        });
        StubServer.get("/account/{a}/customer/{c}/giftcards", USER, Loyalty::giftCards);
        StubServer.post("/giftcard/validate", USER, r -> {
            JSONObject offer = purchasable(r.body.optLong("offerId"));
            long face = faceValue(offer, r.body.optLong("amount"));
            String number = r.body.optString("cardNumber", "");
            if (!number.isEmpty() && Db.where("giftCards", g -> g.optString("cardNumber").equals(number)).size() > 0)
                throw new ApiError(409, "Card number " + number + " is already in use");
            return obj("valid", true, "faceValue", face, "price", price(offer, face));
        });
        StubServer.post("/giftcard/purchase", USER, Loyalty::buyGiftCard);
        StubServer.put("/giftcard", USER, Loyalty::editGiftCard);
        StubServer.post("/giftcard/import", USER, Loyalty::importGiftCard);
        StubServer.post("/giftcard/transfer", USER, Loyalty::transferGiftCard);
        StubServer.post("/giftcard/issue", USER, Loyalty::issueGiftCard);
        StubServer.post("/giftcard/charge", USER, Loyalty::chargeGiftCard);
    }

    // ------------------------------------------------------------------------------------------------ offers, wallet

    static JSONObject offerJson(JSONObject offer) {
        JSONObject o = Json.wire(offer);
        if (o.optJSONObject("extras") == null) set(o, "extras", new JSONObject());
        return o;
    }

    /** Live offer definitions of the store and its parent, by type (and status when given). */
    static Object offers(Req r) {
        long a = r.pl("a");
        Db.account(a);
        String type = r.q("type"), status = r.q("status");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : Db.all("offers")) {
            if (!Db.inScope(o.optLong("accountId"), a)) continue;
            if (type != null && !o.optString("offerType").equalsIgnoreCase(type)) continue;
            if (status != null && !o.optString("status").equalsIgnoreCase(status)) continue;
            if ("1".equals(r.q("active")) && !Pricing.live(o)) continue;
            out.add(offerJson(o));
        }
        out.sort(Comparator.comparingLong(o -> o.optLong("id")));
        return Json.page(out, r);
    }

    /** An issued offer as the app reads it: the definition's fields plus the instance's (id, status, uses, ...). */
    static JSONObject issuedJson(JSONObject io, JSONObject evaluation) {
        JSONObject def = Db.get("offers", io.optLong("offerId"));
        JSONObject o = def == null ? obj("extras", new JSONObject()) : offerJson(def);
        for (String k : new String[]{"id", "accountId", "status", "availableTill", "remainingUses", "subscriptionCancelled"}) set(o, k, io.opt(k));
        set(o, "offerId", io.optLong("offerId"));
        set(o, "customerid", io.optLong("customerId"));
        set(o, "canUse", evaluation == null ? 1 : evaluation.optInt("canUse"));
        set(o, "savings", evaluation == null ? 0 : evaluation.optLong("savings"));
        return o;
    }

    static boolean activeIssued(JSONObject io) {
        return "Active".equalsIgnoreCase(io.optString("status")) && Json.time(io.optString("availableTill")) > System.currentTimeMillis();
    }

    /** Summary, issued offers and the rewards the points can buy; with an order, canUse/savings per offer. */
    static Object wallet(Req r) throws Exception {
        long a = r.pl("a"), c = r.own(r.pl("c"));
        Db.account(a);
        JSONObject l = Db.loyalty(c, a);
        long points = l.optLong("_points");
        JSONObject order = r.body.optJSONObject("order");
        List<JSONObject> regular = null;
        JSONObject store = null;
        if (order != null) {
            store = Db.account(order.optLong("accountId") > 0 ? order.optLong("accountId") : a);
            try {
                JSONObject priced = Pricing.price(store, c, Orders.linesOf(order, store), order.optString("orderType", null), null, 0, 0);
                regular = Pricing.regular(Json.list(priced.optJSONArray("lineItems")));
            } catch (ApiError e) {
                regular = new ArrayList<>();
            }
        }
        JSONArray issued = new JSONArray();
        for (JSONObject io : Db.all("issuedOffers")) {
            if (io.optLong("customerId") != c || !Db.inScope(io.optLong("accountId"), a) || !activeIssued(io)) continue;
            JSONObject def = Db.get("offers", io.optLong("offerId"));
            issued.put(issuedJson(io, regular == null || def == null ? null
                    : io.optInt("remainingUses") <= 0 ? obj("canUse", 0) : evaluate(def, store, c, regular)));
        }
        JSONArray rewards = new JSONArray();
        for (JSONObject o : Db.all("offers")) {
            if (!Db.inScope(o.optLong("accountId"), a) || !Pricing.live(o)) continue;
            JSONObject ex = o.optJSONObject("extras") == null ? new JSONObject() : o.optJSONObject("extras");
            if (o.optString("offerType").equals("Reward") && ex.optLong("pointsToRedeem") <= points) {
                JSONObject j = offerJson(o);
                JSONObject e = regular == null ? obj("canUse", 1, "savings", 0) : evaluate(o, store, c, regular);
                set(j, "canUse", e.optInt("canUse"));
                set(j, "savings", e.optLong("savings"));
                rewards.put(j);
            } else if (o.optString("offerType").equals("PointsRedeemer") && points >= ex.optLong("minPoints")) {
                JSONObject j = offerJson(o);
                set(j.getJSONObject("extras"), "maxPoints", Math.min(ex.optLong("maxPoints", points), points));
                set(j, "canUse", 1);
                rewards.put(j);
            }
        }
        JSONObject out = obj("customerSummary", obj("customerId", c, "accountId", a, "points", points, "lifetimePoints", l.optLong("_lifetimePoints"),
                "visits", l.optLong("_visits"), "totalSpent", l.optLong("_totalSpent"), "lastVisitDate", l.optString("lastVisitDate", null)),
                "issuedOffers", issued, "eligibleRewards", rewards);
        if (order != null) set(out, "order", order);
        if (r.body.has("orderCustomer")) set(out, "orderCustomer", r.body.opt("orderCustomer"));
        return out;
    }

    static JSONObject evaluate(JSONObject offer, JSONObject store, long customerId, List<JSONObject> regular) {
        try {
            return obj("canUse", 1, "savings", Pricing.evaluate(offer, store, customerId, regular, false).optLong("amount"));
        } catch (ApiError e) {
            return obj("canUse", 0, "savings", 0, "reason", e.getMessage());
        }
    }

    /** Charges renewablePrice and issues the club card for validUpto months. */
    static Object buyClubCard(Req r) throws Exception {
        long a = r.pl("a"), c = r.own(r.pl("c"));
        JSONObject offer = Db.must("offers", r.body.optLong("offerId"), "Offer");
        JSONObject ex = offer.optJSONObject("extras") == null ? new JSONObject() : offer.optJSONObject("extras");
        if (!offer.optString("offerType").equals("Clubcard") || (offer.optInt("renewable") != 1 && ex.optInt("isRenewable") != 1)
                || !Pricing.live(offer) || !Db.inScope(offer.optLong("accountId"), a)) throw new ApiError(422, "This club card cannot be bought");
        for (JSONObject io : Db.all("issuedOffers"))
            if (io.optLong("customerId") == c && io.optLong("offerId") == offer.optLong("id") && activeIssued(io) && io.optInt("subscriptionCancelled") == 0)
                throw new ApiError(409, "You already have an active " + offer.optString("name"));
        JSONObject pm = ownCard(r.body.optJSONObject("payment"), c);
        String approval = Payments.charge(pm, ex.optLong("renewablePrice"));
        int months = Math.max(1, ex.optInt("validUpto", 1));
        JSONObject io = Db.insert("issuedOffers", obj("offerId", offer.optLong("id"), "customerId", c, "accountId", offer.optLong("accountId"),
                "status", "Active", "availableTill", Json.iso(ZonedDateTime.now(ZoneOffset.UTC).plusMonths(months).toInstant().toEpochMilli()),
                "remainingUses", ex.optInt("usesAllowed", ex.optInt("maxLimit", 0)), "subscriptionCancelled", 0,
                "_purchase", obj("amount", ex.optLong("renewablePrice"), "approvalCode", approval, "paymentMethodId", pm.optString("id"),
                        "channel", r.body.optString("channel", "Mobile"), "source", r.body.optString("source", ""), "at", Json.now())));
        Db.notify(c, a, "informational", offer.optString("name") + " activated", "Your " + offer.optString("name") + " is active until "
                + io.optString("availableTill").substring(0, 10) + ".");
        return issuedJson(io, null);
    }

    /** The saved card named in a payment object; it must be the customer's. */
    static JSONObject ownCard(JSONObject payment, long customerId) {
        JSONObject pmIn = payment == null ? null : payment.optJSONObject("paymentMethod");
        JSONObject pm = pmIn == null ? null : Db.get("paymentMethods", pmIn.optString("id"));
        if (pm == null || pm.optBoolean("_deleted")) throw new ApiError(404, "Payment method not found");
        if (pm.optLong("_customerId") != customerId) throw new ApiError(403, "This card belongs to another customer");
        return pm;
    }

    /** Check-in by store QR code (POS id, check-in code or a receipt URL with m=...); points once a day per store. */
    static Object checkIn(Req r) throws Exception {
        JSONObject data = r.body.optJSONObject("checkinData");
        if (data == null) throw new ApiError(422, "checkinData is required");
        long c = r.own(data.optLong("customerId", r.me()));
        String qr = data.optString("qrCode", "").trim();
        Matcher m = Pattern.compile("[?&]m=([^&]+)").matcher(qr);
        String code = m.find() ? m.group(1) : qr;
        JSONObject store = null;
        for (JSONObject a : Db.all("accounts"))
            if (!code.isEmpty() && (a.optString("externalId").equalsIgnoreCase(code) || a.optString("_checkInCode").equalsIgnoreCase(code))) store = a;
        if (store == null) throw new ApiError(404, "This QR code does not belong to a store");
        long a = store.optLong("id");
        String today = Json.now().substring(0, 10);
        boolean again = !Db.where("checkins", x -> x.optLong("customerId") == c && x.optLong("accountId") == a && x.optString("at").startsWith(today)).isEmpty();
        long points = again ? 0 : Db.account(Db.root(a)).optJSONObject("extras").optJSONObject("settings").optLong("pointsPerVisit");
        Db.link(c, a, r.body.optString("channel", "Mobile"), r.body.optString("source", "Mobile")).put("lastVisitDate", Json.now());
        JSONObject l = Db.loyalty(c, a);
        if (!again) {
            l.put("_points", l.optLong("_points") + points);
            l.put("_lifetimePoints", l.optLong("_lifetimePoints") + points);
            l.put("_visits", l.optLong("_visits") + 1);
            l.put("lastVisitDate", Json.now());
        }
        Db.insert("checkins", obj("customerId", c, "accountId", a, "qrCode", qr, "type", r.body.optString("checkinType", "qr_code"), "points", points, "at", Json.now()));
        String msg = again ? "You already checked in at " + store.optString("displayName") + " today."
                : "Checked in at " + store.optString("displayName") + ". +" + points + " points";
        if (!again) Db.notify(c, a, "informational", "Checked in", msg);
        return obj("accountId", a, "eventMessage", msg, "points", points);
    }

    // ------------------------------------------------------------------------------------------------ gift cards

    static JSONObject cardJson(JSONObject g) {
        JSONObject o = Json.wire(g);
        if (o.optJSONObject("extras") == null) set(o, "extras", new JSONObject());
        return o;
    }

    /** The customer's cards for the store's brand; active=1 keeps usable ones (active, not expired, balance > 0). */
    static Object giftCards(Req r) {
        long a = r.pl("a"), c = r.own(r.pl("c"));
        Db.account(a);
        boolean active = "1".equals(r.q("active"));
        List<JSONObject> out = Db.where("giftCards", g -> g.optLong("customerId") == c && Db.inScope(g.optLong("accountId"), a)
                && (!active || usable(g)));
        out.sort(Comparator.<JSONObject>comparingInt(g -> g.optBoolean("isDefault") ? 0 : 1).thenComparingLong(g -> g.optLong("id")));
        List<JSONObject> json = new ArrayList<>();
        for (JSONObject g : out) json.add(cardJson(g));
        return Json.page(json, r);
    }

    static boolean usable(JSONObject g) {
        long exp = Json.time(g.optString("expirationDate"));
        return "Active".equalsIgnoreCase(g.optString("status")) && (exp < 0 || exp > System.currentTimeMillis()) && g.optLong("balance") > 0;
    }

    static JSONObject purchasable(long offerId) {
        JSONObject offer = Db.must("offers", offerId, "Offer");
        if (!offer.optString("offerType").equals("Giftcard") || offer.optInt("isCustomerPurchasable") != 1 || !Pricing.live(offer))
            throw new ApiError(422, "This gift card cannot be bought");
        return offer;
    }

    /** Face value: the fixed value, or the amount asked (up to giftCardValue). */
    static long faceValue(JSONObject offer, long amount) {
        JSONObject ex = offer.optJSONObject("extras");
        if ("fixed".equalsIgnoreCase(ex.optString("giftCardValueType"))) {
            if (amount > 0 && amount != ex.optLong("giftCardFixedValue")) throw new ApiError(422, "This card is sold for " + ex.optLong("giftCardFixedValue") + " cents only");
            return ex.optLong("giftCardFixedValue");
        }
        long max = ex.optLong("giftCardValue");
        if (amount <= 0 || (max > 0 && amount > max)) throw new ApiError(422, "Choose an amount between 1 and " + max + " cents");
        return amount;
    }

    static long price(JSONObject offer, long face) {
        JSONObject ex = offer.optJSONObject("extras");
        return "fixed".equalsIgnoreCase(ex.optString("giftCardSaleValueType")) && ex.optLong("giftCardFixedSaleValue") > 0 ? ex.optLong("giftCardFixedSaleValue") : face;
    }

    static String newCardNumber() {
        while (true) {
            String n = "6000" + String.format("%012d", (Db.RANDOM.nextLong() & Long.MAX_VALUE) % 1000000000000L);
            if (Db.where("giftCards", g -> g.optString("cardNumber").equals(n)).isEmpty()) return n;
        }
    }

    /** A registered customer by email/phone, or a new one without password when names are given; 400 otherwise. */
    static JSONObject recipient(String userName, String first, String last) throws Exception {
        JSONObject c = Db.customerByUsername(userName);
        if (c != null) return c;
        if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty())
            throw new ApiError(400, 400, (userName == null ? "" : userName) + " is not registered; give the recipient's first and last name");
        String u = userName == null ? "" : userName.trim();
        if (!u.contains("@") && Db.lastDigits(u).length() < 7) throw new ApiError(422, "Give the recipient's email address or phone number");
        JSONObject n = Identity.newCustomer(u.contains("@") ? u : "", u.contains("@") ? "" : u);
        n.put("firstName", first.trim());
        n.put("lastName", last.trim());
        return Db.insert("customers", n);
    }

    static void txn(JSONObject card, JSONObject t) throws Exception {
        JSONArray txns = card.optJSONArray("_txns");
        if (txns == null) { txns = new JSONArray(); card.put("_txns", txns); }
        t.put("at", Json.now());
        txns.put(t);
    }

    /** Charges the buyer's card and issues a digital card to the recipient (the buyer when it is their own username). */
    static Object buyGiftCard(Req r) throws Exception {
        long buyer = r.own(r.body.optLong("purchasingCustomerId", r.me()));
        JSONObject offer = purchasable(r.body.optLong("offerId"));
        long face = faceValue(offer, Math.round(r.body.optDouble("amount", 0)));
        long price = price(offer, face);
        JSONObject pm = ownCard(r.body.optJSONObject("payment"), buyer);
        String user = r.body.optString("recipientUserName", "").trim();
        JSONObject to = user.isEmpty() ? Db.customer(buyer) : recipient(user, r.body.optString("recipientFirstName", null), r.body.optString("recipientLastName", null));
        String approval = Payments.charge(pm, price);
        JSONObject ex = offer.optJSONObject("extras");
        String image = ex.optString("imageUrl", offer.optString("imageUrl", ""));
        long owner = to.optLong("id");
        JSONObject card = Db.insert("giftCards", obj("accountId", offer.optLong("accountId"), "customerId", owner, "offerId", offer.optLong("id"),
                "offerName", offer.optString("name"), "name", offer.optString("name"), "cardNumber", newCardNumber(), "cardType", "digital",
                "balance", face, "initialValue", face,
                "expirationDate", Json.iso(ZonedDateTime.now(ZoneOffset.UTC).plusMonths(Math.max(1, ex.optInt("validUpto", 12))).toInstant().toEpochMilli()),
                "isDefault", Db.where("giftCards", g -> g.optLong("customerId") == owner && g.optBoolean("isDefault")).isEmpty(), "status", "Active",
                "extras", obj("imageUrl", image.isEmpty() ? null : image, "sendersNote", r.body.optString("sendersNote", "").isEmpty() ? null : r.body.optString("sendersNote"))));
        txn(card, obj("type", "purchase", "amount", face, "price", price, "approvalCode", approval, "by", buyer, "paymentMethodId", pm.optString("id")));
        JSONObject b = Db.customer(buyer);
        Db.notify(buyer, offer.optLong("accountId"), "informational", "Gift card purchased", offer.optString("name") + " for "
                + (owner == buyer ? "you" : to.optString("firstName")) + " is ready.");
        if (owner != buyer && r.body.optInt("notifyRecipient", 0) == 1)
            Db.notify(owner, offer.optLong("accountId"), "informational", "You received a gift card", b.optString("firstName") + " sent you " + offer.optString("name") + ".");
        return cardJson(card);
    }

    /** The card by id or number; 404 when unknown. */
    static JSONObject giftCard(String idOrNumber) {
        JSONObject g = idOrNumber != null && idOrNumber.matches("\\d{1,12}") ? Db.get("giftCards", Long.parseLong(idOrNumber)) : null;
        return g != null ? g : giftCardByNumber(idOrNumber);
    }

    static JSONObject giftCardByNumber(String number) {
        String n = number == null ? "" : number.replaceAll("[\\s-]", "");
        for (JSONObject g : Db.all("giftCards")) if (!n.isEmpty() && g.optString("cardNumber").equals(n)) return g;
        throw new ApiError(404, "Gift card " + number + " not found");
    }

    /** The owner changes the card's picture / video (an empty string clears it). */
    static Object editGiftCard(Req r) throws Exception {
        JSONObject g = giftCard(r.body.optString("id"));
        if (g.optLong("customerId") != r.me()) throw new ApiError(403, "This gift card belongs to another customer");
        JSONObject in = r.body.optJSONObject("extras") == null ? new JSONObject() : r.body.optJSONObject("extras");
        JSONObject extras = Json.child(g, "extras");
        for (String k : new String[]{"imageUrl", "videoUrl"}) {
            if (!in.has(k)) continue;
            String v = in.optString(k, "").trim();
            if (v.isEmpty() || v.equals("null")) extras.remove(k); else extras.put(k, v);
        }
        return cardJson(g);
    }

    /** Claims an unowned (e.g. plastic) card by number. */
    static Object importGiftCard(Req r) throws Exception {
        long c = r.me(), a = r.body.optLong("accountId");
        JSONObject g = giftCardByNumber(r.body.optString("cardNumber"));
        if (a > 0 && !Db.inScope(g.optLong("accountId"), a)) throw new ApiError(404, "Gift card " + r.body.optString("cardNumber") + " not found");
        if (g.optLong("customerId") == c) return cardJson(g);
        if (g.optLong("customerId") > 0) throw new ApiError(409, "This gift card belongs to another customer");
        g.put("customerId", c);
        txn(g, obj("type", "import", "to", c));
        Db.notify(c, g.optLong("accountId"), "informational", "Gift card added", "Card ending " + g.optString("cardNumber").substring(12) + " is now in your wallet.");
        return cardJson(g);
    }

    /** Gives the card to another customer (registered, or created from the names given). */
    static Object transferGiftCard(Req r) throws Exception {
        long from = r.own(r.body.optLong("customerId", r.me()));
        JSONObject g = giftCard(r.body.optString("giftcardId"));
        if (g.optLong("customerId") != from) throw new ApiError(403, "This gift card belongs to another customer");
        if (!usable(g)) throw new ApiError(422, "This gift card cannot be sent");
        JSONObject to = recipient(r.body.optString("userName", ""), r.body.optString("firstName", null), r.body.optString("lastName", null));
        if (to.optLong("id") == from) throw new ApiError(422, "You cannot send a gift card to yourself");
        g.put("customerId", to.optLong("id"));
        g.put("isDefault", false);
        txn(g, obj("type", "transfer", "from", from, "to", to.optLong("id"), "channel", r.body.optString("channel", "Giftit")));
        JSONObject sender = Db.customer(from);
        Db.notify(to.optLong("id"), g.optLong("accountId"), "informational", "You received a gift card",
                sender.optString("firstName") + " sent you a gift card worth $" + String.format(java.util.Locale.US, "%.2f", g.optLong("balance") / 100.0) + ".");
        Db.notify(from, g.optLong("accountId"), "informational", "Gift card sent", "Your gift card was sent to " + to.optString("firstName", "the recipient") + ".");
        return cardJson(g);
    }

    /** A card worth amount for a paid order of the customer (once per order and offer). */
    static Object issueGiftCard(Req r) throws Exception {
        long c = r.own(r.body.optLong("customerId", r.me()));
        JSONObject orderIn = r.body.optJSONObject("order");
        JSONObject order = orderIn == null ? null : Db.get("orders", orderIn.optLong("id"));
        if (order == null || order.optLong("customerId") != c) throw new ApiError(404, "Order not found");
        if (order.optInt("status") != Orders.PAID) throw new ApiError(422, "The order is not paid");
        JSONObject offer = Db.must("offers", r.body.optLong("offerId"), "Offer");
        long amount = r.body.optLong("amount");
        JSONObject amounts = order.getJSONObject("extras").getJSONObject("orderAmount");
        if (amount <= 0 || amount > amounts.optLong("lineItemTotal")) throw new ApiError(422, "The amount is not covered by the order");
        for (JSONObject g : Db.all("giftCards"))
            if (g.optLong("_orderId") == order.optLong("id") && g.optLong("offerId") == offer.optLong("id")) throw new ApiError(409, "Already issued for this order");
        String number = r.body.optString("cardNumber", "").trim();
        if (!number.isEmpty() && !Db.where("giftCards", g -> g.optString("cardNumber").equals(number)).isEmpty()) throw new ApiError(409, "Card number in use");
        JSONObject card = Db.insert("giftCards", obj("accountId", offer.optLong("accountId"), "customerId", c, "offerId", offer.optLong("id"),
                "offerName", offer.optString("name"), "name", offer.optString("name"), "cardNumber", number.isEmpty() ? newCardNumber() : number,
                "cardType", number.isEmpty() ? "digital" : "physical", "balance", amount, "initialValue", amount, "isDefault", false, "status", "Active",
                "expirationDate", Json.iso(ZonedDateTime.now(ZoneOffset.UTC).plusMonths(12).toInstant().toEpochMilli()), "extras", new JSONObject(),
                "_orderId", order.optLong("id")));
        txn(card, obj("type", "issue", "amount", amount, "orderId", order.optLong("id")));
        return cardJson(card);
    }

    /** Takes money from the card for an order; {@link Orders#applyPayment} then applies it without charging again. */
    static Object chargeGiftCard(Req r) throws Exception {
        long c = r.own(r.body.optLong("customerId", r.me()));
        JSONObject g = giftCard(r.body.optString("giftcardId"));
        if (g.optLong("customerId") != c) throw new ApiError(403, "This gift card belongs to another customer");
        JSONObject order = Db.must("orders", r.body.optLong("orderId"), "Order");
        if (order.optLong("customerId") != c) throw new ApiError(403, "Not your order");
        if (order.optInt("status") == Orders.PAID || order.optInt("status") == Orders.CANCELLED) throw new ApiError(409, "The order is closed");
        long amount = r.body.optLong("amount");
        if (amount <= 0) throw new ApiError(422, "Invalid amount");
        if (g.optLong("balance") < amount && Db.account(order.optLong("accountId")).optBoolean("_allowsPartialPayment", true)) amount = g.optLong("balance");
        // refused before the card is debited: applyPayment would refuse to apply a part payment here and the money would be stuck
        if (amount < Orders.remaining(order) && !Db.account(order.optLong("accountId")).optBoolean("_allowsPartialPayment", true))
            throw new ApiError(422, Db.account(order.optLong("accountId")).optString("displayName") + " does not accept partial payments");
        String approval = debitGiftCard(g, amount, order.optLong("id"), false);
        return obj("approvalCode", approval, "amountCharged", amount, "balance", g.optLong("balance"));
    }

    static String debitGiftCard(JSONObject g, long amount, long orderId, boolean applied) throws Exception {
        if (!usable(g)) throw new ApiError(422, "This gift card is not active or has no balance");
        if (g.optLong("balance") < amount) throw new ApiError(422, "The gift card balance (" + g.optLong("balance") + " cents) is too low");
        g.put("balance", g.optLong("balance") - amount);
        String code = "G" + String.format("%06d", Db.RANDOM.nextInt(1000000));
        txn(g, obj("type", "charge", "amount", amount, "orderId", orderId, "approvalCode", code, "applied", applied));
        return code;
    }

    static String debitFlex(JSONObject f, long amount, long orderId) throws Exception {
        if (f.optLong("balance") < amount) throw new ApiError(422, "The account balance (" + f.optLong("balance") + " cents) is too low");
        f.put("balance", f.optLong("balance") - amount);
        String code = "F" + String.format("%06d", Db.RANDOM.nextInt(1000000));
        txn(f, obj("type", "charge", "amount", amount, "orderId", orderId, "approvalCode", code));
        return code;
    }

    /** Gives a cancelled order's gift-card payment back. */
    static void refundGiftCard(JSONObject payment, long orderId) throws Exception {
        JSONObject data = Json.parse(payment.getJSONObject("paymentMethod").optString("processorData", "{}"));
        JSONObject g = giftCardByNumber(data.optString("giftcardNumber", data.optString("cardNumber")));
        long amount = payment.optLong("amountPaid");
        g.put("balance", g.optLong("balance") + amount);
        txn(g, obj("type", "refund", "amount", amount, "orderId", orderId));
    }

    static void refundFlex(JSONObject payment, long orderId) throws Exception {
        JSONObject data = Json.parse(payment.getJSONObject("paymentMethod").optString("processorData", "{}"));
        JSONObject f = null;
        for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.trim().equals("flexAccountId")) f = Db.get("flexAccounts", data.optString(k).trim());
        }
        if (f == null) return;
        long amount = payment.optLong("amountPaid");
        f.put("balance", f.optLong("balance") + amount);
        txn(f, obj("type", "refund", "amount", amount, "orderId", orderId));
    }
}

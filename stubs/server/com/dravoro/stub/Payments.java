// Part of the stand-in for the app's REST backend: payment integration, saved cards, the add-card HTML page and a mock
// card processor.
package com.dravoro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;

import static com.dravoro.stub.Json.obj;
import static com.dravoro.stub.Json.set;
import static com.dravoro.stub.StubServer.ApiError;
import static com.dravoro.stub.StubServer.Auth.KEYS;
import static com.dravoro.stub.StubServer.Auth.OPEN;
import static com.dravoro.stub.StubServer.Auth.USER;
import static com.dravoro.stub.StubServer.Raw;
import static com.dravoro.stub.StubServer.Req;

final class Payments {
    private Payments() {}

    static void register() {
        StubServer.get("/integration/account/{a}/IPaymentProcessor", KEYS, r -> Json.wire(integration(r.pl("a"))));
        StubServer.get("/account/{a}/integration/{i}/customer/{c}/paymentMethods", USER, r -> {
            long c = r.own(r.pl("c"));
            return Json.page(cards(c, r.pl("i")), r);
        });
        StubServer.get("/account/{a}/customer/{c}/paymentMethods", USER, r -> Json.page(cards(r.own(r.pl("c")), -1), r));
        StubServer.put("/account/{a}/integration/{i}/customer/{c}/paymentMethod", USER, Payments::makeDefault);
        StubServer.delete("/account/{a}/integration/{i}/customer/{c}/paymentMethod/{pm}", USER, Payments::deleteCard);
        StubServer.get("/account/{a}/customer/setupPaymentMobile", OPEN, r -> form(r, sessionCustomer(r), ""));
        StubServer.post("/account/{a}/customer/setupPaymentMobile", OPEN, Payments::addCard);
        StubServer.get("/account/{a}/customer/setupPaymentMobile/done", OPEN, r -> Raw.html(200,
                page("Card saved", "<h1>Card saved</h1><p id=\"status\">success</p><p>You can close this page.</p>")));
    }

    /** The account's payment-processor integration, else its parent's. */
    static JSONObject integration(long accountId) {
        Db.account(accountId);
        for (long a : new long[]{accountId, Db.root(accountId)})
            for (JSONObject i : Db.all("integrations"))
                if ("IPaymentProcessor".equals(i.optString("interfaceName")) && i.optJSONObject("accountIntegration") != null
                        && i.optJSONObject("accountIntegration").optLong("accountId") == a) return i;
        throw new ApiError(404, "No payment processor is set up for account " + accountId);
    }

    /** Saved cards of a customer (one integration, or all with -1), in the order they were added. */
    static List<JSONObject> cards(long customerId, long integrationId) {
        List<JSONObject> out = Db.where("paymentMethods", p -> p.optLong("_customerId") == customerId && !p.optBoolean("_deleted")
                && (integrationId < 0 || p.optLong("integrationId") == integrationId));
        out.sort(Comparator.comparingLong(p -> Long.parseLong(p.optString("id").replaceAll("\\D", "0"))));
        return out;
    }

    static JSONObject card(Req r, String id) {
        JSONObject pm = Db.get("paymentMethods", id);
        if (pm == null || pm.optBoolean("_deleted") || pm.optLong("_customerId") != r.pl("c")) throw new ApiError(404, "Payment method " + id + " not found");
        return pm;
    }

    /** This card becomes the default, the others are cleared. Answers []. */
    static Object makeDefault(Req r) {
        long c = r.own(r.pl("c"));
        JSONObject pm = card(r, r.body.optString("id"));
        for (JSONObject p : cards(c, -1)) set(p, "isDefault", p == pm);
        set(pm, "updatedAt", Json.now());
        return new JSONArray();
    }

    /** Soft delete; the most recently updated remaining card becomes the default. Answers []. */
    static Object deleteCard(Req r) {
        long c = r.own(r.pl("c"));
        JSONObject pm = card(r, r.p("pm"));
        set(pm, "_deleted", true);
        if (pm.optBoolean("isDefault")) {
            set(pm, "isDefault", false);
            cards(c, -1).stream().max(Comparator.comparing(p -> p.optString("updatedAt"))).ifPresent(p -> set(p, "isDefault", true));
        }
        return new JSONArray();
    }

    // ------------------------------------------------------------------------------------------------ mock processor

    /** Charges a saved card: declines cards ending 0002, expired cards and charges over $1,000. Returns an approval code. */
    static String charge(JSONObject pm, long amount) {
        JSONObject data = pm.optString("processorData", "").startsWith("{") ? Json.parse(pm.optString("processorData")) : new JSONObject();
        if (amount <= 0) throw new ApiError(422, "Nothing to charge");
        if ("0002".equals(data.optString("last4", pm.optString("endingIn")))) throw new ApiError(402, "Your card was declined");
        YearMonth exp = YearMonth.of(data.optInt("expYear", 2099), Math.max(1, Math.min(12, data.optInt("expMonth", 12))));
        if (exp.isBefore(YearMonth.now(ZoneOffset.UTC))) throw new ApiError(402, "Your card has expired");
        if (amount > 100000) throw new ApiError(402, "The amount exceeds the card limit");
        String code = "A" + String.format("%06d", Db.RANDOM.nextInt(1000000));
        Db.insert("charges", obj("paymentMethodId", pm.optString("id"), "customerId", pm.optLong("_customerId"), "amount", amount,
                "approvalCode", code, "createdAt", Json.now()));
        return code;
    }

    // ------------------------------------------------------------------------------------------------ add-card page (WebView)

    /** The customer of the accessToken (query or form field) if it matches customerId. */
    static JSONObject sessionCustomer(Req r) {
        String cid = r.q("customerId") != null ? r.q("customerId") : r.body.optString("customerId", "");
        if (r.customerId == null || !String.valueOf(r.customerId).equals(cid)) return null;
        return Db.get("customers", r.customerId);
    }

    static Object form(Req r, JSONObject customer, String error) {
        if (customer == null) return Raw.html(403, page("Not allowed", "<h1>Session expired</h1><p>Please go back and sign in again.</p>"));
        Db.account(r.pl("a"));
        String name = (customer.optString("firstName") + " " + customer.optString("lastName")).trim();
        String action = "/account/" + r.pl("a") + "/customer/setupPaymentMobile";
        return Raw.html(error.isEmpty() ? 200 : 422, page("Add a card",
                "<h1>Add a card</h1>" + (error.isEmpty() ? "" : "<p class=\"err\" id=\"error\">" + Stores.esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + action + "\">"
                + "<input type=\"hidden\" name=\"customerId\" value=\"" + customer.optLong("id") + "\">"
                + "<input type=\"hidden\" name=\"accessToken\" value=\"" + Stores.esc(r.token) + "\">"
                + field("Name on card", "name", "text", name, "cc-name")
                + field("Card number", "cardNumber", "tel", "", "cc-number")
                + "<div class=\"row\">" + field("Month (MM)", "expMonth", "tel", "", "cc-exp-month") + field("Year (YYYY)", "expYear", "tel", "", "cc-exp-year") + "</div>"
                + "<div class=\"row\">" + field("CVC", "cvc", "tel", "", "cc-csc") + field("ZIP", "zip", "tel", "", "postal-code") + "</div>"
                + "<button type=\"submit\" id=\"save\">Save card</button></form>"));
    }

    static String field(String label, String name, String type, String value, String auto) {
        return "<label>" + label + "<input type=\"" + type + "\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + Stores.esc(value)
                + "\" autocomplete=\"" + auto + "\" required></label>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + title + "</title><style>body{font-family:sans-serif;margin:16px}label{display:block;margin:8px 0}input{display:block;width:100%;"
                + "padding:8px;font-size:16px;box-sizing:border-box}.row{display:flex;gap:8px}.row label{flex:1}button{margin-top:12px;width:100%;"
                + "padding:12px;font-size:16px}.err{color:#b00020}</style></head><body>" + body + "</body></html>";
    }

    /** Checks the card (Luhn, expiry, CVC), keeps only a token and the last 4 digits, then redirects to .../done. */
    static Object addCard(Req r) {
        JSONObject customer = sessionCustomer(r);
        if (customer == null) return form(r, null, "");
        String number = r.body.optString("cardNumber", "").replaceAll("[\\s-]", "");
        String cvc = r.body.optString("cvc", "").trim(), name = r.body.optString("name", "").trim();
        int month, year;
        try {
            month = Integer.parseInt(r.body.optString("expMonth", "").trim());
            year = Integer.parseInt(r.body.optString("expYear", "").trim());
        } catch (NumberFormatException e) { return form(r, customer, "Enter the expiry month and year"); }
        if (year < 100) year += 2000;
        String brand = brand(number);
        if (!number.matches("\\d{13,19}") || !luhn(number)) return form(r, customer, "The card number is not valid");
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now(ZoneOffset.UTC))) return form(r, customer, "The card has expired");
        if (!cvc.matches(brand.equals("American Express") ? "\\d{4}" : "\\d{3}")) return form(r, customer, "The security code is not valid");
        if (name.isEmpty()) return form(r, customer, "Enter the name on the card");
        long c = customer.optLong("id");
        String last4 = number.substring(number.length() - 4);
        long integrationId = integration(r.pl("a")).optLong("id");
        List<JSONObject> mine = cards(c, -1);
        JSONObject pm = null;
        for (JSONObject p : mine) {
            JSONObject d = Json.parse(p.optString("processorData", "{}"));
            if (d.optString("last4").equals(last4) && d.optInt("expMonth") == month && d.optInt("expYear") == year && d.optString("brand").equals(brand)) pm = p;
        }
        if (pm == null) {
            pm = Db.insert("paymentMethods", obj("id", "pm_" + Db.nextId("paymentMethods"), "_customerId", c, "holderType", "Customer",
                    "tenderType", "CREDIT", "tenderName", brand, "processor", "mock", "isDefault", mine.isEmpty(), "endingIn", last4,
                    "integrationId", integrationId, "processorData", obj("token", "tok_" + Long.toHexString(Db.RANDOM.nextLong()), "brand", brand, "holderName", name,
                            "last4", last4, "expMonth", month, "expYear", year).toString()));
        }
        set(pm, "updatedAt", Json.now());
        set(pm, "_zip", r.body.optString("zip", ""));
        return Raw.redirect("/account/" + r.pl("a") + "/customer/setupPaymentMobile/done?status=success");
    }

    static String brand(String n) {
        if (n.startsWith("4")) return "Visa";
        if (n.matches("5[1-5].*|2[2-7].*")) return "Mastercard";
        if (n.matches("3[47].*")) return "American Express";
        if (n.matches("6011.*|65.*")) return "Discover";
        return "Card";
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }
}

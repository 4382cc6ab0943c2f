/*
 * Tests the checkout from the cart to the receipt. It covers the shown defaults, the preset and
 * custom tip, separate lines for one item with different modifiers, and a refused promo code
 * followed by a valid one. Each placed order is checked in the stub server through lastOrder,
 * where amounts are in cents and status 3 follows a successful placement.
 */
package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.R;
import com.dravoro.mobilesdk.CCAppManager;

import org.json.JSONObject;
import org.junit.Test;

/** Checkout (issue 8): the order's lines and totals, time, type, contact, payment method, tip, promo code, place order, receipt. */
public class CheckoutTest extends OrderScreens {

    @Test
    public void placesTheOrderWithATipAndShowsTheReceipt() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        String s = screen();
        for (String shown : new String[]{"Take out", "ASAP", "Test User", "test@example.com", "Credit Card", "•••• 4242",
                "1x Espresso", "Subtotal | $3.00", "Tax | $0.27"})
            assertTrue(shown + " in " + s, s.contains(shown));

        // The fourth preset is 30% of the taxed subtotal 3.27, that is 0.981, shown as $0.98.
        click(R.id.sbTip4);                                   // 30% of $3.27
        awaitScreen("Tip | $0.98");
        clickText("Custom");
        awaitText("Add tip in dollars");
        type(R.id.etInput, "1.50");
        clickText("APPLY");
        awaitScreen("Tip | $1.50");
        // The custom tip replaces the preset: 3.27 + 1.50 = 4.77.
        assertTrue(screen(), screen().contains("Total | $4.77"));

        placeOrder();
        awaitText("Receipt");
        JSONObject order = lastOrder();
        assertEquals(3, order.getInt("status"));
        // The $1.50 tip is stored as 150 cents.
        assertEquals(150, order.getJSONObject("extras").getJSONObject("orderAmount").getLong("tip"));
        s = screen();
        for (String shown : new String[]{order.getString("externalId"), "1x Espresso", "Tip | $1.50", "Total | $4.77", "Visa | $4.77"})
            assertTrue(shown + " in " + s, s.contains(shown));

        clickText("Done");                                    // back to the store's menu, with an empty cart
        awaitText("Bakery");
        assertFalse(screen(), screen().contains("View Cart"));
        // The order-placed flag reads false again once the menu has reloaded.
        assertFalse(CCAppManager.shared().isOrderPlaced());   // the menu saw the order placed and reloaded
    }

    @Test
    public void linesOfAnItemWithOtherModifiersStaySeparate() {
        nearTheStores();
        startSignedIn("account");
        clickText("Downtown");
        clickText("Coffee");
        clickText("Latte");
        click(R.id.btnAdd);                                   // a small one
        clickText("Coffee");
        clickText("Latte");
        clickText("Large");
        click(R.id.btnIncrement);
        click(R.id.btnAdd);                                   // and two large ones
        clickText("View Cart");
        click(R.id.btnReviewPayment);
        // A small latte (4.50) and two large ones (2 × 5.50 = 11.00) keep separate lines, because
        // their modifiers differ.
        awaitScreen("1x Latte | $4.50 | 2x Latte | $11.00");
    }

    @Test
    public void anUnknownPromoCodeIsClearedAndAValidOneDiscountsTheOrder() throws Exception {
        nearTheStores();
        startSignedIn("account");
        clickText("Downtown");
        clickText("Coffee");
        clickText("Espresso");
        // Three taps from 1 give 4 espressos at 3.00 each.
        for (int i = 0; i < 3; i++) click(R.id.btnIncrement);  // 4 espressos, $12.00
        click(R.id.btnAdd);
        clickText("View Cart");
        click(R.id.btnReviewPayment);
        awaitScreen("Subtotal | $12.00");

        click(R.id.llAddPromoCode);
        type(R.id.etInput, "NOPE");
        clickText("Add");
        awaitText("Promo code NOPE was not found");
        clickText("OK");
        // The unknown code is dropped, and the promo row is back to its empty prompt.
        awaitScreen("Add Promo Code");

        click(R.id.llAddPromoCode);
        type(R.id.etInput, "SAVE10");
        clickText("Add");
        // 10% of 12.00 is 1.20.
        awaitScreen("10% off orders over $10 | ($1.20)");
        assertTrue(screen(), screen().contains("SAVE10"));

        placeOrder();
        awaitText("Receipt");
        JSONObject amount = lastOrder().getJSONObject("extras").getJSONObject("orderAmount");
        // The 120 cents may be stored in either discount field, so the two are summed.
        assertEquals(120, amount.getLong("orderDiscounts") + amount.getLong("lineDiscounts"));
        assertEquals(3, lastOrder().getInt("status"));
    }
}

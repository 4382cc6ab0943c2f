/*
 * Applies a customer's issued offer and then their points to an order, and checks that the
 * checkout is priced again after each one and that the server records the discount in cents. Both
 * tests reach the checkout through checkoutWith and read the server's state after placing the
 * order.
 */
package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Apply a reward (issue 8): the customer's offers and points on the order, the discount priced by the server. */
public class ApplyRewardTest extends OrderScreens {

    @Test
    public void anIssuedOfferDiscountsTheOrderAndIsUsedUp() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso", "Latte");
        click(R.id.llApplyRewards);
        awaitText("Birthday treat");
        clickIn(R.id.recyclerViewMyOffers, "Use It");
        awaitText("Do you want to use \"Birthday treat\" on this order?");
        clickText("YES");
        awaitScreen("Birthday treat | ($3.00)");                // back on the checkout, priced again

        placeOrder();
        awaitText("Receipt");
        assertTrue(screen(), screen().contains("Birthday treat"));
        // Issued offer 500 is the one used; its remainingUses dropping to 0 shows that the single
        // use was spent.
        JSONObject offer = stored("issuedOffers", 500);
        assertEquals(0, offer.getInt("remainingUses"));
        // The $3.00 shown as ($3.00) is stored as 300 cents.
        assertEquals(300, lastOrder().getJSONObject("extras").getJSONObject("orderAmount").getLong("orderDiscounts"));
    }

    @Test
    public void pointsAreRedeemedWithinTheRedeemersLimits() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.llApplyRewards);
        awaitText("You have 500 points. Min 100 points. Max 500 points.");
        // 50 is below the minimum of 100 shown above, so the redeem button answers with a toast
        // and does not apply the points.
        type(R.id.etPoints, "50");
        click(R.id.btnRedeemPoints);
        assertEquals("You must redeem at least 100 points.", ShadowToast.getTextOfLatestToast());

        type(R.id.etPoints, "200");
        // 200 points price at $2.00, which is 100 points to the dollar.
        awaitText("Discount: $2.00");
        click(R.id.btnRedeemPoints);
        awaitScreen("200 points | ($2.00)");                // back on the checkout, priced again

        placeOrder();
        awaitText("Receipt");
        JSONObject order = lastOrder();
        assertEquals(3, order.getInt("status"));
        // The 200 here is cents ($2.00), not the 200 points.
        assertEquals(200, order.getJSONObject("extras").getJSONObject("orderAmount").getLong("orderDiscounts"));
    }
}

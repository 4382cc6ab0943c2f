package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dravoro.apiomniapps.R;
import com.dravoro.mobilesdk.CCOrderManager;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;

/** Pay part with a gift card and the rest by card where the store allows it, or cancel the order (issue 9). */
public class PartialPaymentTest extends OrderScreens {

    /** A $2.00 gift card is used on the $3.86 order: it pays $2.00 and the checkout asks for the rest. */
    private static void payPartWithTheGiftCard() {
        // Balances are in cents: 200 is $2.00, under the $3.86 total, which leaves $1.86.
        StubServer.set("giftCards", 600, "balance", "200");
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnPaymentMethods);
        clickIn(R.id.recyclerViewGiftCards, "Use It");
        back();
        placeOrder();
        awaitScreen("Remaining Amount | $1.86 | Payments | Digital Gift Card $25 | $2.00 | MAKE PAYMENT");
    }

    @Test
    public void aGiftCardPaysPartAndTheCardTheRest() throws Exception {
        payPartWithTheGiftCard();
        // Status 1 while part is still owed, with the gift card already drawn to 0.
        assertEquals(1, lastOrder().getInt("status"));
        assertEquals(0, stored("giftCards", 600).getLong("balance"));

        click(R.id.btnPaymentMethods);
        clickIn(R.id.recyclerViewCreditCards, "Select");
        back();
        awaitScreen("Credit Card | •••• 4242");
        click(R.id.btnPlaceOrder);                                 // MAKE PAYMENT
        awaitScreen("Digital Gift Card $25 / Visa | $2.00 / $1.86");    // the receipt's payments
        JSONArray payments = lastOrder().getJSONObject("extras").getJSONArray("payments");
        assertEquals(2, payments.length());
        // Status 3 once fully paid, with both payments on the order.
        assertEquals(3, lastOrder().getInt("status"));
    }

    @Test
    public void cancellingAPartlyPaidOrderGivesTheGiftCardBack() throws Exception {
        payPartWithTheGiftCard();
        long id = lastOrder().getLong("id");
        back();                                                    // to the cart
        awaitText("Review & Pay");
        menu(R.id.menu_delete);
        awaitText("Do you want to cancel this order?");
        clickText("YES");
        awaitText("Bakery");                                       // the store's menu
        // Status 5 for the cancelled order, and the card's $2.00 is back at 200.
        assertEquals(5, stored("orders", id).getInt("status"));
        assertEquals(200, stored("giftCards", 600).getLong("balance"));
        assertFalse(screen().contains("View Cart"));
        // The SDK's current order is emptied too, not only the screen.
        assertEquals(0, CCOrderManager.shared.getCurrentOrder().getItems().size());
    }
}

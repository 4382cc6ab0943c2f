package com.dravoro.order;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;

/** A refused payment (issue 8) shows the server's message and leaves the order to be paid another way. */
public class DeclinedPaymentTest extends OrderScreens {

    @Test
    public void aDeclinedCardShowsTheMessageAndAnotherCardPays() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnPaymentMethods);
        // Kept so that backTo returns from the card page to this order screen.
        Activity order = AppHost.current;
        menu(R.id.menu_add_card);
        saveCardOnThePage("4000000000000002");                 // the processor declines this one
        backTo(order);
        clickIn(R.id.recyclerViewCreditCards, "Select");        // the new card (the saved Visa shows "Selected")
        back();
        awaitScreen("Credit Card | •••• 0002");

        placeOrder();
        awaitText("Your card was declined");
        // The refused order is left with status 2. The retry below ends with status 3.
        assertEquals(2, lastOrder().getInt("status"));
        clickText("OK");

        click(R.id.btnPaymentMethods);
        clickIn(R.id.recyclerViewCreditCards, "Select");        // the Visa
        back();
        awaitScreen("Credit Card | •••• 4242");
        placeOrder();
        // The Visa pays the full $3.86.
        awaitScreen("Visa | $3.86");
        assertEquals(3, lastOrder().getInt("status"));
    }

    @Test
    public void aGiftCardShortOfTheTotalIsRefusedWhereTheStoreTakesNoPartPayments() throws Exception {
        // A balance of 200 is below the Drip Coffee order's total, so the card could only pay part
        // of it.
        StubServer.set("giftCards", 600, "balance", "200");
        checkoutWith("Harbor", "Coffee", "Drip Coffee");
        click(R.id.btnPaymentMethods);
        clickIn(R.id.recyclerViewGiftCards, "Use It");
        back();
        placeOrder();
        awaitText("Harbor does not accept partial payments");
        // The card's balance is unchanged after the refusal.
        assertEquals(200, stored("giftCards", 600).getLong("balance"));   // nothing was taken from the card
        clickText("OK");
        // No payment is recorded on the refused order.
        assertEquals(0, lastOrder().getJSONObject("extras").getJSONArray("payments").length());
    }
}

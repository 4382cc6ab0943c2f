/*
 * Drives the payment-method screen through each way to pay the Downtown store's $3.86 espresso
 * order, and checks both the screen and the stub backend. Each test starts at checkoutWith, picks
 * a source from its list with clickIn, goes back and places the order with placeOrder. Balances
 * are compared in cents, and the last order's extras.payments records what paid.
 */
package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.PaymentMethodActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCOrderManager;
import com.dravoro.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;

/** Choose how to pay and add a card (issue 8): saved cards, gift cards, flexible accounts, the add-card page. */
public class PaymentMethodTest extends OrderScreens {

    @Test
    public void aGiftCardPaysTheOrder() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnPaymentMethods);
        awaitText("Digital Gift Card $25");
        clickIn(R.id.recyclerViewGiftCards, "Use It");
        // The choice is held on the shared order manager; 600 is the gift card row that stored()
        // reads below.
        assertEquals(600, CCOrderManager.shared.getSelectedGiftCard().getId());
        assertEquals(null, CCOrderManager.shared.getSelectCreditCard());   // one payment source at a time
        back();
        awaitScreen("Gift Card | Digital Gift Card $25");

        placeOrder();
        awaitScreen("Digital Gift Card $25 | $3.86");           // the receipt's payment
        // Balances are in cents: the $25 card starts at 2500 and loses the 386-cent total.
        assertEquals(2500 - 386, stored("giftCards", 600).getLong("balance"));
        assertEquals(3, lastOrder().getInt("status"));
    }

    @Test
    public void aStoreWithoutACardProcessorStillTakesGiftCardsAndFlexibleAccounts() throws Exception {
        // A null accountIntegration removes the store's card processor, yet the list must still
        // load the other sources.
        StubServer.set("integrations", 1, "accountIntegration", "null");
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnPaymentMethods);
        awaitText("Digital Gift Card $25");
        awaitText("Campus Meal Plan");
        assertFalse(screen(), screen().contains("No payment processor"));
    }

    @Test
    public void aFlexibleAccountPaysTheOrder() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnPaymentMethods);
        awaitText("Campus Meal Plan");
        clickIn(R.id.recyclerViewFlexAccounts, "Use It");
        back();
        awaitScreen("Flexible Account | Campus Meal Plan");

        placeOrder();
        awaitText("Receipt");
        // Account 700 starts at 10000 cents, so 9614 must remain.
        assertEquals(10000 - 386, stored("flexAccounts", 700).getLong("balance"));
        assertEquals(3, lastOrder().getInt("status"));
        // processorData is a JSON string, so it is parsed again to reach the account number.
        JSONObject pm = lastOrder().getJSONObject("extras").getJSONArray("payments").getJSONObject(0).getJSONObject("paymentMethod");
        assertEquals("FX-100200", new JSONObject(pm.getString("processorData")).getString("flexAccountNumber"));
    }

    @Test
    public void aCardAddedOnTheAddCardPageIsListedAndPays() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnPaymentMethods);
        awaitText("ending with 4242");
        // Kept for backTo, since menu() opens the add-card screen on top of this one.
        Activity order = AppHost.current;
        menu(R.id.menu_add_card);
        assertTrue(AppHost.current instanceof PaymentMethodActivity);
        // Posts the page's form straight to the stub over HTTPS, so the card exists on the backend
        // before the list reloads.
        saveCardOnThePage("5555 5555 5555 4444");
        backTo(order);                                         // the list is loaded again
        awaitText("ending with 4444");
        clickIn(R.id.recyclerViewCreditCards, "Select");
        back();
        awaitScreen("Credit Card | •••• 4444");

        placeOrder();
        awaitScreen("Mastercard | $3.86");
        JSONObject payment = lastOrder().getJSONObject("extras").getJSONArray("payments").getJSONObject(0);
        assertEquals("4444", payment.getJSONObject("paymentMethod").getString("endingIn"));
    }
}

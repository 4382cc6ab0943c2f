/*
 * Buys gift cards for the signed-in customer from the wallet and checks both the screens and the
 * stub server's tables: the charge against the saved payment method and the new card in customer
 * 1's wallet. Each test starts from openWallet and ends on the offers screen that follows a
 * successful checkout.
 */
package com.dravoro.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BuyGiftCardTest extends GiftCardScreens {

    @Test
    public void buyingACardForMyselfChargesMySavedCardAndPutsTheCardInMyWallet() throws Exception {
        openWallet();
        click(R.id.btnPurchaseNewGiftCard);
        awaitText("Any Amount Gift Card");
        // The purchase list offers digital cards only; the check is made once the list has loaded.
        assertFalse("the plastic card is not sold here", AppHost.texts().contains("Store Gift Card"));

        tapInRow(R.id.recyclerView, "Digital Gift Card $25", R.id.btnBuyIt);
        // The masked saved card shows once the checkout screen is up.
        awaitText("•••• 4242");
        assertTrue(AppHost.texts().contains("$25.00"));
        click(R.id.btnCheckout);

        awaitText("My Offers");
        // Customer 1 starts with the seeded card, so the purchase is the second entry, at index 1.
        JSONArray mine = cardsOf(1);
        assertEquals(2, mine.length());
        JSONObject bought = mine.getJSONObject(1);
        // Balances and charge amounts are in cents: the $25 card gives 2500.
        assertEquals(2500, bought.getLong("balance"));
        JSONObject charge = StubServer.table("charges").getJSONObject(0);
        assertEquals("pm_1", charge.getString("paymentMethodId"));
        assertEquals(2500, charge.getLong("amount"));
        assertTrue(shows(row(R.id.recyclerViewGiftCards, bought.getString("cardNumber")), "$25.00"));
    }

    @Test
    public void aChosenAmountMustBeGivenAndWithinTheCardsRange() throws Exception {
        openWallet();
        click(R.id.btnPurchaseNewGiftCard);
        tapInRow(R.id.recyclerView, "Any Amount Gift Card", R.id.btnBuyIt);
        awaitText("•••• 4242");

        click(R.id.btnCheckout);
        awaitText("Please enter valid gift card amount.");
        clickText("OK");
        // 300 dollars is 30000 cents, above the 20000 limit, so it is refused just as the empty
        // amount was.
        type(R.id.etAmount, "300");
        click(R.id.btnCheckout);
        awaitText("Choose an amount between 1 and 20000 cents");
        clickText("OK");
        // Neither refusal reached the server: there is no charge, and the customer still has only
        // the seeded card.
        assertEquals(0, StubServer.table("charges").length());
        assertEquals(1, cardsOf(1).length());

        // 12.50 becomes 1250 cents, inside the range.
        type(R.id.etAmount, "12.50");
        click(R.id.btnCheckout);
        awaitText("My Offers");
        assertEquals(1250, cardsOf(1).getJSONObject(1).getLong("balance"));
        assertEquals(1250, StubServer.table("charges").getJSONObject(0).getLong("amount"));
    }
}

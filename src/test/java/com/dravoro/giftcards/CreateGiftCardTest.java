/*
 * Sends a custom-amount gift card to another customer by email and checks where the card, the
 * charge and the notification end up. startGiftOf drives the shared first steps, from the wallet
 * through the amount to the recipient's email, and each test then finishes checkout its own way. A
 * recipient who exists, one who is unknown, and one who exists without a password each take a
 * different path.
 */
package com.dravoro.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dravoro.apiomniapps.R;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CreateGiftCardTest extends GiftCardScreens {

    /**
     * Leaves the checkout screen with the amount and email filled in and the option to buy for
     * someone else chosen, but checkout not yet pressed.
     */
    private static void startGiftOf(String amount, String email) {
        openWallet();
        click(R.id.btnPurchaseNewGiftCard);
        tapInRow(R.id.recyclerView, "Any Amount Gift Card", R.id.btnBuyIt);
        awaitText("•••• 4242");
        type(R.id.etAmount, amount);
        click(R.id.btnElse);
        type(R.id.etEmail, email);
    }

    @Test
    public void aCardSentToACustomerGoesToTheirWalletWithMyNote() throws Exception {
        startGiftOf("10", "jamie@example.com");
        type(R.id.etNotes, "Happy birthday");
        // Toggles the notify control; the test then expects a notification row naming the sender
        // and the card.
        click(R.id.scNotify);
        click(R.id.btnCheckout);

        awaitText("My Offers");
        // The email belongs to customer 2, who had no cards, so the gift is their only one; the
        // sender keeps just the seeded card.
        JSONArray theirs = cardsOf(2);
        assertEquals(1, theirs.length());
        assertEquals(1000, theirs.getJSONObject(0).getLong("balance"));
        assertEquals("Happy birthday", theirs.getJSONObject(0).getJSONObject("extras").getString("sendersNote"));
        assertEquals(1, cardsOf(1).length());
        assertEquals(1000, StubServer.table("charges").getJSONObject(0).getLong("amount"));
        assertTrue(StubServer.table("notifications").toString().contains("Test sent you Any Amount Gift Card"));
    }

    @Test
    public void aRecipientWithoutAnAccountIsAskedForAndCreatedFromTheirName() throws Exception {
        startGiftOf("7.50", "newbie@example.com");
        click(R.id.btnCheckout);
        // An unknown email is not charged; the dialog leads to extra fields for the recipient's
        // details instead.
        awaitText("Customer with this account doesn't exists. Please provide some additional information.");
        clickText("OK");
        assertEquals(View.VISIBLE, view(R.id.llViewGiftItExtraInfo).getVisibility());
        // Checkout with the extra fields still empty fails on the first name, still before any
        // charge.
        click(R.id.btnCheckout);
        awaitText("First Name is required");
        clickText("OK");
        assertEquals(0, StubServer.table("charges").length());

        type(R.id.etFirstName, "New");
        type(R.id.etLastName, "Bie");
        click(R.id.btnCheckout);
        awaitText("My Offers");
        // Checkout creates the recipient, so it is looked up by email rather than by a fixed id.
        JSONObject recipient = customer("newbie@example.com");
        assertNotNull(recipient);
        assertEquals("Bie", recipient.getString("lastName"));
        // 7.50 is 750 cents.
        assertEquals(750, cardsOf(recipient.getLong("id")).getJSONObject(0).getLong("balance"));
    }

    @Test
    public void aRecipientWhoNeverSetAPasswordIsAskedForTheirNameToo() throws Exception {
        // This address belongs to seeded customer 3, who is handled like an unknown recipient and
        // must be given a name; the card still goes to id 3.
        startGiftOf("5", "pat@example.com");
        click(R.id.btnCheckout);
        awaitText("Customer with this account doesn't exists.");
        clickText("OK");
        type(R.id.etFirstName, "Pat");
        type(R.id.etLastName, "Lee");
        click(R.id.btnCheckout);
        awaitText("My Offers");
        assertEquals(500, cardsOf(3).getJSONObject(0).getLong("balance"));
    }
}

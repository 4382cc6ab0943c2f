/*
 * Transfers the seeded gift card from its detail screen to another customer by email and checks
 * the card's owner on the stub server. One test covers a plain transfer, one a refused transfer
 * followed by a visit to the edit screen, and one a recipient with no account who must be named
 * first.
 */
package com.dravoro.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TransferGiftCardTest extends GiftCardScreens {

    @Test
    public void theDetailShowsTheCardAndTransfersItToAnotherCustomer() throws Exception {
        openWallet();
        tapInRow(R.id.recyclerViewGiftCards, SEED_CARD, R.id.btnGiftIt);
        awaitText("Transfer this gift card");
        // The detail lists the card's name, number and balance, plus an expiry label.
        assertTrue(AppHost.texts().containsAll(java.util.List.of("Digital Gift Card $25", SEED_CARD, "$25.00", "Expires")));

        type(R.id.etEmail, "jamie@example.com");
        click(R.id.btnTransfer);
        // The seeded card was the only one, so once it leaves, the wallet shows its empty message.
        awaitText("You don't have any gift cards yet.");
        assertEquals(2, card(SEED_CARD).getLong("customerId"));
        // The card changes owner with its full 2500-cent balance.
        assertEquals(2500, card(SEED_CARD).getLong("balance"));
        assertTrue(StubServer.table("notifications").toString().contains("Test sent you a gift card worth $25.00."));
    }

    @Test
    public void aRefusedTransferIsNotSentAgainAfterVisitingTheEditScreen() throws Exception {
        openWallet();
        tapInRow(R.id.recyclerViewGiftCards, SEED_CARD, R.id.btnGiftIt);
        // Sends the card to the signed-in user's own login.
        type(R.id.etEmail, USER);
        click(R.id.btnTransfer);
        awaitText("You cannot send a gift card to yourself");
        clickText("OK");
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit_card, 0);
        AppHost.settle();
        awaitText("Change image");
        AppHost.current.onBackPressed();
        AppHost.settle();
        awaitText("Transfer this gift card");
        // Coming back from the edit screen must not show the refusal dialog a second time, so the
        // latest dialog is already dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecipientWithoutAnAccountNeedsANameBeforeTheCardIsSent() throws Exception {
        openWallet();
        tapInRow(R.id.recyclerViewGiftCards, SEED_CARD, R.id.btnGiftIt);
        type(R.id.etEmail, "someone@example.com");
        click(R.id.btnTransfer);
        // An unknown email reveals name fields instead of sending the card.
        awaitText("First name");
        click(R.id.btnTransfer);
        assertEquals("First Name is required", ShadowToast.getTextOfLatestToast());
        // The app catches the missing first name with a toast, and the card has not moved.
        assertEquals(1, card(SEED_CARD).getLong("customerId"));

        type(R.id.etFirstName, "Some");
        type(R.id.etLastName, "One");
        click(R.id.btnTransfer);
        awaitText("You don't have any gift cards yet.");
        // The card goes to the customer created from the given name.
        assertEquals(customer("someone@example.com").getLong("id"), card(SEED_CARD).getLong("customerId"));
    }
}

/*
 * Imports an existing plastic gift card into the wallet by its number: an unknown number is
 * refused and nothing is added, while a known one is moved to customer 1 and shown with its
 * balance.
 */
package com.dravoro.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.R;

import org.junit.Test;

public class ImportGiftCardTest extends GiftCardScreens {

    @Test
    public void aPlasticCardIsImportedByItsNumberAndAWrongNumberIsRefused() throws Exception {
        openWallet();
        click(R.id.btnPurchaseNewGiftCard);
        type(R.id.etCardNumber, "6000999900000000");
        click(R.id.btnImport);
        awaitText("Gift card 6000999900000000 not found");
        clickText("OK");
        assertEquals(1, cardsOf(1).length());

        // A number the stub server knows, holding a $50.00 balance.
        type(R.id.etCardNumber, "6000999988887777");
        click(R.id.btnImport);
        awaitText("My Offers");
        assertEquals(1, card("6000999988887777").getLong("customerId"));
        assertTrue(shows(row(R.id.recyclerViewGiftCards, "6000999988887777"), "$50.00"));
    }
}

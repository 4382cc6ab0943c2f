/*
 * Tests the cart screen, where every total is priced by the stub server. The tests change line
 * quantities, delete lines and edit a line's modifiers, add server recommendations, and apply,
 * refuse and clear promo codes. Rows are found by the text they show through the MenuScreens
 * helpers, and each assertion matches a run of screen texts joined by " | ".
 */
package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.R;
import com.dravoro.stub.StubServer;

import org.junit.Test;

/** Ordering II (issue 7): the cart's lines, the server's totals and recommendations, and promo codes. */
public class CartTest extends MenuScreens {

    @Test
    public void cartLinesChangeQuantityAreRemovedAndEdited() {
        openMenu("Downtown");
        addToCart("Coffee", "Latte");
        addToCart("Tea", "Green Tea");
        addToCart("Coffee", "House Blend Beans");
        clickText("View Cart");
        awaitText("Review & Pay");
        String s = screen();
        // The latte and tea lines show a whole count, while the beans show a weight (1.0).
        assertTrue(s, s.contains("1 | Latte | $4.50 | Small | $0.00"));
        assertTrue(s, s.contains("1 | Green Tea | $3.50"));
        assertTrue(s, s.contains("1.0 | House Blend Beans | $18.00"));
        // 4.50 + 3.50 + 18.00 = 26.00, and the tax of 0.71 is taken from the server's answer.
        assertTrue(s, s.contains("Subtotal | $26.00 | Tax | $0.71 | Total | $26.71"));   // priced by the server

        tapIn("Green Tea", R.id.btnIncrement);
        awaitScreen("2 | Green Tea | $7.00");
        // One more tea adds 3.50, so 26.00 becomes 29.50.
        awaitScreen("Subtotal | $29.50");
        tapIn("House Blend Beans", R.id.btnIncrement);             // beans go by the store's suggested weights
        // The beans cost 18.00 per unit of weight, so 1.5 × 18.00 = 27.00.
        awaitScreen("1.5 | House Blend Beans | $27.00");
        tapIn("House Blend Beans", R.id.btnIncrement);
        tapIn("House Blend Beans", R.id.btnIncrement);             // 2 lb is the largest suggestion
        // Two taps after 1.5 end on 2.0 (36.00), so a tap at the largest suggestion leaves the
        // weight where it is.
        awaitScreen("2.0 | House Blend Beans | $36.00");

        tapIn("Green Tea", R.id.btnDecrement);
        awaitScreen("1 | Green Tea | $3.50");
        // At a count of 1, decrement asks for confirmation, and Cancel leaves the line unchanged.
        tapIn("Green Tea", R.id.btnDecrement);                     // the last one asks first
        awaitText("Do you want to delete this item from cart?");
        clickText("Cancel");
        assertTrue(screen().contains("1 | Green Tea | $3.50"));
        tapIn("Green Tea", R.id.btnDelete);
        clickText("Delete");
        await(() -> !screen().contains("Green Tea |"));
        // With the tea gone, 4.50 + 36.00 = 40.50.
        awaitScreen("Subtotal | $40.50 | Tax | $0.40 | Total | $40.90");

        clickText("Latte");                                          // edit the line on the item screen
        awaitText("UPDATE ITEM  $4.50");
        assertTrue(checked("Small"));
        clickText("Large");
        click(R.id.btnAdd);
        awaitText("Review & Pay");
        // Large adds 1.00 to the 4.50 latte, and the edit replaces the line, so only one Latte
        // text remains.
        awaitScreen("1 | Latte | $5.50 | Large | $1.00");
        assertEquals(1, count("Latte"));
        awaitScreen("Subtotal | $41.50");
    }

    @Test
    public void recommendationsComeFromTheServerAndTheStockLimitStopsTheTotals() {
        // Item 101 is emptied of categories and channel texts, and it must still appear once as a
        // recommendation.
        StubServer.set("items", 101, "categories", "[]");          // the espresso is in no category and has no channel texts
        StubServer.set("items", 101, "channelMods", "[]");
        openMenu("Downtown");
        addToCart("Coffee", "Latte");
        clickText("View Cart");
        awaitText("You may also like");
        String s = screen();
        assertTrue(s, s.contains("You may also like | Croissant | Butter croissant, baked daily | 10 % | $3.95 each"));
        assertEquals(1, count("Espresso"));                         // each recommendation once

        tapIn("Croissant", R.id.btnAdd);                             // the recommendation opens on the item screen
        awaitText("10% off");
        // Four taps raise the item screen's count from 1 to 5.
        for (int i = 0; i < 4; i++) click(R.id.btnIncrement);
        click(R.id.btnAdd);
        // 5 × 3.95 = 19.75, and with the 4.50 latte the subtotal is 24.25.
        awaitScreen("5 | Croissant | $19.75");
        awaitScreen("Subtotal | $24.25");

        // The stub holds 5 croissants, so the server refuses to price a count of 6.
        tapIn("Croissant", R.id.btnIncrement);                      // only 5 are left: the server refuses to price 6
        awaitText("We could not calculate the order total. Please try again.");
        // When pricing fails, the amounts block is hidden and the error text is shown instead.
        assertFalse(view(R.id.llViewAmounts).isShown());
    }

    @Test
    public void aGuestsCartThatCannotBePricedSaysSo() {
        nearTheStores();
        // With nobody signed in, the server prices nothing, and the cart shows the same failure
        // text.
        startApp("account");                                           // nobody signed in
        clickText("Downtown");
        addToCart("Coffee", "Espresso");
        clickText("View Cart");
        awaitText("We could not calculate the order total. Please try again.");
    }

    @Test
    public void promoCodeIsAppliedEditedAndClearedAndBadOnesAreRefused() {
        openMenu("Downtown");
        addToCart("Coffee", "Latte");
        clickText("View Cart");
        awaitText("Review & Pay");
        tapIn("Latte", R.id.btnIncrement);
        tapIn("Latte", R.id.btnIncrement);
        // Two taps give three lattes, 3 × 4.50 = 13.50.
        awaitScreen("Subtotal | $13.50");

        click(R.id.llAddPromoCode);
        answerDialog("SAVE10", "Add");
        awaitText("10% off orders over $10");
        String s = screen();
        // 10% of 13.50 is 1.35, and the tax of 1.08 is charged on 12.15, giving 13.23.
        assertTrue(s, s.contains("SAVE10 | Subtotal | $13.50 | 10% off orders over $10 | ($1.35) | Tax | $1.08 | Total | $13.23"));

        String[][] refused = {
                {"BIG5", "$5 off orders over $50 needs an order of at least $50.00"},   // 125
                {"SPRING", "Spring sale has expired or is not active yet"},              // 122
                {"BOGUS", "Promo code BOGUS was not found"},                             // 121
                {"PASTRY20", "Afternoon pastries 20% off "}};                            // 137 (time or items)
        for (String[] code : refused) {
            click(R.id.llAddPromoCode);
            // Once a code is on, the promo row opens with Edit instead of the empty Add dialog.
            if (!screen().contains("Cancel | Add")) clickText("Edit");             // a code is on: edit it
            answerDialog(code[0], "Add");
            awaitText(code[1]);
            assertTrue(screen(), screen().contains("Error"));
            clickText("OK");
            awaitText("Add Promo Code");                                             // the refused code is dropped
            // 14.70 is 13.50 with no discount and a tax of 1.20, so a refused code leaves no
            // discount behind.
            await(() -> screen().contains("Total | $14.70"));
            assertFalse(screen(), screen().contains("10% off"));
        }

        click(R.id.llAddPromoCode);
        // The lower-case code is accepted, so code matching ignores case here.
        answerDialog("save10", "Add");
        awaitText("($1.35)");
        click(R.id.llAddPromoCode);
        // Clear removes the code and the total returns to the undiscounted 14.70.
        clickText("Clear");
        awaitText("Add Promo Code");
        await(() -> screen().contains("Total | $14.70"));
        assertFalse(screen(), screen().contains("10% off"));
    }
}

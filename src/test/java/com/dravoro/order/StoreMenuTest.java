/*
 * Walks through the store menu that openMenu brings up: categories that open one at a time,
 * search, the item screen with its modifier groups and quantity rules, the cart totals, and the
 * Previous and Favorites history tabs. Expected content is checked as runs of texts joined by " |
 * ", so order within a run matters. Several tests first change stub rows with StubServer.set or
 * insert so the screens show that data. Favourite and reorder taps are checked on screen and in
 * the stub's saleHistory rows through sale().
 */
package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Ordering I (issue 6): the store's menu, an item with its modifiers, and the order history in the menu's tabs. */
public class StoreMenuTest extends MenuScreens {

    @Test
    public void menuShowsTheCatalogByCategoryAndSearchFindsItems() {
        openMenu("Downtown");
        // One run, so this also fixes the order of the tabs and category headings.
        assertTrue(screen(), screen().contains("Menu | Previous | Favorites | Coffee | Tea | Bakery"));
        assertFalse(screen().contains("View Cart"));                  // nothing in the cart yet

        clickText("Coffee");
        awaitText("Espresso with steamed milk");
        String s = screen();
        assertTrue(s, s.contains("Latte | Espresso with steamed milk | From | $4.50"));
        assertTrue(s, s.contains("Espresso | A double shot | $3.00"));
        assertTrue(s, s.contains("House Blend Beans | Whole beans, sold by the pound | $18.00 | lb"));
        assertEquals(1, count("From"));                               // only the latte has modifiers
        assertFalse(s.contains("Green Tea"));                         // the other categories stay closed

        clickText("Bakery");
        awaitText("Blueberry Muffin");
        assertTrue(screen(), screen().contains("Croissant | 5 Remaining"));      // the stock labels, in place of the descriptions
        assertTrue(screen(), screen().contains("Blueberry Muffin | Sold out"));
        clickText("Blueberry Muffin");                                // out of stock: nothing opens
        assertFalse(screen().contains("ADD TO CART"));

        search("latte");
        awaitText("Chai Latte");
        // The typed query comes first, then each hit with its category; the adapter count shows
        // the categories are not rows of their own.
        assertTrue(screen(), screen().contains("latte | Latte | Coffee | Chai Latte | Tea"));
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) view(R.id.recyclerViewSearchItems)).getAdapter().getItemCount());
        clickText("Chai Latte");                                      // its category opens at the item
        awaitText("Spiced black tea with milk");
        assertTrue(screen(), screen().contains("Chai Latte | Spiced black tea with milk | $4.75"));
        // Opening a hit leaves the search, so its field is hidden again.
        assertFalse(view(R.id.etSearchItems).isShown());
    }

    @Test
    public void retailStoreShowsItsDepartments() {
        openMenu("Harbor");
        awaitText("Departments");
        assertTrue(screen(), screen().contains("Menu | Departments | Coffee"));
        clickText("Coffee");
        awaitText("Cold Brew");
        // This store has its own prices, e.g. espresso at $3.20 against Downtown's $3.00.
        assertTrue(screen(), screen().contains("Drip Coffee | Batch brew | $2.50 | Cold Brew | Steeped 18 hours | $4.50 | Espresso | A double shot | $3.20"));
    }

    @Test
    public void itemScreenKeepsTheModifierRulesAndAddsToTheCart() {
        openMenu("Downtown");
        clickText("Coffee");
        clickText("Latte");
        awaitText("ADD TO CART");
        String s = screen();
        // Size allows one and requires one; Add-ons allows up to three and shows no minimum.
        assertTrue(s, s.contains("Size | Max (1). Required (1). | Small | $0.00 | Medium | $0.50 | Large | $1.00 | Add-ons | Max (3)."));
        assertTrue(checked("Small"));                                 // pre-checked
        assertTrue(s, s.contains("ADD TO CART  $4.50"));

        clickText("Large");                                           // one size only: Small is dropped
        assertFalse(checked("Small"));
        assertTrue(checked("Large"));
        // Tapping the checked size again unchecks it, leaving the required group empty so the add
        // is refused.
        clickText("Large");                                           // no size at all
        click(R.id.btnAdd);
        awaitText("You must select atleast 1 modifier(s) from the Size group.");
        clickText("OK");
        assertTrue(screen().contains("ADD TO CART"));                 // still on the item

        clickText("Medium");
        // The optional Add-ons group must be opened with its toggle before an add-on can be
        // tapped.
        tapIn("Add-ons", R.id.btnExpandToggle);
        clickText("Extra shot");
        // $4.50 base plus $0.50 for Medium and $0.75 for the extra shot gives $5.75.
        assertTrue(screen(), screen().contains("$5.75 |"));
        click(R.id.btnIncrement);
        // Quantity 2 doubles it to $11.50.
        awaitText("ADD TO CART  $11.50");
        click(R.id.btnAdd);
        awaitText("1 Item");

        clickText("Coffee");                                          // an item sold by the pound takes a typed quantity
        clickText("House Blend Beans");
        click(R.id.tvQuantity);
        // 1.5 lb at $18.00 gives $27.00.
        answerDialog("1.5", "SET");
        awaitText("ADD TO CART  $27.00");
        click(R.id.btnAdd);
        awaitText("2 Items");

        clickText("Bakery");                                          // a stock-dependent item stops at its stock
        clickText("Croissant");
        // Six taps would pass the stock, but the quantity stops at 5; $19.75 is 5 croissants at
        // $3.95.
        for (int i = 0; i < 6; i++) click(R.id.btnIncrement);
        awaitText("ADD TO CART  $19.75");
        assertEquals("5", ((android.widget.TextView) view(R.id.tvQuantity)).getText().toString());
        AppHost.current.onBackPressed();
        awaitText("2 Items");

        clickText("View Cart");
        awaitText("Review & Pay");
        s = screen();
        assertTrue(s, s.contains("2 | Latte | $11.50 | Medium/Extra shot | $0.50/$0.75"));
        assertTrue(s, s.contains("1.5 | House Blend Beans | $27.00"));
        // $11.50 + $27.00 = $38.50; the $1.02 tax comes from the latte alone, and the sum is
        // $39.52.
        assertTrue(s, s.contains("Subtotal | $38.50 | Tax | $1.02 | Total | $39.52"));    // beans are not taxed
    }

    @Test
    public void aGroupsMinimumCountMustBeChosen() {
        StubServer.set("modifierGroups", 201, "minRequired", "2");      // two add-ons at least
        openMenu("Downtown");
        clickText("Coffee");
        clickText("Latte");
        clickText("Extra shot");                                      // a required group opens by itself
        click(R.id.btnAdd);
        // One add-on is below the new minimum of two; a second one lets the add go through.
        awaitText("You must select atleast 2 modifier(s) from the Add-ons group.");
        clickText("OK");
        clickText("Oat milk");
        click(R.id.btnAdd);
        awaitText("1 Item");
    }

    @Test
    public void previousOrdersCanBeMadeFavouriteAndReordered() throws Exception {
        openMenu("Downtown");
        clickText("Previous");
        awaitText("Reorder");
        String s = screen();
        assertTrue(s, s.contains("Espresso, Green Tea | $10.35 | Reorder"));
        assertTrue(s, s.contains("Latte, Croissant | $11.10 | Reorder"));
        assertFalse(s, s.contains("Drip Coffee"));                   // the other store's order is not listed

        tapIn("Espresso, Green Tea", R.id.btnFavourite);
        // The test polls the stub row until the flag shows, rather than asserting at once.
        await(() -> sale("ORD-1002").optInt("isFavorite") == 1);
        clickText("Favorites");
        awaitText("Espresso, Green Tea");
        tapIn("Latte, Croissant", R.id.btnFavourite);                // and the older one is no favourite any more
        await(() -> sale("ORD-1001").optInt("isFavorite") == 0);
        // Unmarking removes the row from the Favorites tab while the newly marked sale stays.
        await(() -> !screen().contains("Latte, Croissant"));
        assertTrue(screen().contains("Espresso, Green Tea"));

        tapIn("Espresso, Green Tea", R.id.btnReOrder);
        awaitText("3 Items");
        clickText("View Cart");
        awaitText("Review & Pay");
        s = screen();
        assertTrue(s, s.contains("2 | Espresso | $6.00"));
        assertTrue(s, s.contains("1 | Green Tea | $3.50"));
        // $6.00 + $3.50 = $9.50, and with $0.85 tax the total equals the $10.35 the history row
        // showed.
        assertTrue(s, s.contains("Subtotal | $9.50 | Tax | $0.85 | Total | $10.35"));
    }

    @Test
    public void historyTabsPageTheFavouritesReportErrorsAfterSwitchingAndOutliveARecreatedScreen() {
        for (int i = 1; i <= 23; i++)                                // with the seed's: 24 favourites
            StubServer.insert("saleHistory", "{accountId:2,customerId:1,externalId:'FAV-" + i + "',orderType:'takeOut',channel:'Mobile',isFavorite:1,saleDate:'2020-01-01 10:00:00',totalAmount:500,extras:'{}'}");
        openMenu("Downtown");
        clickText("Favorites");
        awaitText("Latte, Croissant");
        // The favourites list is a RecyclerView inside the tab's row, reached through the row
        // showing a known sale.
        RecyclerView list = rowShowing("Latte, Croissant", R.id.recyclerView).findViewById(R.id.recyclerView);
        // The first page holds 20 of the 24 favourites.
        assertEquals(20, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {                                // to the end, and on at the end: no page comes twice
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppHost.settle();
        }
        // 20 plus the remaining 4; a page loaded twice would push the count past 24.
        assertEquals(24, list.getAdapter().getItemCount());

        clickText("Previous");                                       // back and forth; a sale the store can't reorder says so
        clickText("Favorites");
        clickText("Previous");
        // The rows inserted above total 500 cents, shown as $5.00, and have empty extras;
        // reordering one ends in the not-found message.
        tapIn("$5.00", R.id.btnReOrder);
        awaitText("not found");

        // The controller is put back under the new Activity so AppHost.controllers stays keyed by
        // the live screen for later helpers such as backTo.
        ActivityController<?> screen = AppHost.controllers.remove(AppHost.current);
        AppHost.current = screen.recreate().get();                   // the system recreates the screen, e.g. as the device turns
        AppHost.controllers.put(AppHost.current, screen);
        awaitText("Coffee");
        clickText("Previous");
        awaitText("Espresso, Green Tea");
    }

    @Test
    public void anItemsOwnLimitsOfASharedGroupStayWithItAndAnItemWithoutChannelModsIsReordered() {
        // Item 100 gets group 201 with its own limit of one, while item 106 refers to the same
        // group with no limit of its own.
        StubServer.set("items", 100, "modifierGroups", "[{\"id\": 200}, {\"id\": 201, \"maxAllowed\": 1}]");
        StubServer.set("items", 106, "modifierGroups", "[{\"id\": 201}]");  // the chai shares the add-ons
        StubServer.set("items", 106, "modifierGroupsCount", "1");
        openMenu("Downtown");
        clickText("Tea");
        clickText("Chai Latte");
        awaitScreen("Add-ons | Max (3).");
        back();
        clickText("Coffee");                                          // the latte takes one add-on only
        awaitText("Espresso with steamed milk");
        clickText("Tea");
        clickText("Chai Latte");
        awaitText("ADD TO CART");
        // Showing the latte in between must not carry its limit of one over to the shared group,
        // so the chai still allows three.
        assertTrue(screen(), screen().contains("Add-ons | Max (3)."));
        back();

        StubServer.set("items", 104, "channelMods", "[]");           // the croissant now comes without channel mods
        clickText("Bakery");                                          // the menu lists it under its own name
        awaitText("Croissant");
        clickText("Previous");
        tapIn("Latte, Croissant", R.id.btnReOrder);
        // Both items of the old sale reach the cart although the croissant has no channel mods
        // now.
        awaitText("2 Items");
    }

    /**
     * Finds a saleHistory row by externalId and fails the test when none matches, so the await
     * conditions never see null.
     */
    private static JSONObject sale(String externalId) {
        JSONArray rows = StubServer.table("saleHistory");
        for (int i = 0; i < rows.length(); i++)
            if (externalId.equals(rows.optJSONObject(i).optString("externalId"))) return rows.optJSONObject(i);
        throw new AssertionError("no sale " + externalId);
    }
}

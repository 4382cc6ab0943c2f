/*
 * Runs the app with nobody signed in. Distances and order in the store list come from the position
 * set with userAt. A store's row either opens its menu or keeps the guest on the list, and sign-in
 * is reached from the toolbar. Each test sets the stub server data or the position before
 * startApp, because both are read during start-up.
 */
package com.dravoro.stores;

import static com.dravoro.stores.StoreScreens.above;
import static com.dravoro.stores.StoreScreens.destination;
import static com.dravoro.stores.StoreScreens.distance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.GuestActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Nobody signed in: the account's stores, a store's menu, and the way to sign in. */
@Config(qualifiers = "w411dp-h891dp")
public class GuestBrowsingTest extends AppTest {

    @Test
    public void aGuestSeesTheStoresNearestFirstAndOpensAStoresMenu() {
        userAt(40.7010, -73.9970);   // a few blocks from Harbor, further from Downtown
        startApp("account");
        assertTrue(AppHost.current instanceof GuestActivity);
        // Waiting for "1 Miles" waits until distances replace the placeholder text.
        awaitText("1 Miles");
        // Harbor is about 0.47 miles away and Downtown about 0.75 miles, computed from the store
        // coordinates. Whole miles are shown, so the rows read 0 and 1, and Harbor sorts first.
        assertEquals("0 Miles", distance("Harbor"));
        assertEquals("1 Miles", distance("Downtown"));
        assertTrue(above("Harbor", "Downtown"));

        clickText("Downtown");
        assertEquals(R.id.storeMenuFragment, destination());
        assertEquals(2, CCAppManager.shared().getSelectedStore().getId());
        awaitText("Coffee");
    }

    @Test
    public void aStoreWithoutMobileOrdersKeepsTheGuestOnTheListAndSignInIsInTheToolbar() {
        // Turning off mobile ordering for store 3 only. Tapping Harbor then still selects store 3
        // but keeps the navigation on accountStoresFragment.
        StubServer.set("accounts", 3, "_capabilities", "{\"mobileOrdering\": false}");
        startApp("partner");
        awaitText("Harbor");
        assertEquals("**Calculating Distance**", distance("Harbor"));   // the device has no position yet
        clickText("Harbor");
        assertEquals(R.id.accountStoresFragment, destination());
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());

        Toolbar toolbar = view(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_login).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_login, 0);
        // performIdentifierAction does not run the queued work, so settle is needed before the new
        // activity is current.
        AppHost.settle();
        assertTrue(AppHost.current instanceof AuthenticationActivity);
    }
}

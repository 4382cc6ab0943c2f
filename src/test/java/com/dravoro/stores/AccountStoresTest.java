/*
 * Exercises the account app's store list once a customer is signed in. Buttons on a row hand
 * intents to outside apps, which are read back with startedOutside. Choosing a store selects it in
 * CCAppManager and links the customer on the stub server. A listing-only store opens its page and
 * releases the list's location listeners, and a check-in scanned from the partner list selects the
 * checked-in store.
 */
package com.dravoro.stores;

import static com.dravoro.stores.StoreScreens.destination;
import static com.dravoro.stores.StoreScreens.member;
import static com.dravoro.stores.StoreScreens.row;
import static com.dravoro.stores.StoreScreens.startedOutside;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.webkit.WebView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.OrderActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The signed-in account app's store list: directions, calls, and choosing a store. */
@Config(qualifiers = "w411dp-h891dp")
public class AccountStoresTest extends AppTest {

    @Test
    public void aStoreRowGivesDirectionsInTheMapsAppAndCallsTheStore() {
        startSignedIn("account");
        awaitText("Harbor");
        // row climbs from the text "Harbor" to its enclosing background view, so this finds the
        // directions button of that row only.
        row("Harbor").findViewById(R.id.btnDirections).performClick();
        Intent maps = startedOutside();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The store's coordinates appear twice, as the map centre after "geo:" and again as the q
        // query.
        assertEquals("geo:40.706,-74.003?q=40.706,-74.003", maps.getDataString());

        row("Harbor").findViewById(R.id.btnPhone).performClick();
        Intent dial = startedOutside();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:212-555-0102", dial.getDataString());
    }

    @Test
    public void choosingAStoreMakesTheCustomerOneOfItsCustomersAndOpensItsOrdering() throws Exception {
        startApp("account");
        signIn("jamie@example.com", PASSWORD);   // a customer of the account, not yet of its stores
        assertTrue(AppHost.current instanceof UserActivity);
        assertFalse(member(2, 3));
        awaitText("Harbor");
        clickText("Harbor");
        assertTrue(AppHost.current instanceof OrderActivity);
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());
        assertTrue(member(2, 3));
        awaitText("Coffee");
    }

    @Test
    public void aListingOnlyStoreOpensItsHomePageAndTheListStopsItsLocationUpdates() {
        StubServer.set("accounts", 3, "isListingOnly", "true");
        startApp("account");   // the device knows no position yet: a store list asks for updates
        // The listener count with the guest list showing is the baseline. After choosing a
        // listing-only store the count must return to it, so the signed-in list removed the
        // listener it added.
        int guestList = locationListeners().size();
        signIn(USER, PASSWORD);
        awaitText("Harbor");
        clickText("Harbor");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(R.id.appPageFragment, destination());
        assertEquals(guestList, locationListeners().size());
        WebView page = view(R.id.webView);
        // The page HTML is loaded asynchronously, so the test waits for loadDataWithBaseURL before
        // reading it. The store name must appear as the page's heading.
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Harbor</h1>"));
    }

    @Test
    public void checkingInFromThePartnerStoreListOpensTheStoreCheckedIn() {
        // Camera permission is granted before the scan so the check-in flow does not stop at a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startSignedIn("partner");
        awaitText("Harbor");
        clickMenu(R.id.menu_check_in);
        scan("CHECKIN-HARBOR");
        awaitText("Checked in at Harbor. +10 points");
        clickText("OK");
        // The switch to UserActivity happens only after the check-in alert is dismissed, so it is
        // awaited instead of asserted at once.
        await(() -> AppHost.current instanceof UserActivity);
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());
    }

    /**
     * Reads the listeners registered with Robolectric's shadow LocationManager for the application
     * context.
     */
    private static List<LocationListener> locationListeners() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners();
    }
}

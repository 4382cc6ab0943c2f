/*
 * Covers the stores screen of the privileged app. The list is sorted by distance from the userAt
 * position and mirrored as map markers read back through PlayServices.markers. Choosing a store or
 * opening a notification's account_id selects the store and moves to UserActivity. A customer
 * linked to no store is placed on the All Stores tab and joins the store they pick.
 */
package com.dravoro.stores;

import static com.dravoro.stores.StoreScreens.above;
import static com.dravoro.stores.StoreScreens.destination;
import static com.dravoro.stores.StoreScreens.distance;
import static com.dravoro.stores.StoreScreens.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.dhrr.LaunchActivity;
import com.dravoro.host.AppHost;
import com.dravoro.host.PlayServices;
import com.dravoro.mobilesdk.CCAppManager;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The privileged app's stores screen: my stores and all stores, nearest first, on the map, chosen, or named by a notification. */
@Config(qualifiers = "w411dp-h891dp")
public class StoresScreenTest extends AppTest {

    @Test
    public void myStoresAreListedNearestFirstWithAMarkerEachOnTheMap() {
        userAt(40.7010, -73.9970);
        startSignedIn("privileged");
        assertTrue(AppHost.current instanceof StoresActivity);
        // Same position as the guest test: about 0.47 miles to Harbor and 0.75 to Downtown, shown
        // as whole miles.
        awaitText("1 Miles");
        assertEquals("0 Miles", distance("Harbor"));
        assertEquals("1 Miles", distance("Downtown"));
        assertTrue(above("Harbor", "Downtown"));

        Map<String, String> markers = new HashMap<>();
        // Each marker is keyed by title to "lat,lng". The map equality on the next line therefore
        // also proves there are exactly two markers with these positions.
        for (MarkerOptions m : PlayServices.markers()) markers.put(m.getTitle(), m.getPosition().latitude + "," + m.getPosition().longitude);
        assertEquals(Map.of("Downtown", "40.7094,-74.006", "Harbor", "40.706,-74.003"), markers);

        // The map is hidden until "Show Map" is tapped, after which the button's label becomes
        // "Hide Map".
        assertFalse(view(R.id.mapView).isShown());
        clickText("Show Map");
        assertTrue(view(R.id.mapView).isShown());
        awaitText("Hide Map");

        clickText("Harbor");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());
    }

    @Test
    public void aCustomerOfNoStoreSeesAllStoresAndJoinsTheOneChosen() throws Exception {
        startApp("privileged");
        signIn("jamie@example.com", PASSWORD);
        TabLayout tabs = view(R.id.tabLayout);
        await(() -> tabs.getSelectedTabPosition() == 1);   // "All Stores"
        awaitText("Downtown");
        // Customer 2 starts with no link to store 2. Choosing Downtown creates it, which the last
        // line checks.
        assertFalse(member(2, 2));
        clickText("Downtown");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(2, CCAppManager.shared().getSelectedStore().getId());
        assertTrue(member(2, 2));
    }

    @Test
    public void aNotificationsStoreOpensThatStoresNotifications() {
        startSignedIn("privileged");
        // A second LaunchActivity started over the signed-in app with an account_id extra, given
        // as a string. It must go straight to that store's notifications tab and select store 3.
        AppHost.start(LaunchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class).putExtra("account_id", "3"));
        AppHost.settle();
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(R.id.notificationsTabFragment, destination());
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());
    }
}

/*
 * Starts each app type signed in and checks which activity opens, its navigation start
 * destination, its bottom tabs and its visible toolbar items. It then follows the choice of a
 * store, the tab back to the stores, and notification intents. The static helpers at the end read
 * the current activity's nav controller, bottom bar and toolbar, and HomePageTest calls them too.
 * Where a test needs different store data, rows of the stub server's accounts table are changed
 * before the app starts.
 */
package com.dravoro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each app type opens its own main screen, with its tabs, toolbar menu and start destination. */
@Config(qualifiers = "w411dp-h891dp")
public class MainScreensTest extends AppTest {

    @Test
    public void accountAppWithManyStoresOpensTheStoresTab() {
        startSignedIn("account");
        assertTrue(AppHost.current instanceof UserActivity);
        // With several stores, the account app starts on its stores list, which is also the
        // selected tab.
        assertEquals(R.id.accountStoresFragmentLogged, destination());
        assertTrue(tabs().containsAll(Arrays.asList("Stores", "Wallet", "Notifications", "Account")));
        assertEquals(R.id.accountStoresFragmentLogged, bottomNav().getSelectedItemId());
        // No toolbar action is visible on this screen.
        assertEquals(List.of(), toolbarItems());
        awaitText("Downtown");
        awaitText("Harbor");
    }

    @Test
    public void privilegedAppOpensTheStoresScreenThenTheUserScreenOfTheChosenStore() {
        startSignedIn("privileged");
        // A privileged app opens the stores screen first, with Search next to Check In.
        assertTrue(AppHost.current instanceof StoresActivity);
        assertEquals(R.id.storesFragment, destination());
        assertEquals(List.of("Check In", "Search"), toolbarItems());
        awaitText("Harbor");
        clickText("Harbor");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(R.id.appPageFragment, destination());
        assertEquals(List.of("Stores", "Home", "Order", "Wallet", "Account"), tabs());
        assertEquals(List.of("Check In", "Notifications"), toolbarItems());
        // Choosing Harbor makes it the selected store, id 3.
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());

        clickToolbar(R.id.menu_notifications);
        assertEquals(R.id.notificationsTabFragment, destination());
        // The notifications screen opened from the toolbar hides the bottom bar.
        assertEquals(View.GONE, bottomNav().getVisibility());
    }

    @Test
    public void partnerAppOpensTheUserScreenFromItsStoreListAndGoesBackToIt() {
        chooseFromTheStoreList("partner");
    }

    @Test
    public void brandedAppOpensTheUserScreenFromItsStoreListAndGoesBackToIt() {
        chooseFromTheStoreList("branded");
    }

    /**
     * Partner and branded apps both start on the stores screen's store list and open a separate
     * user screen for the chosen store.
     */
    private void chooseFromTheStoreList(String appType) {
        startSignedIn(appType);
        Activity stores = AppHost.current;
        assertTrue(stores instanceof StoresActivity);
        assertEquals(R.id.accountStoresFragment, destination());
        assertEquals(List.of("Check In"), toolbarItems());
        awaitText("Downtown");
        clickText("Downtown");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(R.id.appPageFragment, destination());
        assertEquals(List.of("Stores", "Home", "Order", "Wallet", "Account"), tabs());
        assertEquals(List.of("Check In", "Notifications"), toolbarItems());

        // The Stores tab finishes the user screen rather than navigating inside it, so the stores
        // activity kept from the start is still alive to return to.
        bottomNav().findViewById(R.id.menu_stores).performClick();
        assertTrue(AppHost.current.isFinishing());
        assertTrue(!stores.isFinishing());
    }

    @Test
    public void aPartnerStoreListChecksInAndTakesANotificationsStore() {
        // The check-in scanner needs the camera; granting it up front lets the QR screen open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startSignedIn("partner");
        // Delivers an intent to the running stores screen as a notification for account 3 would,
        // so that choosing that store later opens on its notifications.
        new Instrumentation().callActivityOnNewIntent(AppHost.current,
                new Intent(AppHost.current, StoresActivity.class).putExtra("account_id", 3));
        AppHost.settle();
        clickToolbar(R.id.menu_check_in);
        assertEquals(R.id.QRScanFragment, destination());
        // Back leaves the scanner and returns to the store list.
        AppHost.current.onBackPressed();
        AppHost.settle();
        clickText("Harbor");
        assertTrue(AppHost.current instanceof UserActivity);
        // Because Harbor is the notification's store, its user screen opens on notifications
        // instead of the home page.
        assertEquals(R.id.notificationsTabFragment, destination());
    }

    @Test
    public void theOrderTabIsLeftOutWhenTheStoreTakesNoMobileOrders() {
        // Turns off mobile ordering for account 3, Harbor, before the app starts.
        com.dravoro.stub.StubServer.set("accounts", 3, "_capabilities", "{\"mobileOrdering\": false}");
        startSignedIn("privileged");
        awaitText("Harbor");
        clickText("Harbor");
        assertTrue(AppHost.current instanceof UserActivity);
        // The Order tab is missing from the tabs.
        assertEquals(List.of("Stores", "Home", "Wallet", "Account"), tabs());
    }

    @Test
    public void aNotificationForAStoreOpensItsNotifications() {
        startSignedIn("account");
        assertTrue(AppHost.current instanceof UserActivity);
        // A notification intent for store 3 arriving on the open user screen.
        new Instrumentation().callActivityOnNewIntent(AppHost.current,
                new Intent(AppHost.current, UserActivity.class).putExtra("account_id", 3));
        AppHost.settle();
        assertEquals(R.id.notificationsTabFragment, destination());
        // Once shown, the pending notification store is cleared to -1, so it does not redirect
        // again.
        assertEquals(-1, CCAppManager.shared().getNotificationStoreId());
    }

    /**
     * Id of the nav graph destination now shown in the current activity's nav host.
     */
    static int destination() {
        return Navigation.findNavController(AppHost.current, R.id.navHostFragment).getCurrentDestination().getId();
    }

    static BottomNavigationView bottomNav() {
        return AppHost.current.findViewById(R.id.bottomNav);
    }

    static List<String> tabs() {
        List<String> out = new ArrayList<>();
        Menu m = bottomNav().getMenu();
        for (int i = 0; i < m.size(); i++) out.add(m.getItem(i).getTitle().toString());
        return out;
    }

    /**
     * Only visible items count; entries that are hidden stay in the menu and are left out here.
     */
    static List<String> toolbarItems() {
        List<String> out = new ArrayList<>();
        Menu m = ((Toolbar) AppHost.current.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) out.add(m.getItem(i).getTitle().toString());
        return out;
    }

    static void clickToolbar(int itemId) {
        ((Toolbar) AppHost.current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        AppHost.settle();
    }
}

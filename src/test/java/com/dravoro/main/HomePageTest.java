/*
 * Starts a signed-in account app whose account has a single store and checks the user screen it
 * lands on. It reads the start destination, tabs and toolbar items through MainScreensTest's
 * helpers, then checks the HTML given to the home page's web view and the ordering screen that the
 * Order tab opens.
 */
package com.dravoro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.OrderActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/** An account app with one store opens on that store's home page, whose order tab opens the ordering screen. */
@Config(qualifiers = "w411dp-h891dp")
public class HomePageTest extends AppTest {

    @Test
    public void theStoresHomePageShowsTheServersContentAndItsOrderTabOpensOrdering() {
        StubServer.set("accounts", 3, "_active", "0");   // the app's account keeps one store: Downtown
        startSignedIn("account");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(R.id.appPageFragment, MainScreensTest.destination());
        assertEquals(List.of("Home", "Order", "Wallet", "Notifications", "Account"), MainScreensTest.tabs());
        assertEquals(List.of("Check In"), MainScreensTest.toolbarItems());

        WebView page = view(R.id.webView);
        // The page content comes from the server after startup, so the test waits until the web
        // view has been given data.
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Downtown</h1>") && html.contains("50 Fulton St") && html.contains("10% off orders over $10"));

        // Clicks the tab's own view in the bottom bar, as a tap would, rather than selecting the
        // menu item.
        MainScreensTest.bottomNav().findViewById(R.id.menu_order).performClick();
        AppHost.settle();
        assertTrue(AppHost.current instanceof OrderActivity);
        // The ordering screen lists the store's menu, which includes Coffee.
        awaitText("Coffee");
    }
}

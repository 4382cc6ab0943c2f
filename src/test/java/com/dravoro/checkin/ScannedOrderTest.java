/*
 * Scans a store receipt's QR code to open the sale in OrderActivity. In one case a paid sale's
 * points are claimed, and only once. In the other an unpaid sale is paid in the app with the
 * store's tip and the saved card, after a promo code is refused. Results are checked on screen and
 * in the stub server's posSales, notifications, orders and charges tables.
 */
package com.dravoro.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.OrderActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A sale rung up at the store, opened by scanning its receipt's QR code: claimed for points when paid, else paid here. */
@Config(qualifiers = "w411dp-h891dp")
public class ScannedOrderTest extends AppTest {
    /**
     * The m parameter names the store's code, and o names the sale's externalId in posSales.
     */
    static final String PAID = "https://localhost:8443/receipt?m=CLV-DOWNTOWN&o=SALE-PAID-1";
    static final String UNPAID = "https://localhost:8443/receipt?m=CLV-DOWNTOWN&o=SALE-UNPAID-1";

    /**
     * Each test starts signed in at Downtown with the camera granted.
     */
    @Before
    public void atDowntown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startSignedIn("privileged");
        awaitText("Downtown");
        clickText("Downtown");
    }

    @Test
    public void aPaidSaleIsClaimedForPointsOnce() throws Exception {
        Activity user = AppHost.current;
        clickMenu(R.id.menu_check_in);
        scan(PAID);
        assertTrue(AppHost.current instanceof OrderActivity);
        awaitText("2x Espresso");
        awaitText("CLAIM POINTS");
        // A paid sale opens in claim mode: the button reads CLAIM POINTS and no tip is offered.
        assertTrue(!AppHost.texts().contains("Add a tip"));
        click(R.id.btnPlaceOrder);
        awaitText("The points for this purchase have been added to your account.");
        clickText("OK");
        assertTrue(AppHost.current.isFinishing());
        // Claiming links the sale to customer 1 and adds a notification.
        assertEquals(1, sale("SALE-PAID-1").getLong("customerId"));
        assertTrue(StubServer.table("notifications").toString().contains("points for sale P-901"));

        // The order screen has finished, so AppHost.current is set back to the store screen before
        // its menu is used again.
        AppHost.current = user;
        clickMenu(R.id.menu_check_in);
        scan(PAID);
        click(R.id.btnPlaceOrder);
        awaitText("Points for this sale were already claimed");

        AppHost.current = user;
        clickMenu(R.id.menu_check_in);
        scan("https://localhost:8443/receipt?m=CLV-DOWNTOWN&o=SALE-NONE");
        awaitText("Sale SALE-NONE not found");
        // An unknown sale shows an error and opens no order screen.
        assertTrue(AppHost.current == user);
    }

    @Test
    public void anUnpaidSaleIsPaidWithTheStoresTipAndTheSavedCardButNotWithAPromoCodeItMisses() throws Exception {
        clickMenu(R.id.menu_check_in);
        scan(UNPAID);
        awaitText("1x Latte");
        awaitText("1x Croissant");
        awaitText("•••• 4242");
        awaitText("$11.49");
        clickText("Add Promo Code");
        type(R.id.etInput, "SAVE10");
        click(R.id.btnPositive);
        // Of the 1149 cents later paid, 175 is tip and 974 is the rest, which is below the promo's
        // $10.00.
        awaitText("10% off orders over $10 needs an order of at least $10.00");
        clickText("OK");

        click(R.id.btnPlaceOrder);
        awaitText("Receipt");
        awaitText("SALE-UNPAID-1");
        JSONArray orders = StubServer.table("orders");
        // The last order row is the one just placed.
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals("SALE-UNPAID-1", order.getString("externalId"));
        assertEquals(3, order.getInt("status"));
        assertEquals(0, order.getJSONObject("extras").getJSONArray("discounts").length());
        JSONObject payment = order.getJSONObject("extras").getJSONArray("payments").getJSONObject(0);
        // One payment covers the whole total, with the store's tip and the saved card pm_1, and a
        // single charge of the same 1149 reaches the server.
        assertEquals(1149, payment.getLong("amountPaid"));
        assertEquals(175, payment.getLong("tipAmount"));
        assertEquals("pm_1", payment.getJSONObject("paymentMethod").getString("id"));
        assertEquals(1, sale("SALE-UNPAID-1").getLong("customerId"));
        JSONArray charges = StubServer.table("charges");
        assertEquals(1, charges.length());
        assertEquals(1149, charges.getJSONObject(0).getLong("amount"));
    }

    private static JSONObject sale(String externalId) throws Exception {
        // Throws instead of returning null, so a missing sale fails with its id.
        JSONArray sales = StubServer.table("posSales");
        for (int i = 0; i < sales.length(); i++)
            if (sales.getJSONObject(i).getString("externalId").equals(externalId)) return sales.getJSONObject(i);
        throw new AssertionError(externalId);
    }
}

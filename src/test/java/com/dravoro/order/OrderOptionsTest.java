/*
 * Tests the checkout's order options: the order type and time, curbside vehicle details, the
 * delivery address and contact info. It also covers the order-details path that begins in the
 * cart's view model. Required fields are checked through the toast they raise, and the stored
 * order or customer in the stub server is checked afterwards. The last three tests go through
 * toOrderDetails, which calls checkout on the cart's view model directly and then taps on to the
 * order's details.
 */
package com.dravoro.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.modules.order.cart.CartViewModel;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Ordering II (issue 7): the order's type and time, contact info, delivery address and curbside vehicle. */
public class OrderOptionsTest extends MenuScreens {

    @Test
    public void curbsideOrderForALaterTimeIsMovedToTheServersTime() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        // Before anything is chosen, the checkout shows Take out and ASAP.
        assertTrue(screen(), screen().contains("Order type | Take out | Pickup time | ASAP"));
        click(R.id.btnDateTimeOption);
        awaitText("Time and Type");
        assertTrue(screen(), screen().contains("Order type | Dine in | Take out | Delivery | Curbside | Order time | ASAP | Schedule | Done"));

        click(R.id.btnCurbSideOption);
        click(R.id.btnDone);
        // Done refuses curbside until the vehicle fields are filled, and Make is the first one
        // checked.
        assertEquals("Make is required", ShadowToast.getTextOfLatestToast());
        type(R.id.etMake, "Honda");
        type(R.id.etModel, "Civic");
        type(R.id.etYear, "2020");
        type(R.id.etColor, "Blue");

        // Accepting both pickers unchanged schedules the order for today at the current time.
        click(R.id.btnDateTimeOption);                        // Schedule: today on the date picker, now on the clock
        awaitText("OK");
        clickText("OK");
        awaitText("AM");
        clickText("OK");
        // The chosen time is read from the screen so that it can be compared with the time the
        // server sets.
        String chosen = ((android.widget.TextView) view(R.id.tvOrderTime)).getText().toString();
        click(R.id.btnDone);
        awaitText("Place Order");
        assertTrue(screen(), screen().contains("Order type | Curbside | Pickup time | " + chosen + " | Curbside | Honda, Civic, Blue, 2020"));
        // Back returns to the cart, so Review & Pay has to be tapped again to reach Place Order.
        back();                                               // Back on the checkout after the time and type screen
        awaitText("Review & Pay");
        click(R.id.btnReviewPayment);
        awaitText("Place Order");

        click(R.id.btnPlaceOrder);                            // the store needs 15 minutes: the server moves the time
        awaitText("Verify Time");
        // The regex keeps only the time inside the Verify Time alert; if the text does not match,
        // the whole screen is kept and the check below fails.
        String alert = screen().replaceAll(".*Your order will be available at (.*)\\. Do you want to continue\\?.*", "$1");
        // The server's time must differ from the chosen one and be formatted like "Jan 05, 2025
        // 03:40 PM".
        assertTrue(alert, !alert.equals(chosen) && alert.matches("\\w{3} \\d\\d, \\d{4} \\d\\d:\\d\\d [AP]M"));
        clickText("Continue");
        awaitText("Receipt");
        JSONObject order = lastOrder();
        assertEquals("curbSide", order.getString("orderType"));
        // The server's orderTime, an ISO instant, is formatted with the same pattern and the
        // default locale, and it must match the time shown in the alert.
        assertEquals(alert, new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault())
                .format(Date.from(java.time.Instant.parse(order.getString("orderTime")))));
    }

    @Test
    public void deliveryOrderTakesTheAddressAndTheContactInfo() throws Exception {
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnDateTimeOption);
        awaitText("Time and Type");
        click(R.id.btnDeliveryOption);                        // the customer's saved address comes first
        // The delivery form opens filled with the customer's saved address.
        assertTrue(screen(), screen().contains("Delivery | Curbside | 12 Main St | New York | NY | 10001"));
        type(R.id.etZipCode, "");
        click(R.id.btnDone);
        assertEquals("Zip Code  is required", ShadowToast.getTextOfLatestToast());
        type(R.id.etAddress, "5 Elm St");
        type(R.id.etCity, "Brooklyn");
        type(R.id.etZipCode, "11201");
        // A scheduled time is set and then replaced by ASAP, and the checkout must show ASAP.
        click(R.id.btnDateTimeOption);                        // a time, then back to ASAP
        clickText("OK");
        awaitText("AM");
        clickText("OK");
        click(R.id.btnASAPOption);
        click(R.id.btnDone);
        awaitText("Place Order");
        assertTrue(screen(), screen().contains("Order type | Delivery | Pickup time | ASAP"));
        assertTrue(screen(), screen().contains("5 Elm St"));

        click(R.id.btnContactInfo);
        awaitText("Contact Info");
        assertTrue(screen(), screen().contains("Test | User | test@example.com | 555-010-1234 | Delivery address | 5 Elm St"));
        type(R.id.etPhone, "");
        click(R.id.btnUpdate);
        // Clearing the phone makes Update refuse with a toast.
        assertEquals("Phone is required", ShadowToast.getTextOfLatestToast());
        type(R.id.etFirstName, "Tess");
        type(R.id.etPhone, "555-999-0000");
        click(R.id.btnUpdate);
        awaitText("Place Order");
        assertTrue(screen(), screen().contains("Tess User | test@example.com | 555-999-0000"));

        placeOrder();
        awaitText("Receipt");
        JSONObject order = lastOrder();
        assertEquals("delivery", order.getString("orderType"));
        // The edited name and phone are sent in the order's deliveryCustomer together with the new
        // zip code.
        JSONObject contact = order.getJSONObject("extras").getJSONObject("deliveryCustomer");
        assertEquals("Tess User", contact.getString("name"));
        assertEquals("555-999-0000", contact.getString("phone"));
        assertEquals("11201", contact.getJSONObject("deliveryAddress").getString("zipCode"));
    }

    @Test
    public void aStoreWithoutTypeSelectionStillOpensTheTimeScreen() throws Exception {
        // The setup of store 2 (Downtown) is changed before checkout, so the store loads with type
        // selection disabled.
        JSONObject setup = stored("accounts", 2).getJSONObject("setup");
        setup.put("promptOrderTypeSelection", "disabled");            // the order then has no type
        StubServer.set("accounts", 2, "setup", setup.toString());
        checkoutWith("Downtown", "Coffee", "Espresso");
        click(R.id.btnDateTimeOption);
        awaitText("Time and Type");
        // With type selection disabled, the type block is hidden but Done still leads back to
        // Place Order.
        assertFalse(screen(), view(R.id.llType).isShown());
        click(R.id.btnDone);
        awaitText("Place Order");
    }

    /** The cart's summary path (issue 9): what the cart's view model does for it, then the user's taps to the order's details. */
    private static void toOrderDetails() throws Exception {
        cartWith("Downtown", "Coffee", "Espresso");
        // The cart is the primary navigation fragment inside the activity's navHostFragment.
        Fragment cart = ((NavHostFragment) ((androidx.fragment.app.FragmentActivity) AppHost.current)
                .getSupportFragmentManager().findFragmentById(R.id.navHostFragment)).getChildFragmentManager().getPrimaryNavigationFragment();
        // Reaches the cart's private field by the name mViewModel, so renaming that field breaks
        // every test that uses this path.
        Field vm = cart.getClass().getDeclaredField("mViewModel");
        vm.setAccessible(true);
        ((CartViewModel) vm.get(cart)).checkout(2);
        awaitText("Proceed");
        click(R.id.btnProceed);
        awaitText("Next");
    }

    @Test
    public void aCancelTheServerRefusesKeepsTheOrderDetails() throws Exception {
        toOrderDetails();
        // Status 3 is set on the server so that it refuses the cancel as a paid order.
        StubServer.set("orders", lastOrder().getLong("id"), "status", "3");   // paid at the counter meanwhile
        click(R.id.btnClearOrder);
        clickText("YES");
        awaitText("A paid order cannot be cancelled");
        // After the refusal the order-details screen with Next is still shown.
        assertTrue(screen(), screen().contains("Next"));
    }

    @Test
    public void aScheduledTimeIsSetOnTheOrder() throws Exception {
        toOrderDetails();
        click(R.id.btnNext);
        awaitText("Place Order");
        click(R.id.btnDateTimeOption);                        // today on the date picker, now on the clock
        clickText("OK");
        awaitText("AM");
        clickText("OK");
        awaitText("Verify Time");
        clickText("Continue");
        // Exceptions from lastOrder count as "not yet", so the wait continues until the order
        // carries an orderTime.
        await(() -> { try { return lastOrder().has("orderTime"); } catch (Exception e) { return false; } });
    }

    @Test
    public void deliveryAddressAndVehicleAreSavedOnTheCustomer() throws Exception {
        toOrderDetails();
        click(R.id.btnNext);
        awaitText("Place Order");

        click(R.id.btnDeliveryOption);
        awaitText("12 Main St, New York, NY, 10001");
        click(R.id.etAddress);
        awaitText("Delivery Address");
        type(R.id.etAddress, "");
        click(R.id.btnUpdate);
        assertEquals("Address is required", ShadowToast.getTextOfLatestToast());
        type(R.id.etAddress, "5 Elm St");
        type(R.id.etCity, "Brooklyn");
        type(R.id.etZipCode, "11201");
        click(R.id.btnUpdate);
        awaitText("5 Elm St, Brooklyn, NY, 11201");
        // The new address is written to the first customer's extras in the stub server.
        await(() -> customerExtras().toString().contains("\"address\":\"5 Elm St\""));

        click(R.id.btnCurbSideOption);
        click(R.id.etCurbSide);
        awaitText("Curbside");
        type(R.id.etMake, "Honda");
        type(R.id.etModel, "Civic");
        type(R.id.etYear, "2020");
        click(R.id.btnUpdate);
        // Color is left empty on purpose, so Update refuses with a toast.
        assertEquals("Color is required", ShadowToast.getTextOfLatestToast());
        type(R.id.etColor, "Blue");
        click(R.id.btnUpdate);
        awaitText("Honda, Civic, Blue, 2020");
        // One vehicle is stored on the customer once Update succeeds.
        await(() -> customerExtras().optJSONArray("vehicleInfos").length() == 1);
        JSONObject vehicle = customerExtras().optJSONArray("vehicleInfos").optJSONObject(0);
        assertEquals("Civic", vehicle.optString("model"));
        assertEquals("Blue", vehicle.optString("color"));

        // Opening the curbside form again fills it with the saved vehicle.
        click(R.id.etCurbSide);                               // shown again
        awaitText("Honda");
        assertTrue(screen(), screen().contains("Honda | Civic | 2020 | Blue"));
    }

    private static JSONObject customerExtras() {
        // Reads the extras of the first row of the stub server's customers table.
        return com.dravoro.stub.StubServer.table("customers").optJSONObject(0).optJSONObject("extras");
    }
}

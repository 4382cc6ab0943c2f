package com.dravoro.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** The order screens' tests start here: a signed-in customer near the stores, with a cart in one of them. */
@Config(qualifiers = "w411dp-h891dp")
abstract class OrderScreens extends AppTest {

    /** The customer stands between the two stores (the store list asks for the location). */
    static void nearTheStores() {
        // The permission comes first, so the app may read the simulated location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.7010);
        l.setLongitude(-73.9970);
        // Stamped with the current time, since a new Location's time is 0.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Signs in, picks the store, adds each item of the department to the cart and opens the cart. */
    static void cartWith(String store, String department, String... items) {
        nearTheStores();
        startSignedIn("account");
        clickText(store);
        // The department is tapped again for every item, because each item is added from its
        // department's list.
        for (String item : items) {
            clickText(department);
            clickText(item);
            click(R.id.btnAdd);
        }
        clickText("View Cart");
        awaitText("Review & Pay");
    }

    /** ... and goes on to the checkout, where the saved card is the payment method. */
    static void checkoutWith(String store, String department, String... items) {
        cartWith(store, department, items);
        click(R.id.btnReviewPayment);
        awaitText("Place Order");
    }

    /** Taps Place Order and accepts the suggested time. */
    static void placeOrder() {
        click(R.id.btnPlaceOrder);
        awaitText("Verify Time");
        clickText("Continue");
    }

    /** Taps the view showing the text inside the given list (or other container), e.g. one row's "Use It". */
    static void clickIn(int container, String text) {
        View v = find(view(container), text);
        assertTrue("no " + text + " in " + screen(), v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppHost.settle();
    }

    private static View find(View v, String text) {
        // Depth-first, compared after trimming. The first match in child order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps an item of the screen's toolbar menu. */
    static void menu(int item) {
        Toolbar toolbar = view(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(item, 0);
        AppHost.settle();
    }

    /** Back, as the system back button. */
    static void back() {
        AppHost.current.onBackPressed();
        AppHost.settle();
    }

    /** Fills in and sends the add-card page the WebView of the add-card screen shows, as the customer would. */
    static void saveCardOnThePage(String number) throws Exception {
        WebView web = AppHost.current.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue("add-card page " + url, url != null && url.contains("/customer/setupPaymentMobile"));
        // The page is fetched again over its own connection. Its form action and hidden fields are
        // read with regexes, so the attributes must appear in exactly this order.
        String page = new String(((HttpsURLConnection) new URL(url).openConnection()).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder form = new StringBuilder();
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) form.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        form.append("name=Test+User&cardNumber=").append(number).append("&expMonth=11&expYear=2031&cvc=123&zip=10038");
        URL base = new URL(url);
        HttpsURLConnection post = (HttpsURLConnection) new URL(base, action.group(1)).openConnection();
        // Redirects are not followed, so success is read from the Location header of the post's
        // own response.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        String location = post.getHeaderField("Location");
        assertTrue("saved: " + post.getResponseCode() + " " + location, location != null && location.contains("/done?status=success"));
    }

    /** The screen's texts on one line (multi-line texts joined with "/"). */
    static String screen() {
        // Newlines become "/", so one contains() can match a multi-line text.
        return String.join(" | ", AppHost.texts()).replace("\n", "/");
    }

    /** Waits until the screen (texts joined as by {@link #screen()}) shows the given run of texts. */
    static void awaitScreen(String run) {
        assertTrue("timed out waiting for " + run + "; screen: " + screen(), AppHost.waitFor(() -> screen().contains(run)));
    }

    /** The backend's copy of an entity. */
    static JSONObject stored(String table, Object id) throws Exception {
        org.json.JSONArray rows = com.dravoro.stub.StubServer.table(table);
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(id).equals(rows.getJSONObject(i).optString("id"))) return rows.getJSONObject(i);
        return null;
    }

    /** The customer's newest order. */
    static JSONObject lastOrder() throws Exception {
        org.json.JSONArray rows = com.dravoro.stub.StubServer.table("orders");
        // The last row counts as the newest. Throws on an empty table.
        return rows.getJSONObject(rows.length() - 1);
    }

    /** Leaves the top Activity with Back and returns to the one below it, as the system would (stop, restart). */
    static void backTo(Activity below) {
        // The top activity is finished first. Then the lower one goes through pause, stop,
        // restart, start and resume, as after a real Back.
        AppHost.current.finish();
        AppHost.controllers.get(below).pause().stop().restart().start().resume();
        // Set before settle, so the waits look at the returned screen.
        AppHost.current = below;
        AppHost.settle();
    }
}

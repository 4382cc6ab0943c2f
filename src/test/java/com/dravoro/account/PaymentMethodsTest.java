/*
 * Drives the payment methods screen reached from settings: the listed cards and the default mark,
 * adding a card through the store's web form, making the new card default, deleting the old one,
 * and keeping the list across a trip to the background. The web form is not run in the WebView;
 * its page is fetched and posted over HTTP as a browser would, and the stub server's
 * paymentMethods table confirms the screen.
 */
package com.dravoro.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.PaymentMethodActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentMethodsTest extends AccountScreens {

    @Test
    public void addACardOnTheStorePageMakeItDefaultAndDeleteTheOldOne() throws Exception {
        openSettings();
        click(R.id.btnPaymentMethods);
        awaitText("ending with 4242");
        // The seeded card ending in 4242 starts as the default.
        assertTrue(rowShowing(R.id.recyclerView, "4242").findViewById(R.id.tvActive).isShown());

        // Kept because the add-card screen becomes AppHost.current, and the test returns to this
        // screen afterwards.
        Activity user = AppHost.current;
        ((Toolbar) user.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add_card, 0);
        await(() -> AppHost.current instanceof PaymentMethodActivity);
        // The shadow reports the URL the screen loaded; the page is then fetched and submitted
        // directly.
        String page = shadowOf((WebView) AppHost.current.findViewById(R.id.webView)).getLastLoadedUrl();
        String saved = submitCardForm(page, "4111 1111 1111 1111", "12", "2031", "123");
        assertTrue(saved, saved.contains("Card saved"));
        // AppHost.current is pointed back at the user screen by hand for the lookups that follow.
        AppHost.current.onBackPressed();
        AppHost.current = user;

        // Leaving the list and opening it again makes it load the cards anew, now including the
        // one just saved.
        user.onBackPressed();
        AppHost.settle();
        click(R.id.btnPaymentMethods);
        awaitText("ending with 1111");
        rowShowing(R.id.recyclerView, "1111").findViewById(R.id.tvMakeDefault).performClick();
        await(() -> rowShowing(R.id.recyclerView, "1111").findViewById(R.id.tvActive).isShown());
        assertFalse(rowShowing(R.id.recyclerView, "4242").findViewById(R.id.tvActive).isShown());
        assertTrue(card("1111").getBoolean("isDefault"));

        rowShowing(R.id.recyclerView, "4242").findViewById(R.id.btnDelete).performClick();
        // the list is read again from the server after the delete
        await(() -> !AppHost.texts().contains("ending with 4242"));
        assertTrue(AppHost.texts().contains("ending with 1111"));
    }

    @Test
    public void backFromTheBackgroundTheListIsNotBuiltAgain() {
        openSettings();
        click(R.id.btnPaymentMethods);
        awaitText("ending with 4242");
        RecyclerView list = view(R.id.recyclerView);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // Takes the activity through a background trip with its Robolectric controller; the same
        // adapter instance afterwards shows the list was not rebuilt.
        AppHost.controllers.get(AppHost.current).pause().stop().restart().resume();
        AppHost.settle();
        assertSame(shown, list.getAdapter());
    }

    /**
     * Looks up a card by its last four digits in the stub server's table; returns null when none
     * matches.
     */
    private static JSONObject card(String last4) throws Exception {
        JSONArray cards = StubServer.table("paymentMethods");
        for (int i = 0; i < cards.length(); i++)
            if (last4.equals(cards.getJSONObject(i).optString("endingIn")))
                return cards.getJSONObject(i);
        return null;
    }

    /** What the customer does in the WebView: open the page, fill the form, press Save card. */
    private static String submitCardForm(String pageUrl, String number, String month, String year, String cvc) throws Exception {
        String html = read(new URL(pageUrl).openStream());
        Map<String, String> form = new LinkedHashMap<>();
        // Hidden inputs are copied in page order. The LinkedHashMap keeps that order in the body,
        // and a later put of the same name replaces the value.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) form.put(hidden.group(1), hidden.group(2));
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        // The form's action is required; if it is missing, the page itself becomes the assertion
        // message.
        assertTrue(html, action.find());
        form.put("name", "Test User");
        form.put("cardNumber", number);
        form.put("expMonth", month);
        form.put("expYear", year);
        form.put("cvc", cvc);
        form.put("zip", "10001");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        // The action is resolved against the page URL, so a relative path posts to the same host.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), action.group(1)).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return read(post.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        // The stream is closed once it is read, and the bytes are decoded as UTF-8.
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}

/*
 * Buys, refuses and cancels club cards through the wallet screens, checking each step against the
 * stub server's charges and issuedOffers tables. Tests rewrite offer 404 or insert offers before
 * start-up so the app reads the changed data. saveCardOnThePage posts the add-card page's form
 * directly to that page's URL, with the customer and token taken from its query, so the stub
 * server stores a new card. clubCard finds the issued offer for offer 404.
 */
package com.dravoro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.PaymentMethodActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Club cards: bought from the wallet with a saved card, shown in the wallet, their subscription cancelled. */
@Config(qualifiers = "w411dp-h891dp")
public class ClubCardsTest extends AppTest {

    @Test
    public void aClubCardIsBoughtWithTheDefaultCardAndItsSubscriptionCancelled() throws Exception {
        startSignedIn("account");
        click(R.id.walletFragment);
        awaitText("You don't have any club cards yet.");
        click(R.id.btnPurchaseNewClubCard);
        awaitText("Coffee Club");
        assertTrue(AppHost.texts().containsAll(java.util.List.of("$9.99", "1 Month", "Buy It")));
        clickText("Buy It");
        awaitText("After that You'll be charged every 1 Month");
        awaitText("ending with 4242");
        // The Pay button must still work after the activity has gone through pause, stop, restart
        // and resume.
        AppHost.controllers.get(AppHost.current).pause().stop().restart().resume(); // to the background and back
        click(R.id.btnPayWithCreditCard);
        awaitText("Renew: ");

        JSONObject card = clubCard();
        assertEquals(0, card.getInt("subscriptionCancelled"));
        JSONArray charges = StubServer.table("charges");
        assertEquals(1, charges.length());
        // Amounts are in cents: 999 is the $9.99 shown on the offer, charged to pm_1, the default
        // card ending 4242.
        assertEquals(999, charges.getJSONObject(0).getLong("amount"));
        assertEquals("pm_1", charges.getJSONObject(0).getString("paymentMethodId"));

        // A second purchase of the same club is refused before any charge, so the charges table
        // still holds one row.
        click(R.id.btnPurchaseNewClubCard);
        clickText("Buy It");
        click(R.id.btnPayWithCreditCard);
        awaitText("You already have an active Coffee Club");
        clickText("OK");
        assertEquals(1, StubServer.table("charges").length());
        // Two back presses return from the buy screens to the wallet list, where the bought card
        // now shows.
        AppHost.current.onBackPressed();
        AppHost.settle();
        AppHost.current.onBackPressed();
        AppHost.settle();

        clickText("Coffee Club");
        awaitText("Cancel Subscription");
        awaitText("$30.00");
        click(R.id.btnCancelSubscription);
        awaitText("Do you want to cancel your subscription for Coffee Club");
        clickText("YES");
        // Cancelling replaces the renewal line with an "Expires: " line, and subscriptionCancelled
        // flips from 0 to 1 on the server.
        await(() -> AppHost.texts().stream().anyMatch(t -> t.startsWith("Expires: ")));
        assertEquals(1, clubCard().getInt("subscriptionCancelled"));

        clickText("Coffee Club");
        awaitText("Expiry:");
        // Reopened after cancelling, the card's dialog no longer shows the cancel button.
        assertTrue(!ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelSubscription).isShown());
    }

    @Test
    public void theBuyScreenAddsPicksAndDeletesCardsAndADeclinedCardBuysNothing() throws Exception {
        startSignedIn("account");
        click(R.id.walletFragment);
        click(R.id.btnPurchaseNewClubCard);
        clickText("Buy It");
        awaitText("ending with 4242");

        Activity user = AppHost.current;
        clickMenu(R.id.menu_add_card);
        assertTrue(AppHost.current instanceof PaymentMethodActivity);
        // The add-card page is never filled in inside the WebView. Its form is posted directly
        // with a card number the stub server declines later.
        saveCardOnThePage(shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl(), "4000000000000002");
        AppHost.current.finish();
        // finish does not move AppHost.current back, so it is set to the earlier activity by hand
        // before pressing back.
        AppHost.current = user;
        user.onBackPressed();
        AppHost.settle();
        // Opening Buy It again reloads the saved cards, which now include the one ending 0002.
        clickText("Buy It");
        awaitText("ending with 0002");

        clickText("Make default");
        await(() -> "ending with 0002".equals(text(view(R.id.tvCardNumber))));
        click(R.id.btnPayWithCreditCard);
        awaitText("Your card was declined");
        clickText("OK");
        // The declined card leaves no charge and no issued club card.
        assertEquals(0, StubServer.table("charges").length());
        assertEquals(null, clubCard());

        RecyclerView cards = view(R.id.recyclerView);
        // The second row is the declined card. After its deletion one card remains, the one ending
        // 4242, and paying with it succeeds with pm_1.
        cards.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        AppHost.settle();
        awaitText("ending with 4242");
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("ending with 4242", text(view(R.id.tvCardNumber)));
        click(R.id.btnPayWithCreditCard);
        awaitText("Renew: ");
        assertEquals("pm_1", StubServer.table("charges").getJSONObject(0).getString("paymentMethodId"));
    }

    @Test
    public void theTermIsShownInYearsAndMonthsAndOnlyRenewableCardsAreSold() throws Exception {
        // Offer 404 is rewritten: validUpto 18 months is shown as "1 Year 6 Months", and
        // renewablePrice 4999 cents as $49.99.
        StubServer.set("offers", 404, "extras", "{\"renewablePrice\": 4999, \"validUpto\": 18, \"maxLimit\": 3000, \"isRenewable\": 1}");
        startSignedIn("account");
        click(R.id.walletFragment);
        click(R.id.btnPurchaseNewClubCard);
        awaitText("1 Year 6 Months");
        awaitText("$49.99");
        clickText("Buy It");
        awaitText("After that You'll be charged every 18 Months");

        // Offer 404 is made non-renewable. Going back to the list reloads it, and with the only
        // offer excluded the list reads "No Club Cards".
        StubServer.set("offers", 404, "renewable", "0");
        AppHost.current.onBackPressed();
        AppHost.settle();
        awaitText("No Club Cards");
    }

    @Test
    public void theNextPageOfCardsHidesTheNonRenewableOnesToo() throws Exception {
        for (int i = 1; i <= 20; i++)  // with the seed's: 20 on the first page, Club 20 alone on the next
            StubServer.insert("offers", "{accountId:1,offerType:'Clubcard',status:'Active',renewable:" + (i < 20 ? 1 : 0)
                    + ",name:'Club " + i + "',extras:{renewablePrice:500,validUpto:1}}");
        startSignedIn("account");
        click(R.id.walletFragment);
        click(R.id.btnPurchaseNewClubCard);
        awaitText("Coffee Club");
        RecyclerView list = view(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.settle();
        // After scrolling to the end, the list still holds 20. The next page held only the
        // non-renewable Club 20, which is filtered out as well.
        assertEquals(20, list.getAdapter().getItemCount());
    }

    /** What the add-card page does when the user fills in its form and taps Save card. */
    private static void saveCardOnThePage(String pageUrl, String number) throws Exception {
        // The customerId and accessToken come from the loaded page's query. The token is
        // URL-encoded again because it goes into a form body.
        Uri page = Uri.parse(pageUrl);
        String form = "customerId=" + page.getQueryParameter("customerId")
                + "&accessToken=" + URLEncoder.encode(page.getQueryParameter("accessToken"), "UTF-8")
                + "&name=Test+User&cardNumber=" + number + "&expMonth=12&expYear=2031&cvc=123&zip=10001";
        // The form posts to the page URL without its query. Redirects are not followed, so the
        // stub's 303 answer to a saved card is seen directly.
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl.substring(0, pageUrl.indexOf('?'))).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(303, c.getResponseCode());
    }

    /**
     * Returns the first issuedOffers row for offer 404, or null when the customer holds none.
     */
    private static JSONObject clubCard() throws Exception {
        JSONArray issued = StubServer.table("issuedOffers");
        for (int i = 0; i < issued.length(); i++)
            if (issued.getJSONObject(i).getLong("offerId") == 404) return issued.getJSONObject(i);
        return null;
    }

    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }
}

/*
 * Covers the wallet tab against the seeded stub data. It checks the texts for gift cards, club
 * cards, offers, rewards and promotions, and that each kind opens its dialog. QR codes are read
 * back with Codes and the gift card number decrypted. A second test inserts offers and checks that
 * scrolling pages both lists up to the totals the server reports, without loading a page twice.
 */
package com.dravoro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The wallet tab: gift cards, club cards, my offers, rewards and promotions, each opening its alert. */
@Config(qualifiers = "w411dp-h891dp")
public class WalletTest extends AppTest {

    @Test
    public void theWalletShowsWhatTheCustomerHoldsAndEachKindOpensItsAlert() throws Exception {
        startSignedIn("account");
        click(R.id.walletFragment);
        awaitText("Free Espresso");
        List<String> texts = AppHost.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Digital Gift Card $25", "Card No: 6000100020003000", "$25.00",
                "You don't have any club cards yet.", "Birthday treat", "100 Points", "10% off orders over $10")));

        clickText("Birthday treat");
        awaitText("Expires On:");
        // The offer dialog's QR code is a JSON object carrying cc_offer_code.
        JSONObject offerCode = new JSONObject(Codes.read(inDialog(R.id.imgQRCode)));
        assertTrue(offerCode.has("cc_offer_code"));
        inDialog(R.id.imgClose).performClick();

        clickText("Free Espresso");
        awaitText("Redeem 100 Beans for an espresso");
        clickText("OK");

        clickText("10% off orders over $10");
        awaitText("Use code SAVE10 at checkout");
        clickText("OK");
        // OK on the promotion's alert closes it. The latest dialog is the one just shown.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        click(R.id.imgQRCode); // the gift card's QR button
        JSONObject giftCardCode = new JSONObject(Codes.read(inDialog(R.id.imgQRCode)));
        // The gift card's QR code carries the card number encrypted. Decrypted, it equals the
        // number the wallet shows.
        assertEquals("6000100020003000", Codes.decrypt(giftCardCode.getString("cc_gift_card_number")));
    }

    @Test
    public void rewardsAndPromotionsArePagedUntilTheServersTotal() throws Exception {
        for (int i = 1; i <= 22; i++) {   // with the seed's: 24 rewards, 25 promotions
            StubServer.insert("offers", "{accountId:1,offerType:'Reward',status:'Active',name:'Reward " + i + "',extras:{pointsToRedeem:" + i + "}}");
            StubServer.insert("offers", "{accountId:1,offerType:'Promotion',status:'Locked',name:'Promotion " + i + "',extras:{}}");
        }
        startSignedIn("account");
        click(R.id.walletFragment);
        awaitText("Free Espresso");
        RecyclerView rewards = view(R.id.recyclerViewRewards), promotions = view(R.id.recyclerViewPromotions);
        // The first load brings 20 of each: a full page, out of 24 rewards and 25 promotions.
        assertEquals(20, rewards.getAdapter().getItemCount());
        assertEquals(20, promotions.getAdapter().getItemCount());

        for (RecyclerView list : List.of(rewards, promotions)) {
            for (int i = 0; i < 3; i++) {          // to the end, and on at the end: no page comes twice
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                AppHost.settle();
            }
        }
        // Scrolling to the end loads the rest, 4 rewards and 5 promotions. The two extra scrolls
        // at the end add nothing, so the totals stop at the server's counts.
        assertEquals(24, rewards.getAdapter().getItemCount());
        assertEquals(25, promotions.getAdapter().getItemCount());
        assertTrue(AppHost.texts().containsAll(List.of("Reward 22", "Promotion 22")));
    }

    /**
     * Finds a view inside the most recent dialog. The return type is inferred by the caller.
     */
    private static <T extends android.view.View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }
}

package com.dravoro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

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
        JSONObject offerCode = new JSONObject(Codes.read(inDialog(R.id.imgQRCode)));
        assertTrue(offerCode.has("cc_offer_code"));
        inDialog(R.id.imgClose).performClick();

        clickText("Free Espresso");
        awaitText("Redeem 100 Beans for an espresso");
        clickText("OK");

        clickText("10% off orders over $10");
        awaitText("Use code SAVE10 at checkout");
        clickText("OK");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        click(R.id.imgQRCode); // the gift card's QR button
        JSONObject giftCardCode = new JSONObject(Codes.read(inDialog(R.id.imgQRCode)));
        assertEquals("6000100020003000", Codes.decrypt(giftCardCode.getString("cc_gift_card_number")));
    }

    private static <T extends android.view.View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }
}

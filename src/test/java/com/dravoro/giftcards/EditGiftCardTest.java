/*
 * Edits the seeded gift card's video link and picture through the card's edit screen, then checks
 * the card's extras on the stub server and how the wallet row renders them. openEdit goes from the
 * wallet through the card's transfer detail to its edit screen, and back returns one screen at a
 * time. The picture test stubs the gallery pick and the content resolver, so the upload runs
 * without a real gallery.
 */
package com.dravoro.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Base64;

public class EditGiftCardTest extends GiftCardScreens {

    /**
     * Expects to start on the wallet; the edit entry sits in the detail screen's toolbar menu, and
     * settle lets the screen change that the menu action starts run before the wait.
     */
    private static void openEdit() {
        tapInRow(R.id.recyclerViewGiftCards, SEED_CARD, R.id.btnGiftIt);
        awaitText("Transfer this gift card");
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_edit_card, 0);
        AppHost.settle();
        awaitText("Change image");
    }

    private static void back() {
        AppHost.current.onBackPressed();
        AppHost.settle();
    }

    @Test
    public void aYouTubeLinkBecomesTheCardsVideoAndOtherLinksAreRefused() throws Exception {
        openWallet();
        openEdit();
        type(R.id.etUrl, "https://example.com/clip");
        click(R.id.btnUpdate);
        // A link from another site is refused with a toast, and nothing is written to the card.
        assertEquals("Enter a valid youtube share link", ShadowToast.getTextOfLatestToast());
        assertFalse(card(SEED_CARD).getJSONObject("extras").has("videoUrl"));

        type(R.id.etUrl, "https://youtu.be/dQw4w9WgXcQ");
        click(R.id.btnUpdate);
        awaitText("Transfer this gift card");
        // The share link is stored as typed, and the app returns to the detail screen.
        assertEquals("https://youtu.be/dQw4w9WgXcQ", card(SEED_CARD).getJSONObject("extras").getString("videoUrl"));
        back();
        WebView video = row(R.id.recyclerViewGiftCards, SEED_CARD).findViewById(R.id.giftCardDisplayVideo);
        assertTrue(video.isShown());
        // The wallet row's web view loads the embed address built from the same video id as the
        // share link.
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", shadowOf(video).getLastLoadedUrl());
    }

    /**
     * Base64 text for the image bytes the stubbed gallery serves.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void aPictureFromTheGalleryIsUploadedAndCanBeRemoved() throws Exception {
        // Granted up front so that choosing an image does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openWallet();
        openEdit();
        Activity screen = AppHost.current;
        // the device's gallery hands the picked image out through the content resolver, with no file path (scoped storage)
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(Base64.getDecoder().decode(PNG)));

        click(R.id.btnChange);
        // Points the host back at the edit screen, which must receive the pick result below.
        AppHost.current = screen;
        // The screen asked for a result with a pick intent; receiveResult answers it as the
        // gallery would, with the content URI.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picked));
        AppHost.settle();
        click(R.id.btnUpdate);
        awaitText("Transfer this gift card");
        String picture = card(SEED_CARD).getJSONObject("extras").getString("imageUrl");
        // The server stores the upload under a generated hex name with the png extension.
        assertTrue(picture, picture.matches("https://localhost:8443/images/[-0-9a-f]+\\.png"));

        back();
        openEdit();
        // Removing the picture and saving deletes the imageUrl key from the extras altogether.
        click(R.id.btnRemove);
        click(R.id.btnUpdate);
        awaitText("Transfer this gift card");
        assertFalse(card(SEED_CARD).getJSONObject("extras").has("imageUrl"));
    }
}

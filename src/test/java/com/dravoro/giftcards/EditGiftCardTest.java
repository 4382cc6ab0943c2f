package com.dravoro.giftcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

public class EditGiftCardTest extends GiftCardScreens {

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
        assertEquals("Enter a valid youtube share link", ShadowToast.getTextOfLatestToast());
        assertFalse(card(SEED_CARD).getJSONObject("extras").has("videoUrl"));

        type(R.id.etUrl, "https://youtu.be/dQw4w9WgXcQ");
        click(R.id.btnUpdate);
        awaitText("Transfer this gift card");
        assertEquals("https://youtu.be/dQw4w9WgXcQ", card(SEED_CARD).getJSONObject("extras").getString("videoUrl"));
        back();
        WebView video = row(R.id.recyclerViewGiftCards, SEED_CARD).findViewById(R.id.giftCardDisplayVideo);
        assertTrue(video.isShown());
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", shadowOf(video).getLastLoadedUrl());
    }

    /** The device's gallery: the picked image's row in the media store gives the file's path. */
    public static class Gallery extends ContentProvider {
        static File picture;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[]{picture.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void aPictureFromTheGalleryIsUploadedAndCanBeRemoved() throws Exception {
        Gallery.picture = File.createTempFile("picked", ".png");
        Files.write(Gallery.picture.toPath(), Base64.getDecoder().decode(PNG));
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openWallet();
        openEdit();
        Activity screen = AppHost.current;

        click(R.id.btnChange);
        AppHost.current = screen;
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppHost.settle();
        click(R.id.btnUpdate);
        awaitText("Transfer this gift card");
        String picture = card(SEED_CARD).getJSONObject("extras").getString("imageUrl");
        assertTrue(picture, picture.matches("https://localhost:8443/images/[-0-9a-f]+\\.png"));

        back();
        openEdit();
        click(R.id.btnRemove);
        click(R.id.btnUpdate);
        awaitText("Transfer this gift card");
        assertFalse(card(SEED_CARD).getJSONObject("extras").has("imageUrl"));
    }
}

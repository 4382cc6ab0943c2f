/*
 * Edits the profile reached from settings. A changed name and phone are saved to the stub server,
 * and the new phone is verified with the code the server issued. A picture picked from the gallery
 * is uploaded as the profile image and read back byte for byte.
 */
package com.dravoro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public class ProfileTest extends AccountScreens {
    /** A 1x1 PNG, as the gallery would hand it over. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    @Test
    public void editTheNameAndANewPhoneThatIsVerifiedByCode() throws Exception {
        openProfile();
        type(R.id.etFirstName, "Tess");
        type(R.id.etPhone, "555-010-9999");
        click(R.id.btnUpdate);
        // The update is checked on screen by its toast and on the server by the customer row; a
        // changed phone starts as unverified.
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        JSONObject me = customer();
        assertEquals("Tess", me.getString("firstName"));
        assertEquals("555-010-9999", me.getString("phoneNumber"));
        assertEquals("unverified", me.getString("phoneStatus"));

        // The verify button shows for an unverified phone and hides once the phone is verified,
        // which the later await relies on.
        await(() -> view(R.id.btnPhone).isShown());
        click(R.id.btnPhone);
        await(() -> view(R.id.etVerifyCode).isShown());
        // The stub server hands back the code it issued for that number, as the text message would
        // carry it.
        type(R.id.etVerifyCode, StubServer.lastVerificationCode("555-010-9999"));
        click(R.id.btnVerifyCode);

        await(() -> !view(R.id.btnPhone).isShown());
        assertEquals("verified", customer().getString("phoneStatus"));
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheProfileImage() throws Exception {
        openProfile();
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // Registers the bytes the content resolver returns for the picked URI, so the app reads
        // the image as if it came from a gallery.
        shadowOf(AppHost.current.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(PNG));
        click(R.id.imgProfile);
        // Tapping the image starts an ACTION_PICK activity for a result; the test answers it with
        // the picked URI, as the gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(AppHost.current).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(AppHost.current).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        click(R.id.btnUpdate);
        // Awaited because the image URL can reach the customer row after the click has settled.
        await(() -> !customer().optString("profileImage").isEmpty());
        String url = customer().getString("profileImage");
        try (InputStream in = new URL(url).openStream()) {
            byte[] stored = in.readAllBytes();
            assertTrue(java.util.Arrays.equals(PNG, stored));
        }
    }

    private static void openProfile() {
        openSettings();
        click(R.id.clProfileCard);
        // The form is ready once it shows the seeded first name.
        await(() -> "Test".equals(((TextView) view(R.id.etFirstName)).getText().toString()));
    }

    private static JSONObject customer() {
        // Checked exceptions are wrapped so that this can be called inside await's BooleanSupplier
        // lambdas.
        try {
            return StubServer.table("customers").getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

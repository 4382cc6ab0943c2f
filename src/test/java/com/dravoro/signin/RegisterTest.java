/*
 * Registers through the sign-in screen's form and checks the result in the app and in the stub's
 * customers table. The success test expects the customer to be signed in at once and stored last
 * with passwordSet. The refusal test fixes one field per attempt, so each message comes from the
 * next check in turn, and finally confirms no row was added.
 */
package com.dravoro.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAuthManager;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

    @Test
    public void aNewCustomerRegistersAndIsSignedIn() throws Exception {
        startApp("privileged");
        click(R.id.btnRegister);
        fill("Ann", "Lee", "ann@example.com", "Secret12", "Secret12");
        click(R.id.swTermsAndConditions);
        click(R.id.btnRegister);

        assertTrue(AppHost.current instanceof StoresActivity);
        assertEquals("ann@example.com", CCAuthManager.shared().getCurrentUser().getEmailAddress());
        JSONArray customers = StubServer.table("customers");
        // A new customer is appended, so the table's last row is the one just registered.
        JSONObject ann = customers.getJSONObject(customers.length() - 1);
        assertEquals("ann@example.com", ann.getString("emailAddress"));
        assertEquals("Lee", ann.getString("lastName"));
        assertTrue(ann.getBoolean("passwordSet"));
    }

    @Test
    public void mismatchedPasswordsUnacceptedTermsAndATakenEmailAreRefused() throws Exception {
        startApp("privileged");
        click(R.id.btnRegister);
        int customers = StubServer.table("customers").length();

        fill("Ann", "Lee", "ann@example.com", "Secret12", "Secret13");
        click(R.id.swTermsAndConditions);
        click(R.id.btnRegister);
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

        type(R.id.etConfirmPassword, "Secret12");
        // Each attempt taps the switch once: on at the first, off here so the terms check fails,
        // on again at the third.
        click(R.id.swTermsAndConditions);
        click(R.id.btnRegister);
        assertEquals("Please accept the terms and conditions", ShadowToast.getTextOfLatestToast());

        type(R.id.etEmail, USER);
        click(R.id.swTermsAndConditions);
        click(R.id.btnRegister);
        awaitText("An account with this email or phone already exists");
        assertTrue(AppHost.current instanceof AuthenticationActivity);
        // None of the three refused attempts added a customer row.
        assertEquals(customers, StubServer.table("customers").length());
    }

    private static void fill(String first, String last, String email, String password, String confirm) {
        type(R.id.etFirstName, first);
        type(R.id.etLastName, last);
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        type(R.id.etConfirmPassword, confirm);
    }
}

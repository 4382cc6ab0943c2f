/*
 * Drives sign-in through the real screens against the stub server. It reads the result from three
 * places: the activity the app lands on, the "authtoken" entry in the default shared preferences,
 * and the stub server's devices and accountCustomers tables. The link helper scans
 * accountCustomers so a test can compare that table before and after a sign-in.
 */
package com.dravoro.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAuthManager;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {

    @Test
    public void signInKeepsTheSessionAndOpensTheStores() throws Exception {
        startSignedIn("privileged");

        assertTrue(AppHost.current instanceof StoresActivity);
        // An empty string is the default, so an empty token means nothing was saved at all.
        String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("authtoken", "");
        assertFalse(token.isEmpty());
        assertEquals(USER, CCAuthManager.shared().getCurrentUser().getEmailAddress());
        // Sign-in also registers the device: exactly one row, owned by customer 1, the signed-in
        // user.
        JSONArray devices = StubServer.table("devices");
        assertEquals(1, devices.length());
        assertEquals(1, devices.getJSONObject(0).getLong("customerId"));
    }

    @Test
    public void signInByPhoneToASingleStoreAccountAppLinksTheCustomerToTheStore() throws Exception {
        // Switching off store 3 leaves the account with one store, id 2. The next line checks that
        // customer 2 is not yet linked to it.
        StubServer.set("accounts", 3, "_active", "0");
        assertNull(link(2, 2));

        startApp("account");
        // A phone number goes into the same user name field as an email address.
        signIn("555-010-5678", PASSWORD);

        assertTrue(AppHost.current instanceof UserActivity);
        awaitText("Home");
        // Signing in to the account app with a single store creates the customer-to-store row that
        // was absent before.
        assertNotNull(link(2, 2));
    }

    @Test
    public void unknownUserEmptyNameAndWrongPasswordAreRefused() throws Exception {
        // Three refusals in a row on one screen. An unknown email and an empty name are both
        // stopped at the first step, so the password row stays GONE. A known email with a wrong
        // password is refused at the second step and leaves no one logged in.
        startApp("privileged");

        type(R.id.etUserName, "nobody@example.com");
        click(R.id.btnNext);
        awaitText("No customer is registered as nobody@example.com");
        clickText("OK");
        assertEquals(View.GONE, view(R.id.llPassword).getVisibility());

        type(R.id.etUserName, "");
        click(R.id.btnNext);
        awaitText("Error");
        clickText("OK");
        assertEquals(View.GONE, view(R.id.llPassword).getVisibility());

        type(R.id.etUserName, USER);
        click(R.id.btnNext);
        type(R.id.etPassword, "wrong-password");
        click(R.id.btnNext);
        awaitText("Invalid username or password");
        clickText("OK");
        assertTrue(AppHost.current instanceof AuthenticationActivity);
        assertFalse(CCAuthManager.shared().isLoggedIn());
    }

    /**
     * Linear scan of the stub's accountCustomers rows. It returns the first row whose customerId
     * and accountId both match, or null when there is none or the table is empty.
     */
    private static JSONObject link(long customerId, long accountId) throws Exception {
        JSONArray links = StubServer.table("accountCustomers");
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            if (l.getLong("customerId") == customerId && l.getLong("accountId") == accountId) return l;
        }
        return null;
    }

    /**
     * assertNull is not statically imported here, so this delegates to JUnit's under the short
     * name.
     */
    private static void assertNull(Object o) { org.junit.Assert.assertNull(o); }
}

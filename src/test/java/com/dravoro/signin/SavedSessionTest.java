/*
 * Checks what a restart does with a session kept from an earlier sign-in. Each test signs in,
 * changes the stub server's data, then calls restartApp and asserts which activity the start-up
 * path opens. The server data is changed only after sign-in, so only start-up sees it.
 */
package com.dravoro.signin;

import static org.junit.Assert.assertTrue;

import com.dravoro.account.AccountScreens;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.GuestActivity;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;

public class SavedSessionTest extends AccountScreens {

    @Test
    public void theAppStartsSignedInWithTheSavedCredentials() throws Exception {
        startSignedIn("privileged");
        // The server forgets every session it handed out, yet the test expects the stores list
        // after the restart, so start-up must sign in again with the saved credentials instead of
        // reusing the old session.
        StubServer.expireSessions();

        restartApp();
        assertTrue(AppHost.current instanceof StoresActivity);
        awaitText("Downtown");
    }

    @Test
    public void savedCredentialsThatNoLongerWorkLeadToSignIn() throws Exception {
        startSignedIn("privileged");
        // the password is changed on another device: the stored one no longer matches the saved credentials
        StubServer.set("customers", 1, "_pwHash", "\"changed elsewhere\"");

        restartApp();
        assertTrue(AppHost.current instanceof AuthenticationActivity);
        assertTrue(view(R.id.etUserName).isShown());
    }

    @Test
    public void anAccountAppWhoseStoresFailToLoadAtStartDoesNotOpenItsMainScreen() throws Exception {
        startSignedIn("account");
        // Store 2 is switched off first. With store 3 also off on the next line, the store list
        // loaded at start-up has nothing to choose from.
        StubServer.set("accounts", 2, "_active", "0");
        StubServer.set("accounts", 3, "_active", "0");   // the account has no store left to select

        restartApp();
        assertTrue(AppHost.current instanceof GuestActivity);
    }
}

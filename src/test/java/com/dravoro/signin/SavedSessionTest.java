package com.dravoro.signin;

import static org.junit.Assert.assertTrue;

import com.dravoro.account.AccountScreens;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;

public class SavedSessionTest extends AccountScreens {

    @Test
    public void theAppStartsSignedInWithTheSavedCredentials() throws Exception {
        startSignedIn("privileged");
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
}

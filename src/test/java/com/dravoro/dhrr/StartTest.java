/*
 * Starts the app from scratch through the host and checks where it lands: a privileged app with
 * nobody signed in shows the sign-in form, and a configuration that fails to load shows its error
 * and recovers when retried.
 */
package com.dravoro.dhrr;

import static org.junit.Assert.assertTrue;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.GuestActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void privilegedAppWithNobodySignedInOpensSignIn() {
        startApp("privileged");
        assertTrue(AppHost.current instanceof AuthenticationActivity);
        assertTrue(view(R.id.etUserName).isShown());
    }

    @Test
    public void aConfigurationThatFailsToLoadIsShownAndCanBeRetried() {
        // Giving app 1 a different app id makes the configuration lookup fail, so the error dialog
        // appears.
        StubServer.set("apps", 1, "appId", "\"com.dravoro.other\"");
        startApp("account");
        awaitText("Unknown app com.dravoro.dhrr");
        // Restored before OK is tapped, so the retry succeeds and lands on guest browsing.
        StubServer.set("apps", 1, "appId", "\"com.dravoro.dhrr\"");
        clickText("OK");
        await(() -> AppHost.current instanceof GuestActivity);
    }
}

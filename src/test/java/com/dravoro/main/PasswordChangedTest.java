/*
 * Sends the password-changed broadcast to an open user screen and checks that the session ends and
 * where the app restarts: guest browsing for an account app, the sign-in screen for a privileged
 * app. The first test also signs in again to show that the restart leaves sign-in working.
 */
package com.dravoro.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.GuestActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.apiomniapps.common.activities.BaseActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAuthManager;

import org.junit.Test;

/** While a main screen is open, the password-changed broadcast signs the user out and starts over. */
public class PasswordChangedTest extends AppTest {

    @Test
    public void aChangedPasswordSignsOutToGuestBrowsingOrToSignInForAPrivilegedApp() {
        startSignedIn("account");
        assertTrue(AppHost.current instanceof UserActivity);
        // setPackage limits the broadcast to this app's own receivers, and settle lets the
        // receiver act.
        AppHost.current.sendBroadcast(new Intent(BaseActivity.ACTION_PASSWORD_CHANGED).setPackage(AppHost.current.getPackageName()));
        AppHost.settle();
        assertFalse(CCAuthManager.shared().isLoggedIn());
        assertTrue(AppHost.current instanceof GuestActivity);

        // Signing in again from guest browsing returns to the user screen.
        signIn(USER, PASSWORD);
        assertTrue(AppHost.current instanceof UserActivity);
    }

    @Test
    public void aPrivilegedAppGoesBackToSignIn() {
        startSignedIn("privileged");
        AppHost.current.sendBroadcast(new Intent(BaseActivity.ACTION_PASSWORD_CHANGED).setPackage(AppHost.current.getPackageName()));
        AppHost.settle();
        assertFalse(CCAuthManager.shared().isLoggedIn());
        assertTrue(AppHost.current instanceof AuthenticationActivity);
    }
}

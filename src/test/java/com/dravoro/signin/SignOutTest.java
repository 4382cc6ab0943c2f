/*
 * Signs out from settings and checks that the token is cleared from the default preferences, the
 * device row is gone from the stub server, and a restart opens sign-in instead of the stores.
 */
package com.dravoro.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dravoro.account.AccountScreens;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignOutTest extends AccountScreens {

    @Test
    public void signOutForgetsTheSessionAndTheDevice() throws Exception {
        openSettings();
        // One device row exists before sign-out, so its removal shows that sign-out deleted it.
        assertEquals(1, StubServer.table("devices").length());

        click(R.id.btnLogout);
        clickText("YES");

        assertTrue(AppHost.current instanceof AuthenticationActivity);
        // The server deletion and the preference clearing are awaited rather than asserted at
        // once, since the activity switch can come first.
        await(() -> StubServer.table("devices").length() == 0);
        await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("authtoken", "").isEmpty());
        // With no token left, start-up must fall back to the sign-in screen.
        restartApp();
        assertTrue(AppHost.current instanceof AuthenticationActivity);
    }
}

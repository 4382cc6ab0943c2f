/*
 * Raises app 1's minimum version code on the stub server, signs in, and checks that the update
 * screen replaces the main screen and that its button opens the store listing.
 */
package com.dravoro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.ForceUpdateActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The server names a minimum version above this build's (35): the main screen gives way to the update screen. */
public class ForceUpdateTest extends AppTest {

    @Test
    public void anAppOlderThanTheMinimumVersionOpensTheUpdateScreenWhoseButtonOpensTheStore() {
        StubServer.set("apps", 1, "minVersionCode", "36");
        startSignedIn("account");
        assertTrue(AppHost.current instanceof ForceUpdateActivity);
        awaitText("Update required");

        view(R.id.btnUpdate).performClick();
        // The button's view intent is recorded by the application's shadow, where the test reads
        // it.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dravoro.dhrr", store.getDataString());
    }
}

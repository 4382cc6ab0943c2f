package com.dravoro.dhrr;

import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.modules.authentication.login.LoginFragment;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() {
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void privilegedAppWithNobodySignedInOpensSignIn() {
        StubServer.setAppType("privileged");
        AppHost.start(LaunchActivity.class, null);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof AuthenticationActivity
                && ((AuthenticationActivity) AppHost.current).getSupportFragmentManager().getPrimaryNavigationFragment() != null
                && ((AuthenticationActivity) AppHost.current).getSupportFragmentManager().getPrimaryNavigationFragment()
                        .getChildFragmentManager().getPrimaryNavigationFragment() instanceof LoginFragment));
    }
}

package com.dravoro.dhrr;

import static org.junit.Assert.assertTrue;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.host.AppHost;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void privilegedAppWithNobodySignedInOpensSignIn() {
        startApp("privileged");
        assertTrue(AppHost.current instanceof AuthenticationActivity);
        assertTrue(view(R.id.etUserName).isShown());
    }
}

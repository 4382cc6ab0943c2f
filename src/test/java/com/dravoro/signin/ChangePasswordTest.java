/*
 * Changes the signed-in user's password from the settings: verifying with an emailed code read
 * from the stub server, refusing a mismatched confirmation, then signing out and back in with the
 * new password.
 */
package com.dravoro.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravoro.account.AccountScreens;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AccountScreens {

    @Test
    public void settingsVerifiesTheUserByCodeThenChangesThePassword() throws Exception {
        openSettings();
        click(R.id.btnChangePassword);
        awaitText(USER);
        click(R.id.btnEmail);
        await(() -> view(R.id.etVerifyCode).isShown());
        type(R.id.etVerifyCode, StubServer.lastVerificationCode(USER));
        click(R.id.btnVerifyCode);
        awaitText("Change Password");

        type(R.id.etPassword, "Chang3d!");
        type(R.id.etConfirmPassword, "Chang3d");
        click(R.id.btnUpdate);
        // The confirmation lacks the "!", so the update is refused and the screen stays.
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());

        type(R.id.etConfirmPassword, "Chang3d!");
        click(R.id.btnUpdate);
        assertEquals("Successfull", ShadowToast.getTextOfLatestToast());

        awaitText("Log Out");                                 // back on the settings, not on the verify screen
        click(R.id.btnLogout);
        clickText("YES");
        // Reaching the stores with the new password shows the change was stored on the backend.
        signIn(USER, "Chang3d!");
        assertTrue(AppHost.current instanceof StoresActivity);
    }
}

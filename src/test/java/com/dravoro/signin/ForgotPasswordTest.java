/*
 * Covers the sign-in screen's reset flows: a code sent by email or SMS, read back from the stub
 * server with lastVerificationCode, then a new password typed twice. One test checks the old
 * password is refused afterwards, one that an empty field and a wrong code stop before the
 * password step, and one sets a first password for a customer who has none.
 */
package com.dravoro.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;

public class ForgotPasswordTest extends AppTest {

    @Test
    public void resetByEmailCodeThenSignInWithTheNewPassword() {
        startApp("privileged");
        click(R.id.btnForgotPassword);
        clickText("Email");
        type(R.id.etInput, USER);
        clickText("Send Code");
        awaitText("Verification Code");
        // The code is the one the stub server recorded as sent to USER.
        type(R.id.etInput, StubServer.lastVerificationCode(USER));
        clickText("Verify");
        awaitText("Change Password");
        for (int id : new int[]{R.id.etPasswordInput, R.id.etConfirmPasswordInput})   // the password is not shown
            assertTrue(((TextView) view(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
        type(R.id.etPasswordInput, "N3wSecret!");
        type(R.id.etConfirmPasswordInput, "N3wSecret!");
        clickText("Update");

        signIn(USER, PASSWORD);
        // The old PASSWORD is refused after the reset; only the new one opens the stores.
        awaitText("Invalid username or password");
        clickText("OK");
        type(R.id.etPassword, "N3wSecret!");
        click(R.id.btnNext);
        assertTrue(AppHost.current instanceof StoresActivity);
    }

    @Test
    public void anEmptyFieldAndAWrongSmsCodeAreRefused() {
        startApp("privileged");
        click(R.id.btnForgotPassword);
        clickText("Email");
        clickText("Send Code");
        assertEquals("Empty", String.valueOf(((TextView) view(R.id.etInput)).getError()));
        clickText("Reset Using Phone");
        awaitText("Verify Phone");
        type(R.id.etInput, "555-010-1234");
        clickText("Send Code");
        String code = StubServer.lastVerificationCode("555-010-1234");
        // A code sure to differ from the one sent: 000000, or 111111 when the real code is 000000.
        type(R.id.etInput, code.equals("000000") ? "111111" : "000000");
        clickText("Verify");

        awaitText("Invalid verification code");
        assertFalse(AppHost.texts().contains("Change Password"));
    }

    @Test
    public void aCustomerWithoutPasswordSetsOneWithACode() {
        startApp("privileged");
        type(R.id.etUserName, "pat@example.com");
        click(R.id.btnNext);
        // This customer exists without a password, so the username step offers to set one instead
        // of asking for it.
        awaitText("Your password is not set");
        clickText("Email");
        type(R.id.etInput, "pat@example.com");
        clickText("Send Code");
        type(R.id.etInput, StubServer.lastVerificationCode("pat@example.com"));
        clickText("Verify");
        awaitText("Set Password");
        type(R.id.etPasswordInput, "Pat-Secret1");
        type(R.id.etConfirmPasswordInput, "Pat-Secret1");
        clickText("Update");

        signIn("pat@example.com", "Pat-Secret1");
        assertTrue(AppHost.current instanceof StoresActivity);
    }
}

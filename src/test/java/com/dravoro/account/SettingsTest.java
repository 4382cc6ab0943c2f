/*
 * Checks the settings screen against the seeded customer and the stub server's accountCustomers
 * rows: the points and contact shown, the email and SMS opt-in switches, and the flex accounts
 * button, which appears only for a store that has flex accounts.
 */
package com.dravoro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends AccountScreens {

    @Test
    public void settingsShowTheCustomerAndKeepThePreferences() throws Exception {
        openSettings();
        awaitText("Points: 500");
        assertTrue(AppHost.texts().contains("Test User"));
        assertTrue(AppHost.texts().contains(USER));
        await(() -> ((SwitchCompat) view(R.id.swEmail)).isChecked());
        assertFalse(((SwitchCompat) view(R.id.swSms)).isChecked());

        // Turning SMS on updates the link row for customer 1 and account 2 and leaves email opted
        // in.
        click(R.id.swSms);
        await(() -> link(1, 2).optInt("smsOptedin") == 1);
        assertEquals(1, link(1, 2).getInt("emailOptedin"));

        // A round trip through About rebuilds the screen, so a switch that is still on shows the
        // choice was kept.
        click(R.id.btnAbout);
        AppHost.current.onBackPressed();
        AppHost.settle();
        awaitText("Log Out");
        await(() -> ((SwitchCompat) view(R.id.swSms)).isChecked());
    }

    @Test
    public void flexAccountsAreOfferedOnlyWhereTheStoreHasThem() {
        openSettings("Harbor");
        // Waiting for the points makes sure the screen has loaded before the button is checked.
        awaitText("Points:");
        assertFalse(view(R.id.btnFlexAccounts).isShown());
        assertTrue(view(R.id.btnPaymentMethods).isShown());
    }

    /**
     * An unmatched pair gives an empty object whose optInt is 0, so await keeps polling instead of
     * failing.
     */
    static JSONObject link(long customerId, long accountId) {
        try {
            JSONArray links = StubServer.table("accountCustomers");
            for (int i = 0; i < links.length(); i++) {
                JSONObject l = links.getJSONObject(i);
                if (l.getLong("customerId") == customerId && l.getLong("accountId") == accountId) return l;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject();
    }
}

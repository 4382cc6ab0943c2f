/*
 * Opens the customer's QR code screen from the account tab and reads the code back with
 * Codes.read. It also checks that the screen still opens once the customer's email and phone are
 * blank.
 */
package com.dravoro.wallet;

import static org.junit.Assert.assertEquals;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The customer shows their own QR code at the store. */
@Config(qualifiers = "w411dp-h891dp")
public class MyQrCodeTest extends AppTest {

    @Test
    public void theAccountTabShowsTheCustomersQrCode() throws Exception {
        startSignedIn("account");
        click(R.id.settingsFragment);
        click(R.id.imgQRCode);
        awaitText("My QR Code");
        awaitText("Test User");
        // The code holds a JSON object with the customer's email under cc_cust_email.
        assertEquals("{\"cc_cust_email\":\"test@example.com\"}", Codes.read(view(R.id.imgQRCode)));
    }

    @Test
    public void aCustomerWithoutEmailOrPhoneStillOpensTheScreen() throws Exception {
        startSignedIn("account");
        // The values are JSON text, so an empty JSON string is stored rather than a missing field.
        StubServer.set("customers", 1, "emailAddress", "\"\"");
        StubServer.set("customers", 1, "phoneNumber", "\"\"");
        click(R.id.settingsFragment);
        click(R.id.clProfileCard);   // the profile reads the customer again
        AppHost.current.onBackPressed();
        AppHost.settle();
        click(R.id.imgQRCode);
        awaitText("My QR Code");
        // With both contact fields empty the screen still opens and shows the name.
        awaitText("Test User");
    }
}

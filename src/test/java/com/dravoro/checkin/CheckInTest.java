/*
 * Drives check-in by QR code. The test grants or refuses the camera, feeds decoded text to the
 * scanner that is previewing, and checks the dialogs, the selected store, the points and the stub
 * server's checkins table. The cases are check-in from the store list, a refused permission, the
 * camera released and taken again on a background trip, one award per store a day, and a code that
 * belongs to no store.
 */
package com.dravoro.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.navigation.Navigation;

import com.budiyev.android.codescanner.CodeScanner;
import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Checking in by holding a store's QR code before the camera of the Check In screen. */
@Config(qualifiers = "w411dp-h891dp")
public class CheckInTest extends AppTest {

    @Before
    public void theUserLetsTheAppUseTheCamera() throws Exception {
        // Granted before each test; the refusal test denies it again before starting the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void checkingInFromTheStoreListOpensTheStoreCheckedIn() throws Exception {
        startSignedIn("privileged");
        awaitText("Harbor");
        clickMenu(R.id.menu_check_in);
        // A full check-in URL; the third test scans the bare code, so both forms are accepted.
        scan("https://localhost:8443/checkin?m=CHECKIN-HARBOR");
        awaitText("Checked in at Harbor. +10 points");
        clickText("OK");

        assertTrue(AppHost.current instanceof UserActivity);
        // The check-in selects the scanned store: id 3 here, the same as the accountId of the
        // recorded check-in.
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());
        JSONArray checkins = StubServer.table("checkins");
        assertEquals(1, checkins.length());
        assertEquals(3, checkins.getJSONObject(0).getLong("accountId"));
        assertEquals(1, checkins.getJSONObject(0).getLong("customerId"));
    }

    @Test
    public void refusingTheCameraLeavesTheCheckInScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startSignedIn("privileged");
        awaitText("Harbor");
        Activity stores = AppHost.current;
        clickMenu(R.id.menu_check_in);
        // With the permission denied, the check-in screen asks for it.
        Activity ask = AppHost.current; // Android asks the user, who refuses
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answering the request with a denial plays the user's refusal; the stores screen then
        // stays on its stores destination and no check-in is stored.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.current = stores;
        AppHost.settle();
        assertEquals(R.id.storesFragment, Navigation.findNavController(stores, R.id.navHostFragment).getCurrentDestination().getId());
        assertEquals(0, StubServer.table("checkins").length());
    }

    @Test
    public void pointsComeOncePerStoreADayAndAnUnknownCodeIsRefused() throws Exception {
        startSignedIn("privileged");
        awaitText("Downtown");
        clickText("Downtown");
        Activity user = AppHost.current;
        clickMenu(R.id.menu_check_in);
        // Pausing the activity releases the scanner, and resuming takes the camera again before
        // the scan.
        AppHost.controllers.get(user).pause();   // to the background: the camera is let go, and taken again on return
        assertNull(CodeScanner.getPreviewing());
        AppHost.controllers.get(user).resume();
        scan("CHECKIN-DOWNTOWN");
        awaitText("Checked in at Downtown. +10 points");
        clickText("OK");

        clickMenu(R.id.menu_check_in);
        scan("CHECKIN-DOWNTOWN");
        // A second check-in at the same store on the same day earns nothing.
        awaitText("You already checked in at Downtown today.");
        clickText("OK");

        clickMenu(R.id.menu_check_in);
        scan("https://example.com/menu");
        awaitText("This QR code does not belong to a store");
        clickText("OK");

        click(R.id.settingsFragment);
        // 510 is the seeded 500 plus a single award of 10.
        awaitText("Points: 510");
        assertEquals(2, StubServer.table("checkins").length());
        assertNull("the camera is let go with the screen", CodeScanner.getPreviewing());
    }
}

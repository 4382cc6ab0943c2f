package com.dravoro;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravoro.apiomniapps.R;
import com.dravoro.dhrr.LaunchActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCApiManager;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.mobilesdk.CCAuthManager;
import com.dravoro.mobilesdk.CCDataService;
import com.dravoro.mobilesdk.CCNetworkManager;
import com.dravoro.mobilesdk.CCOrderManager;
import com.dravoro.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Base of the app's tests: a fresh backend and SDK state, and the user's gestures on the real screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The account that startSignedIn signs in with.
     */
    public static final String USER = "test@example.com";
    public static final String PASSWORD = "Passw0rd!";

    @Before
    public void freshBackendAndSdk() throws Exception {
        StubServer.start();
        StubServer.reset();
        // Controllers of a previous test's activities are dropped, so lookups by activity only
        // find this test's.
        AppHost.controllers.clear();
        // The SDK's singletons outlive a test in the same JVM; the app would start with none of them.
        for (Class<?> type : new Class<?>[]{CCAppManager.class, CCAuthManager.class, CCApiManager.class,
                CCNetworkManager.class, CCDataService.class}) {
            for (Field f : type.getDeclaredFields()) {
                // Only non-final static fields typed as their own class are cleared; constants and
                // other statics stay.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == type) {
                    // Lets reflection write fields that are not public.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Comes after the clearing, so it runs on the CCAppManager that the tests will use.
        CCAppManager.shared().initializeFirebase((Application) RuntimeEnvironment.getApplication());
        // CCOrderManager is reached through a field, not a shared() method, so it is reset through
        // its own methods instead of being cleared.
        CCOrderManager.shared.resetOrder();
        CCOrderManager.shared.resetPaymentMethods();
    }

    /** Starts the app from its launcher as the given app type and lets it settle. */
    protected static void startApp(String appType) {
        StubServer.setAppType(appType);
        AppHost.start(LaunchActivity.class, null);
        // Lets the launch's posted work run before the test goes on.
        AppHost.settle();
    }

    /** Starts the app and signs in through the sign-in screen (a guest first taps the toolbar's sign-in). */
    protected static void startSignedIn(String appType) {
        startApp(appType);
        signIn(USER, PASSWORD);
    }

    /** Types the user name, Next, the password, Login, as on the sign-in screen. */
    protected static void signIn(String user, String password) {
        // A guest's screen has no user name field. The toolbar's sign-in item opens the sign-in
        // screen.
        if (AppHost.current.findViewById(R.id.etUserName) == null) {
            AppHost.current.findViewById(R.id.menu_login).performClick();
            await(() -> AppHost.current.findViewById(R.id.etUserName) != null);
        }
        type(R.id.etUserName, user);
        // Next is pressed twice: first it reveals the password part, then it submits.
        click(R.id.btnNext);
        // The password field is filled only once its section has appeared after the first Next.
        await(() -> view(R.id.llPassword).getVisibility() == View.VISIBLE);
        type(R.id.etPassword, password);
        click(R.id.btnNext);
        AppHost.settle();
    }

    /** Puts the device at a position, as its location provider reports it (the store screens read it). */
    protected static void userAt(double latitude, double longitude) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Taps an item of the screen's toolbar menu (e.g. R.id.menu_check_in). */
    protected static void clickMenu(int itemId) {
        ((androidx.appcompat.widget.Toolbar) AppHost.current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // performIdentifierAction runs the item without opening the menu.
        AppHost.settle();
    }

    /** Holds a QR code with the given text before the camera of the scanner that is previewing. */
    protected static void scan(String text) {
        // The decode callback receives the result as if the camera had read it. Only the text and
        // format are set; raw bytes and points are null.
        com.budiyev.android.codescanner.CodeScanner.getPreviewing().getDecodeCallback()
                .onDecoded(new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        AppHost.settle();
    }

    protected static <T extends View> T view(int id) {
        T v = AppHost.current.findViewById(id);
        // A view missing from the screen is looked for in a showing dialog. The result is null
        // when neither has it.
        if (v == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            v = ShadowDialog.getLatestDialog().findViewById(id);
        return v;
    }

    protected static void type(int id, String text) {
        TextView v = view(id);
        // setText alone, without key events; the id must belong to a TextView.
        v.setText(text);
    }

    protected static void click(int id) {
        view(id).performClick();
        AppHost.settle();
    }

    /** Taps the (clickable ancestor of the) first visible view showing the text, on the screen or its dialog. */
    protected static void clickText(String text) {
        View v = null;
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) v = find(AppHost.current.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text + " in " + AppHost.texts(), v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppHost.settle();
    }

    private static View find(View v, String text) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!v.isShown()) return null;
        // An exact match after trimming, unlike awaitText, which matches substrings.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits until a visible text on the screen contains the given one. */
    protected static void awaitText(String text) {
        await(() -> AppHost.texts().stream().anyMatch(t -> t.contains(text)));
    }

    protected static void await(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out; screen " + AppHost.current.getClass().getSimpleName() + ": " + AppHost.texts(),
                AppHost.waitFor(condition));
    }
}

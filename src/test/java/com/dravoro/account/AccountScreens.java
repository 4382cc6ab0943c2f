/*
 * Helpers for the account screens. openSettings signs in to the privileged app, picks a store and
 * opens its Account tab. rowShowing finds a list row by its text. restartApp imitates a new
 * process: it drops the SDK's in-memory singletons but keeps the stub server's data.
 */
package com.dravoro.account;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.dhrr.LaunchActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCApiManager;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.mobilesdk.CCAuthManager;
import com.dravoro.mobilesdk.CCDataService;
import com.dravoro.mobilesdk.CCNetworkManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The signed-in customer's way to the account screens: the privileged app, a store, then the Account tab. */
public abstract class AccountScreens extends AppTest {

    protected static void openSettings() {
        openSettings("Downtown");
    }

    protected static void openSettings(String store) {
        startSignedIn("privileged");
        clickText(store);
        // The store tap opens UserActivity, and the tab's view can appear after the activity does,
        // so both are awaited before the click.
        await(() -> AppHost.current instanceof UserActivity && view(R.id.settingsFragment) != null);
        click(R.id.settingsFragment);
        // The Log Out text marks the settings screen as drawn.
        awaitText("Log Out");
    }

    /** The row of a list that shows the given text. */
    protected static View rowShowing(int listId, String text) {
        RecyclerView list = view(listId);
        // Only rows the RecyclerView has laid out are its children, so a row scrolled off the
        // screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) return row;
        }
        throw new AssertionError("no row shows " + text + " in " + AppHost.texts());
    }

    private static boolean shows(View v, String text) {
        // Unlike AppTest's finder, this matches a substring and ignores visibility, so "4242"
        // matches "ending with 4242".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Closes the app and opens it again from the launcher: a new process keeps only the saved preferences. */
    protected static void restartApp() throws Exception {
        // finishAffinity closes every activity of the task, as a user leaving the app would.
        AppHost.current.finishAffinity();
        // The same singleton reset as in AppTest, but the stub server is not reset, so data saved
        // before the restart is still there.
        for (Class<?> type : new Class<?>[]{CCAppManager.class, CCAuthManager.class, CCApiManager.class,
                CCNetworkManager.class, CCDataService.class})
            for (Field f : type.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        CCAppManager.shared().initializeFirebase((Application) RuntimeEnvironment.getApplication());
        AppHost.start(LaunchActivity.class, null);
        AppHost.settle();
    }
}

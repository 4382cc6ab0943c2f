/*
 * Tests push messages end to end under Robolectric. A data message is handed to a freshly built
 * messaging service, and the notification it posts is read back from the shadow
 * NotificationManager. Tapping that notification replays its saved intent into the running
 * activity through onNewIntent. onTop is called before any push so that the app's task reports
 * that activity on top, and tap checks that the intent names the activity that is current. The
 * token test follows a Firebase token from the service to the stub server's devices table, before
 * and after sign-in.
 */
package com.dravoro.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.StoresActivity;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.dhrr.MyFirebaseMessagingService;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;

import java.util.List;

public class PushMessageTest extends AppTest {

    /**
     * Each call builds and creates a new service instance, so no state is carried from one
     * delivered push to the next.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** What Firebase's client on the device hands the app's messaging service when a data message arrives. */
    private static void deliverPush(String title, String message, String accountId) {
        // The extras hold the keys the service reads: title and message become the notification's
        // texts, and account_id decides the store that the tap selects.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("title", title);
        push.putExtra("message", message);
        push.putExtra("account_id", accountId);
        // handleIntent is the service's entry point for the raw broadcast, so it is the intent and
        // not a RemoteMessage that passes through the service's own parsing.
        service().handleIntent(push);
    }

    /** The device reports the app's task with this Activity on top, as Android does for a running app. */
    private static void onTop(Activity activity) {
        // A shadow AppTask carries a RecentTaskInfo whose topActivity is the given activity's
        // component.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = activity.getComponentName();
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(info);
        // The single task is installed on the activity's ActivityManager shadow, replacing
        // whatever list was set before.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
    }

    /** Taps the notification: its Activity (singleTop, on top) gets the intent. */
    private static void tap(Notification notification) {
        // The PendingIntent is not fired; its saved intent is read out and delivered by hand
        // below.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Fails if the notification targets any activity other than the one currently on top.
        assertEquals(AppHost.current.getClass().getName(), intent.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(AppHost.current, intent);
        // Lets the work posted by onNewIntent run before the caller's checks.
        AppHost.settle();
    }

    private static List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void aPushShowsANotificationWhoseTapOpensThatStoresNotifications() {
        startSignedIn("privileged");
        assertTrue(AppHost.current instanceof StoresActivity);
        onTop(AppHost.current);

        deliverPush("Order ready", "Your order ORD-1001 is ready for pickup.", "2");
        List<Notification> shown = shownNotifications();
        // Exactly one notification is expected, so the push must not post a second or duplicate
        // entry.
        assertEquals(1, shown.size());
        assertEquals("Order ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order ORD-1001 is ready for pickup.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(shown.get(0));
        await(() -> AppHost.current instanceof UserActivity && view(R.id.viewPager) != null);
        // Store id 2 comes from the account_id "2" in the push.
        assertEquals(2, CCAppManager.shared().getSelectedStore().getId());
        awaitText("Alerts");
        awaitText("Your order ORD-1001 is ready for pickup.");
    }

    @Test
    public void anOlderNotificationStillOpensItsOwnStore() {
        startSignedIn("privileged");
        onTop(AppHost.current);
        deliverPush("Downtown", "Order ready downtown.", "2");
        deliverPush("Harbor", "Order ready at the harbor.", "3");
        // The older Downtown notification is picked by its title from the two on screen.
        tap(shownNotifications().stream().filter(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .equals("Downtown")).findFirst().get());
        await(() -> AppHost.current instanceof UserActivity && view(R.id.viewPager) != null);
        // Still 2 and not 3, so the Harbor push posted after it did not replace the store carried
        // by the older notification's intent.
        assertEquals(2, CCAppManager.shared().getSelectedStore().getId());
    }

    @Test
    public void theTokenFirebaseGivesIsTheDeviceTokenTheServerKeeps() throws Exception {
        startApp("privileged");
        // The token is handed over before anyone signs in; the devices row is only expected once
        // sign-in completes.
        service().onNewToken("fcm-token-1");
        signIn(USER, PASSWORD);
        await(() -> StubServer.table("devices").length() == 1);
        JSONArray devices = StubServer.table("devices");
        assertEquals("fcm-token-1", devices.getJSONObject(0).getString("deviceToken"));
        // The row is tied to customer 1, the customer signed in by signIn.
        assertEquals(1, devices.getJSONObject(0).getLong("customerId"));

        service().onNewToken("fcm-token-2");
        // There is no await here, so the new token must already be in the devices table when
        // onNewToken returns.
        assertTrue(StubServer.table("devices").toString().contains("\"deviceToken\":\"fcm-token-2\""));
    }
}

// Stand-in for the Android device that hosts the app: Robolectric plays the device, and this launcher does the host's
// part and no more. It starts the stub backend, creates LaunchActivity, follows each Activity the app starts, lets the
// main looper and background work settle and prints each screen's visible texts. Tests drive the app through it too.
// Run it: mvn -q test -Dtest=AppHost
package com.dravoro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravoro.dhrr.LaunchActivity;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The Activity on top: the last one the app started. */
    public static Activity current;
    /** What drives each Activity's lifecycle, as the system would. */
    public static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    @Test
    public void run() {
        StubServer.start();
        start(LaunchActivity.class, null);
        settle();
    }

    /** Creates an Activity as the system would, then follows the app until it rests. */
    public static Activity start(Class<? extends Activity> type, Intent intent) {
        PlayServices.install();
        // the device's user allows the location the store screens ask for (Android's permission dialog can't be answered here)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent i = intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type);
        started(Robolectric.buildActivity(type, i).setup());
        print();
        return current;
    }

    private static void started(org.robolectric.android.controller.ActivityController<? extends Activity> controller) {
        current = controller.get();
        controllers.put(current, controller);
    }

    /** Runs the main looper and waits for background work until nothing has changed for a while. */
    public static Activity settle() {
        String last = "";
        long quietSince = System.currentTimeMillis(), end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            step();
            String now = current.getClass().getName() + texts();
            if (!now.equals(last)) { last = now; quietSince = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - quietSince > 1500) break;
        }
        print();
        return current;
    }

    /** Waits (running the main looper and following new Activities) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) { step(); return true; }
        }
        return false;
    }

    private static void step() {
        // run what is due on the main looper, a bounded number of tasks so a screen that never rests can't hang us
        for (int n = 0; n < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) shadowOf(Looper.getMainLooper()).runOneTask();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only an Intent naming its Activity class is followed; Android would resolve an implicit
        // one. The Activity below stays resumed, not paused or stopped as on a device.
        if (next != null && next.getComponent() != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                print();
                started(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        try { Thread.sleep(30); } catch (InterruptedException ignored) { }
    }

    /** The visible texts of the current screen and of the dialog on top of it. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() == 0 && t instanceof EditText ? t.getHint() : t.getText();
            if (s != null && s.toString().trim().length() > 0) out.add(s.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static void print() {
        if (current != null) System.out.println("[" + current.getClass().getSimpleName() + "] " + String.join(" | ", texts()));
    }
}

package com.dravoro.stores;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What the store tests read off the store screens. */
final class StoreScreens {
    private StoreScreens() {}

    /** The store list's row showing the store name. */
    static View row(String name) {
        View v = find(AppHost.current.getWindow().getDecorView(), name);
        while (v != null && v.getId() != R.id.background) v = (View) v.getParent();
        if (v == null) throw new AssertionError("no store row " + name + " in " + AppHost.texts());
        return v;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The distance a store's row shows. */
    static String distance(String name) {
        return ((TextView) row(name).findViewById(R.id.tvDistance)).getText().toString();
    }

    /** Whether a store is above another one in the list. */
    static boolean above(String first, String second) {
        int[] a = new int[2], b = new int[2];
        row(first).getLocationOnScreen(a);
        row(second).getLocationOnScreen(b);
        return a[1] < b[1];
    }

    /** The Activity the app asked the system to start last (an app outside this one, e.g. maps or the dialer). */
    static Intent startedOutside() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static int destination() {
        return Navigation.findNavController(AppHost.current, R.id.navHostFragment).getCurrentDestination().getId();
    }

    /** Whether the backend links the customer to the store. */
    static boolean member(long customerId, long storeId) throws Exception {
        JSONArray links = com.dravoro.stub.StubServer.table("accountCustomers");
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            if (l.getLong("customerId") == customerId && l.getLong("accountId") == storeId) return true;
        }
        return false;
    }
}

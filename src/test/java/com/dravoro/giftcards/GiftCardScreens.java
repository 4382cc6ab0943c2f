/*
 * Shared steps and lookups for the gift card tests. openWallet drives the app to the wallet; row,
 * tapInRow and shows find list rows and act on them by their visible text; and cardsOf, card and
 * customer read the stub server's tables directly. Tests call openWallet first; the row helpers
 * need the list on the current screen, while the table readers can be called at any time to check
 * what the backend holds.
 */
package com.dravoro.giftcards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The signed-in customer's way to the gift cards (privileged app, the Downtown store, the Wallet tab) and what the tests read. */
abstract class GiftCardScreens extends AppTest {
    /**
     * Number of the seeded card that customer 1, the signed-in user, holds at the start.
     */
    static final String SEED_CARD = "6000100020003000";

    static void openWallet() {
        startSignedIn("privileged");
        clickText("Downtown");
        // Choosing the store opens the user screen asynchronously, so the wait covers both the
        // activity and its wallet tab.
        await(() -> AppHost.current instanceof UserActivity && view(R.id.walletFragment) != null);
        click(R.id.walletFragment);
        awaitText("Gift Cards");
    }

    /** The row of a list that shows the text, scrolled into view as the user would swipe to it. */
    static View row(int listId, String text) {
        RecyclerView list = view(listId);
        // Each position is scrolled to in turn because the list only creates view holders for rows
        // near the screen; a row far down has no view to search until then.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int position = i;
            list.scrollToPosition(position);
            // The scroll only requests layout, so this waits until the holder is bound.
            AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            // The first row containing the text wins, so a text that matches several rows picks
            // the topmost one.
            if (shows(row, text)) return row;
        }
        // Lists every visible text to show what was on screen instead.
        throw new AssertionError("no row shows " + text + " in " + AppHost.texts());
    }

    static void tapInRow(int listId, String text, int viewId) {
        row(listId, text).findViewById(viewId).performClick();
        // Lets whatever the click started run before the test goes on.
        AppHost.settle();
    }

    static boolean shows(View v, String text) {
        // A substring match, so a search for "$25" would also find "$25.00".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        // Searches the children depth first and returns at the first match.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The backend's gift cards owned by a customer. */
    static JSONArray cardsOf(long customerId) throws Exception {
        JSONArray all = StubServer.table("giftCards"), out = new JSONArray();
        // Keeps the table's order, which the tests rely on when they read a new card at the index
        // after the seeded one.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("customerId") == customerId) out.put(all.getJSONObject(i));
        return out;
    }

    static JSONObject card(String number) throws Exception {
        JSONArray all = StubServer.table("giftCards");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("cardNumber").equals(number)) return all.getJSONObject(i);
        throw new AssertionError("no gift card " + number);
    }

    static JSONObject customer(String email) throws Exception {
        JSONArray all = StubServer.table("customers");
        // optString lets rows without an email be compared without an exception; when no row
        // matches, null comes back for the caller to assert on.
        for (int i = 0; i < all.length(); i++) if (email.equals(all.getJSONObject(i).optString("emailAddress"))) return all.getJSONObject(i);
        return null;
    }
}

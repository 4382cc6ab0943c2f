/*
 * Checks the Downtown store's notifications screen: alerts and promotions sit on separate tabs,
 * long lists are paged, and opening a promotion marks it read. Notifications are added on the stub
 * server before openNotifications starts the app, so the first load sees them. shownList finds the
 * list of the tab on screen, and the scroll helpers drive paging through it.
 */
package com.dravoro.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.junit.Test;

public class NotificationsTest extends AppTest {

    /** Signs in, opens the Downtown store and taps the toolbar's notifications. */
    static void openNotifications() {
        startSignedIn("privileged");
        clickText("Downtown");
        // Waits for the user screen and its wallet tab before using the screen's toolbar.
        await(() -> AppHost.current instanceof UserActivity && view(R.id.walletFragment) != null);
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_notifications, 0);
        awaitText("Alerts");
    }

    /**
     * The pager holds one list per tab, all with the same id, so the list taken must be the one
     * that is shown.
     */
    private static RecyclerView shownList() {
        View pager = view(R.id.viewPager);
        return find(pager);
    }

    private static RecyclerView find(View v) {
        // A depth-first search that returns the first shown RecyclerView with that id, or null
        // when there is none.
        if (v instanceof RecyclerView && v.isShown() && v.getId() == R.id.recyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    private static void scrollToEnd(RecyclerView list) {
        // Scrolling to the last loaded row is what brings in the next page here; settle lets that
        // page arrive and be added.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.settle();
    }

    @Test
    public void alertsAndPromotionsAreListedAndPagedToTheServersTotal() {
        // 23 informational notifications, added to the alerts the seed already has.
        for (int i = 1; i <= 23; i++) StubServer.notify(1, 1, "informational", "Alert " + i, "Message " + i);
        openNotifications();
        awaitText("Alert 23");
        RecyclerView alerts = shownList();
        // The first page holds 20 of the 25.
        assertEquals(20, alerts.getAdapter().getItemCount());

        scrollToEnd(alerts);
        // The second page brings the remaining 5: 20 + 5 = 25, the server's total.
        assertEquals(25, alerts.getAdapter().getItemCount());
        scrollToEnd(alerts);
        // Once at the total, reaching the end again must not append another page.
        assertEquals("no page is loaded twice", 25, alerts.getAdapter().getItemCount());
        awaitText("Order ready");

        clickText("Promotions");
        awaitText("10% off today");
        assertTrue(AppHost.texts().contains("Pastry happy hour"));
        // Alerts stay off the promotions tab.
        assertFalse(AppHost.texts().contains("Order ready"));
    }

    @Test
    public void scrollingOnWhileAPageIsOnItsWayLoadsItOnce() {
        for (int i = 1; i <= 23; i++) StubServer.notify(1, 1, "informational", "Alert " + i, "Message " + i);
        for (int i = 1; i <= 99; i++) StubServer.notify(1, 1, "promotional", "Promotion " + i, "Offer " + i);  // with the seed's: 101
        openNotifications();
        awaitText("Alert 23");
        // All the scrolling happens before settle, so every scroll event sees the first request
        // still pending; the count of 25 shows the last 5 alerts were added only once.
        scrollOnAtTheEnd(shownList());
        assertEquals(25, shownList().getAdapter().getItemCount());

        clickText("Promotions");
        awaitText("Promotion 99");
        scrollOnAtTheEnd(shownList());
        // All 101 promotions are loaded, and since the count equals the total, none appears twice.
        assertEquals(101, shownList().getAdapter().getItemCount());
    }

    /** Scrolls to the end and on, before the page it asks for arrives. */
    private static void scrollOnAtTheEnd(RecyclerView list) {
        list.scrollBy(0, 1_000_000);
        // Three one-pixel moves back up produce further scroll events while the list is still at
        // its end.
        for (int i = 0; i < 3; i++) list.scrollBy(0, -1);
        AppHost.settle();
    }

    @Test
    public void openingAPromotionShowsItAndMarksItRead() throws Exception {
        openNotifications();
        clickText("Promotions");
        awaitText("10% off today");
        // A new promotion starts unread, with its dot shown.
        assertTrue(unreadDot("10% off today").isShown());

        clickText("10% off today");
        awaitText("Use code SAVE10 on orders over $10.");
        // Opening the promotion reports it read to the server; the first notifications row is
        // taken to be this promotion.
        await(() -> StubServer.table("notifications").optJSONObject(0).optBoolean("isRead"));

        AppHost.current.onBackPressed();
        AppHost.settle();
        awaitText("10% off today");
        // Back on the list, the row shows the read state.
        assertFalse(unreadDot("10% off today").isShown());
    }

    /**
     * Searches only the rows attached to the list, so the row must be on screen, and its title has
     * to match exactly.
     */
    private static View unreadDot(String title) {
        RecyclerView list = shownList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) return row.findViewById(R.id.imgIsRead);
        }
        throw new AssertionError("no row " + title);
    }
}

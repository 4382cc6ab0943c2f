/*
 * Checks the account app's sale history tab against the stub server's saleHistory table: each
 * sale's id, date and total, and the paging that loads more sales as the list scrolls.
 */
package com.dravoro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;
import com.dravoro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SaleHistoryTest extends AccountScreens {

    @Test
    public void theHistoryTabListsTheStoresSalesWithDateAndTotal() throws Exception {
        // With the account app type, the history tab can be reached right after sign-in, with no
        // store to pick.
        startSignedIn("account");
        click(R.id.saleHistoryFragment);

        awaitText("ORD-1002");
        JSONObject sale = sale("ORD-1002");
        // The expected day is rebuilt from the server's saleDate in the screen's pattern; parse
        // reads the leading yyyy-MM-dd and ignores any time that follows.
        String day = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sale.getString("saleDate")));
        assertTrue(AppHost.texts().contains(day));
        // totalAmount is in cents, so 1149 formats as "$11.49".
        assertTrue(AppHost.texts().contains(String.format(Locale.US, "$%.2f", sale.getLong("totalAmount") / 100.0)));
        assertTrue(AppHost.texts().contains("ORD-1001"));
    }

    @Test
    public void olderSalesArriveAPageAtATimeAsTheListScrolls() throws Exception {
        JSONObject template = sale("ORD-1001");
        // Adds 21 copies of ORD-1001 without its id, named OLD-1 to OLD-21, each dated one day
        // after the one before.
        for (int i = 1; i <= 21; i++) {
            JSONObject old = new JSONObject(template.toString());
            old.remove("id");
            old.put("externalId", "OLD-" + i);
            old.put("saleDate", String.format(Locale.US, "2025-01-%02d 12:00:00", i));
            StubServer.insert("saleHistory", old.toString());
        }
        startSignedIn("account");
        click(R.id.saleHistoryFragment);
        awaitText("ORD-1002");
        RecyclerView list = view(R.id.recyclerView);
        // The first page holds 20 sales. Scrolling to its last row loads the rest, 23 in all, and
        // scrolling to the new end loads no more.
        assertEquals(20, list.getAdapter().getItemCount());

        list.scrollToPosition(19);
        await(() -> list.getAdapter().getItemCount() == 23);
        list.scrollToPosition(22);
        AppHost.settle();
        assertEquals(23, list.getAdapter().getItemCount());
        await(() -> AppHost.texts().contains("OLD-1"));
    }

    private static JSONObject sale(String externalId) throws Exception {
        JSONArray sales = StubServer.table("saleHistory");
        for (int i = 0; i < sales.length(); i++)
            if (externalId.equals(sales.getJSONObject(i).getString("externalId"))) return sales.getJSONObject(i);
        throw new AssertionError("no sale " + externalId);
    }
}

package com.dravoro.scratch;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.AuthenticationActivity;
import com.dravoro.apiomniapps.activities.OrderActivity;
import com.dravoro.apiomniapps.common.utils.CatalogManager;
import com.dravoro.dhrr.LaunchActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;
import com.dravoro.mobilesdk.CCAuthManager;
import com.dravoro.mobilesdk.CCDataService;
import com.dravoro.mobilesdk.CCOrderManager;
import com.dravoro.mobilesdk.models.account.Account;
import com.dravoro.mobilesdk.models.catalog.Item;
import com.dravoro.mobilesdk.models.order.OrderItem;
import com.dravoro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderHelperScratchTest {
    @Test
    public void itemScreen() throws Exception {
        StubServer.start();
        StubServer.reset();
        StubServer.setAppType("privileged");
        AppHost.start(LaunchActivity.class, null);
        assertTrue(AppHost.waitFor(() -> AppHost.current instanceof AuthenticationActivity));
        CCAuthManager.shared().login("test@example.com", "Passw0rd!");
        Account store = CCDataService.shared().getAccountById(2);
        CCAppManager.shared().setSelectedStore(store);
        List<Item> items = CatalogManager.shared().fetchItems(2, null, new ArrayList<>());
        Item item = items.get(0);
        for (Item i : items) if (i.getModifierGroups() != null && !i.getModifierGroups().isEmpty()) { item = i; break; }
        item.setModifierGroups(CatalogManager.shared().fetchModifiers(2, item));
        for (com.dravoro.mobilesdk.models.catalog.ModifierGroup g : item.getModifierGroups())
            System.out.println("GROUP id=" + g.getId() + " name=" + g.getName() + " display=" + g.displayName() + " mods=" + (g.getModifiers() == null ? -1 : g.getModifiers().size()));
        System.out.println("ITEM " + item.getName() + " groups=" + (item.getModifierGroups() == null ? 0 : item.getModifierGroups().size()));
        AppHost.start(OrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class));
        AppHost.settle();
        NavController nav = ((NavHostFragment) ((OrderActivity) AppHost.current).getSupportFragmentManager()
                .findFragmentById(R.id.navHostFragment)).getNavController();
        Bundle b = new Bundle();
        b.putSerializable("orderItem", new OrderItem(item));
        b.putBoolean("isUpdating", false);
        b.putBoolean("isRecommendedItem", false);
        nav.navigate(R.id.action_storeMenuTabFragment_to_itemFragment, b);
        AppHost.settle();
        androidx.recyclerview.widget.RecyclerView rv = AppHost.current.findViewById(R.id.recyclerView);
        android.widget.LinearLayout ll = rv.getLayoutManager().findViewByPosition(0).findViewById(R.id.llModifierItems);
        ((android.widget.CompoundButton) ll.getChildAt(2).findViewById(R.id.cbSelectedModifier)).setChecked(true);
        AppHost.settle();
        rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.btnExpandToggle).performClick();
        AppHost.settle();
        android.widget.LinearLayout ll2 = rv.getLayoutManager().findViewByPosition(1).findViewById(R.id.llModifierItems);
        ll2.getChildAt(0).findViewById(R.id.llSelectedModifierToggle).performClick();
        AppHost.settle();
        AppHost.current.findViewById(R.id.btnIncrement).performClick();
        AppHost.settle();
        AppHost.current.findViewById(R.id.btnAdd).performClick();
        AppHost.settle();
        com.dravoro.mobilesdk.models.order.OrderItem oi = CCOrderManager.shared.getCurrentOrder().getItems().get(0);
        System.out.println("LINE q=" + oi.displayQuantity() + " mods=" + oi.getAppliedModifiers().size() + " total=" + oi.displayTotal());
        System.out.println("CART " + CCOrderManager.shared.getCurrentOrder().getItems().size()
                + " dest=" + nav.getCurrentDestination().getLabel());
    }
}

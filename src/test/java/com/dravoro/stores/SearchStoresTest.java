/*
 * Opens store search from the toolbar and checks three outcomes against the stores Downtown and
 * Harbor: no match, a match by category, and a match by a partial name. Each query is typed and
 * submitted through the search field's editor action. Choosing a result selects that store.
 */
package com.dravoro.stores;

import static com.dravoro.stores.StoreScreens.destination;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.AppTest;
import com.dravoro.apiomniapps.R;
import com.dravoro.apiomniapps.activities.UserActivity;
import com.dravoro.host.AppHost;
import com.dravoro.mobilesdk.CCAppManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Search stores by name (or business category) from the stores screen and choose one. */
@Config(qualifiers = "w411dp-h891dp")
public class SearchStoresTest extends AppTest {

    @Test
    public void searchingListsTheMatchingStoresAndTheChosenOneOpens() {
        startSignedIn("privileged");
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        AppHost.settle();
        // The search screen is a navigation destination inside the same activity, not a new
        // activity.
        assertEquals(R.id.searchStoreFragment, destination());

        search("pizza");
        awaitText("No stores found");
        // "bakery" is in neither store's name, yet it lists Downtown alone, so the match comes
        // from the business category.
        search("bakery");
        awaitText("Downtown");
        assertFalse(AppHost.texts().contains("Harbor"));
        // A lowercase fragment is enough: "harb" finds Harbor and drops Downtown.
        search("harb");
        awaitText("Harbor");
        assertFalse(AppHost.texts().contains("Downtown"));

        clickText("Harbor");
        assertTrue(AppHost.current instanceof UserActivity);
        assertEquals(3, CCAppManager.shared().getSelectedStore().getId());
    }

    /**
     * Sets the text and fires the keyboard's search action, which is what submits a query. Setting
     * the text alone does not. The settle lets the results load before the caller checks them.
     */
    private static void search(String text) {
        EditText field = view(R.id.etSearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
    }
}

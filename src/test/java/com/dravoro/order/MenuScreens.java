package com.dravoro.order;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

import org.robolectric.shadows.ShadowDialog;

/** What the menu, item and cart tests do on those screens: rows found by the text they show. */
abstract class MenuScreens extends OrderScreens {

    /** Signs in and opens the store's menu. */
    static void openMenu(String store) {
        nearTheStores();
        startSignedIn("account");
        clickText(store);
        // "Previous" appears only once the menu is shown.
        awaitText("Previous");
    }

    /** Opens the department, taps the item and adds it to the cart as it comes. */
    static void addToCart(String department, String item) {
        clickText(department);
        clickText(item);
        click(R.id.btnAdd);
        // The cart bar appearing shows that the add went through.
        awaitText("View Cart");
    }

    /** Taps the view with the id inside the (list) row that shows the text. */
    static void tapIn(String rowText, int id) {
        // The id is looked up inside the matched row, so the same button id in other rows is not
        // hit.
        rowShowing(rowText, id).findViewById(id).performClick();
        com.dravoro.host.AppHost.settle();
    }

    /** The nearest ancestor of the visible text that holds a view with the id. */
    static View rowShowing(String text, int id) {
        // The first shown view whose text matches exactly, in depth-first order.
        View v = shown(AppHost.current.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text + " in " + screen());
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v;
    }

    static boolean checked(String modifier) {
        return ((CheckBox) rowShowing(modifier, R.id.cbSelectedModifier).findViewById(R.id.cbSelectedModifier)).isChecked();
    }

    /** The toolbar's search action of the store menu. */
    static void search(String text) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        AppHost.settle();
        EditText field = view(R.id.etSearchItems);
        field.setText(text);
        // The search is run by the keyboard's search action. Setting the text does not run it.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
    }

    /** Types into the text field of the dialog on top and taps the button. */
    static void answerDialog(String text, String button) {
        // The first EditText in the latest dialog. It is null if the dialog has none, and setText
        // then fails.
        EditText field = editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        field.setText(text);
        clickText(button);
    }

    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static View shown(View v, String text) {
        // Hidden subtrees are skipped, so a text on a hidden page or row never matches.
        if (!v.isShown()) return null;
        // The whole text must match, not just a part of it.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = shown(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** How many visible texts on the screen are exactly this one. */
    static long count(String text) {
        // Only exact matches count, so "Latte" does not count "Latte | Large".
        return AppHost.texts().stream().filter(text::equals).count();
    }
}

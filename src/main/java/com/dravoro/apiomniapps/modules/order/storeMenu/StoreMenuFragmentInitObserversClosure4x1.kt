/*
 * Clears the search field in the fragment's view, then passes the selected item to
 * onSearchItemSelected. The fragment's view must exist.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.widget.EditText

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.catalog.Item

internal class StoreMenuFragmentInitObserversClosure4x1(private val fragment: StoreMenuFragment) :
        (Item) -> Unit {
    override fun invoke(searchedItem: Item) {
        fragment.view?.findViewById<EditText>(R.id.etSearchItems)!!.text.clear()
        fragment.onSearchItemSelected(searchedItem)
    }
}

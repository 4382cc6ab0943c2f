/*
 * Packs the picked OrderItem into navigation arguments and moves the held cart fragment to the
 * item destination as a new addition, not an edit.
 */
package com.dravoro.apiomniapps.modules.order.cart

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.order.OrderItem

// Opens the item screen for a recommended item picked in the cart.
internal class CartFragmentInitObserversClosure10x1x1x1(private val fragment: CartFragment) : (OrderItem) -> Unit {

    override fun invoke(item: OrderItem) {
        val bundle = bundleOf(
            "orderItem" to item,
            "isUpdating" to false,
            "isRecommendedItem" to true
        )
        // findNavController needs the fragment attached inside a NavHost, and navigate throws if
        // the action is unknown from the current destination.
        fragment.findNavController()
            .navigate(R.id.action_cartFragment_to_itemFragment, bundle)
    }
}

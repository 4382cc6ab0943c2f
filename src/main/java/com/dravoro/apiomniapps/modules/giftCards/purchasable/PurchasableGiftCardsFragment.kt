/*
 * Lists the gift cards the selected store sells and lets the user import a card by its number. The
 * view model drives the screen through LiveData. A loading flag swaps the progress bar and the
 * list, an error event raises an alert, each card list rebuilds the adapter, and an import-success
 * event clears the field and goes back. The list is fetched again on every resume. Tapping a
 * card's buy action sends the offer and the user's details to the gift card creation screen. With
 * no selected store nothing is fetched or imported.
 */
package com.dravoro.apiomniapps.modules.giftCards.purchasable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.google.android.material.textfield.TextInputEditText

class PurchasableGiftCardsFragment : BaseFragment() {
    private lateinit var mViewModel: PurchasableGiftCardsViewModel

    companion object {
        fun newInstance() = PurchasableGiftCardsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so it outlives configuration changes but not the screen itself.
        mViewModel = ViewModelProvider(this).get(PurchasableGiftCardsViewModel::class.java)
        return inflater.inflate(R.layout.purchasable_gift_cards_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    override fun initUi() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)

        // While loading, the error text is hidden as well. When loading ends it is left alone,
        // because the giftCards observer decides whether it shows.
        mViewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            if (loading == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        }

        // Each error event is consumed once, so the alert is not raised again when the observer
        // re-attaches after a rotation.
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        }

        mViewModel.giftCards.observe(viewLifecycleOwner) { giftCards ->
            if (giftCards.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No Gift Cards"
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
            // Handed to the adapter along with the cards; null when the selected store or its
            // extras are missing.
            val defaultLogo = CCAppManager.shared().selectedStore?.extras?.general?.logo
            // A new adapter is set on every emission, so the list always shows exactly the latest
            // cards, even when there are none.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                RVPurchasableGiftCardsAdapter(requireContext(), giftCards, defaultLogo) { offer ->
                    onBuyGiftCard(offer)
                }
        }

        mViewModel.isImportCardSuccessful.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandledOrReturnNull() == true) {
                requireView().findViewById<TextInputEditText>(R.id.etCardNumber).text?.clear()
                UIUtil.showToast(requireContext(), "Gift card imported")
                findNavController().navigateUp()
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnImport).setOnClickListener {
            // Surrounding spaces are trimmed before the empty check, so a blank field gets the
            // prompt instead of an import.
            val cardNumber = requireView().findViewById<TextInputEditText>(R.id.etCardNumber).text.toString().trim()
            if (cardNumber.isEmpty()) {
                UIUtil.showToast(requireContext(), "Enter the gift card number")
            } else {
                hideKeyboard()
                // With no selected store the tap does nothing beyond hiding the keyboard.
                CCAppManager.shared().selectedStore?.let { store ->
                    mViewModel.onImportGiftCard(store.id, cardNumber)
                }
            }
        }
    }

    // The purchase screens read the offer as "selectedGiftcard"; the amount (cents) and the
    // purchaser's details are passed for the direct buy screen.
    private fun onBuyGiftCard(offer: Offer) {
        val user = CCAuthManager.shared().currentUser
        // amount falls back to 0.0 when the offer has no extras or giftCardValue gives null. The
        // email and the names are null when no user is signed in.
        val bundle = bundleOf(
            "selectedGiftcard" to offer,
            "amount" to (offer.extras?.giftCardValue() ?: 0.0),
            "email" to user?.emailAddress,
            "firstName" to user?.firstName,
            "lastName" to user?.lastName
        )
        findNavController().navigate(R.id.createGiftCardFragment, bundle)
    }

    override fun onResume() {
        super.onResume()
        // Fetching here refreshes the list each time the screen comes back into view, such as on
        // return from the purchase screen.
        CCAppManager.shared().selectedStore?.let { store ->
            mViewModel.fetchPurchasableGiftCards(store.id)
        }
    }
}

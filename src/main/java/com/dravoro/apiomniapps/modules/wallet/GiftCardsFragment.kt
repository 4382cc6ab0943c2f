/*
 * Shows the gift cards of the currently selected store in a list, with a progress bar and an error
 * text. The view model is created lazily and observed through the view's lifecycle. onViewCreated
 * wires the observers in initUi before it requests cards, so the loading, error and data results
 * all reach the screen. All three observers share tvError, which shows an error message, a "No
 * GiftCards" text or nothing.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class GiftCardsFragment : BaseFragment() {

    companion object {
        fun newInstance(): GiftCardsFragment {
            return GiftCardsFragment()
        }
    }


    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives view recreation and
     * keeps its last posted values.
     */
    private val mViewModel : GiftCardsViewModel by lazy {
        ViewModelProvider(this).get(GiftCardsViewModel::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wallet_gift_cards_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()

        // No request is made when no store is selected; otherwise the selected store's id is
        // passed as the account id.
        CCAppManager.shared().selectedStore?.let { account ->
            mViewModel.getGiftCards(account.id)
        }
    }


    override fun initUi() {
        // The layout manager is set before any adapter arrives from the cards observer.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())

        // While loading, the error text and list are hidden. When loading ends, only the list is
        // shown again, and tvError stays as the other observers left it.
        mViewModel.isLoading().observe(viewLifecycleOwner) { loading ->
            if (loading == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        }

        mViewModel.getException().observe(viewLifecycleOwner) { event ->
            val error = event.getContentIfNotHandledOrReturnNull()

            if (error.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = error
            }
        }

        mViewModel.getGiftCards().observe(viewLifecycleOwner) { giftCards ->
            if (giftCards.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No GiftCards"
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                // A new adapter is built for each non-empty list, and both lambdas passed to it do
                // nothing.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = RVGiftCardsAdapter(requireContext(), giftCards, { }) {

                }
            }
        }

    }

    /**
     * No listeners are set up; initUi holds all of the wiring.
     */
    override fun initListeners() {}
}

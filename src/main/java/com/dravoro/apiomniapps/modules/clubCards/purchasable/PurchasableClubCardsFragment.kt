/*
 * Shows the purchasable club cards for the currently selected store as a list that loads one page
 * at a time through PurchasableClubCardsViewModel. onResume resets the view model and requests the
 * first page. The LiveData observers registered in initUi then switch between the progress bar,
 * the list and the "No Club Cards" message. They build the adapter from the first page and pass
 * each later page to it. Scrolling to the end requests the next page, and tapping a card's offer
 * opens the buy screen with that card in a bundle.
 */
package com.dravoro.apiomniapps.modules.clubCards.purchasable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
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
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class PurchasableClubCardsFragment : BaseFragment() {
    private lateinit var mViewModel: PurchasableClubCardsViewModel
    /**
     * Stays null until the first page arrives, so the safe call on updateData skips any pagination
     * result that comes before it.
     */
    private var mAdapter: RVPurchasableClubCardsAdapter? = null
    /**
     * Also read by the scroll listener, so initUi must assign it before the list can scroll.
     */
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Assigned only in onResume when a store is selected; the adapter and the scroll listener read
     * it, and reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var mStore: Account


    companion object {
        fun newInstance() = PurchasableClubCardsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is obtained before inflation so initUi, which runs from onViewCreated,
        // can observe it straight away.
        mViewModel = ViewModelProvider(this).get(PurchasableClubCardsViewModel::class.java)
        return inflater.inflate(R.layout.purchasable_club_cards_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    override fun initUi() {
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(recyclerViewOnScrollListener)

        // When loading ends, the list is shown but tvError keeps whatever visibility the data
        // observers last gave it.
        mViewModel.isLoading().observe(viewLifecycleOwner) { loading ->
            if (loading == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = GONE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = VISIBLE
            }
        }


        // Plain errors raise an alert on every emission. Exceptions are wrapped in a one-shot
        // event, so each one raises an alert only once, even if the observer subscribes again.
        mViewModel.getError().observe(viewLifecycleOwner) { error ->
            UIUtil.showOKAlert(requireContext(), "Error", error, null)
        }

        mViewModel.getException().observe(viewLifecycleOwner) { error ->
            error.contentIfNotHandledOrReturnNull?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        }


        // Every first-page emission builds a new adapter. An empty result only shows the message
        // and leaves the previous adapter attached.
        mViewModel.getPurchasableClubCards().observe(viewLifecycleOwner) { purchasableClubCards ->
            if (purchasableClubCards.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No Club Cards"
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = GONE
                mAdapter = RVPurchasableClubCardsAdapter(
                    requireContext(),
                    purchasableClubCards,
                    mStore
                ) { offer ->
                    val bundle = bundleOf(
                        "selectedClubCard" to offer
                    )
                    findNavController().navigate(
                        R.id.action_purchasableClubCards_to_buyClubCard,
                        bundle
                    )
                }
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
            }
        }

        // Later pages go to the existing adapter through updateData. An empty page still shows the
        // "No Club Cards" message.
        mViewModel.getPurchasableClubCardsPagination()
            .observe(viewLifecycleOwner) { purchasableClubCardsPagination ->
                if (purchasableClubCardsPagination.isEmpty()) {
                    requireView().findViewById<CCTextView>(R.id.tvError).visibility = VISIBLE
                    requireView().findViewById<CCTextView>(R.id.tvError).text = "No Club Cards"
                } else {
                    requireView().findViewById<CCTextView>(R.id.tvError).visibility = GONE
                }
                mAdapter?.updateData(purchasableClubCardsPagination)
            }
    }

    override fun initListeners() {
    }

    override fun onResume() {
        super.onResume()
        // The reset comes before the fetch so that paging starts again from the beginning each
        // time the screen resumes.
        mViewModel.reset()
        CCAppManager.shared().selectedStore?.let { selectedStore ->
            mStore = selectedStore
            mViewModel.getPurchasableClubCards(mStore.id)
        }
    }

    // Loads the next page once the list is scrolled to its end
    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            if (!mViewModel.isLastPage()) {
                // Loads when the last visible row reaches the end. Example: 5 visible rows, first
                // visible at 15 and total 20 gives 5 + 15 = 20 >= 20, so the next page is
                // requested. A first position of -1 (no rows) or a total below 4 never triggers a
                // load.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0
                    && totalItemCount >= 4
                ) {
                    mViewModel.incrementPage()
                    mViewModel.getPurchasableClubCardsPagination(mStore.id)
                }
            }
        }
    }
}

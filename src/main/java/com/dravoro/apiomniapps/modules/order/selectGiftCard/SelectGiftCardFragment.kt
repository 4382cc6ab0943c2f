/*
 * Shows the signed-in customer's gift cards for the selected store in a list and hands the chosen
 * card back to the payment flow. onViewCreated sets up the list and toolbar, registers observers
 * and then starts the load on the view model. The three observers switch the progress bar, error
 * text and list in response to the loading, error and data LiveData. Tapping a card posts it,
 * wrapped in an Event, to the MakePaymentViewModel shared across order_nav_graph, and then pops
 * this screen off the back stack.
 */
package com.dravoro.apiomniapps.modules.order.selectGiftCard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.apiomniapps.modules.order.makePayment.MakePaymentViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class SelectGiftCardFragment : BaseFragment() {
    /**
     * Scoped to this fragment, so the loaded list lives only as long as this screen.
     */
    private val mViewModel by viewModels<SelectGiftCardViewModel>()
    /**
     * Scoped to order_nav_graph rather than to this fragment, so it is the same instance the
     * payment screen holds while the graph is on the back stack; this is how the chosen card
     * reaches that screen.
     */
    internal val mMakePaymentViewModel by navGraphViewModels<MakePaymentViewModel>(R.id.order_nav_graph)

    companion object {
        fun newInstance() = SelectGiftCardFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_gift_card_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservers()
        initListeners()

        // A store must already be selected, because !! throws when selectedStore is null; the
        // store's id is what the view model receives as accountId.
        mViewModel.getGiftCards(CCAppManager.shared().selectedStore!!.id)
    }

    override fun initUi() {
        this.requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this.requireContext())
        this.requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(this.findNavController())
    }

    private fun initObservers() {
        // While loading, only the progress bar is shown. When loading ends, the list is shown and
        // the error text is left as the other two observers set it.
        mViewModel.isLoading.observe(this.viewLifecycleOwner) {
            if (it == true) {
                this.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                this.requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                this.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }
            else {
                this.requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                this.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        }
        mViewModel.exception.observe(this.viewLifecycleOwner, { event ->
            val exception = event.contentIfNotHandledOrReturnNull
            // A null or empty message from the Event hides the error text instead of showing a
            // blank one.
            if (!exception.isNullOrEmpty()) {
                this.requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                this.requireView().findViewById<CCTextView>(R.id.tvError).text = exception
            } else {
                this.requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        })

        mViewModel.giftCards.observe(this.viewLifecycleOwner, {
            // An empty list reuses the error text for a fixed message and leaves any earlier
            // adapter on the list.
            if (it.isEmpty()) {
                this.requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                this.requireView().findViewById<CCTextView>(R.id.tvError).text = "No GiftCards"
            } else {
                this.requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                // A new adapter is built for each emitted list, and its lambda receives the card
                // that was tapped.
                this.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = RVSelectGiftCardAdapter(
                    this.requireContext(),
                    it
                ) { giftCard ->
                    // Hand the chosen card back to the payment screen and return to it
                    mMakePaymentViewModel.selectedGiftCard.postValue(Event(giftCard))
                    findNavController().popBackStack()
                }
            }
        })
    }

    /**
     * Nothing to register here, since card taps go through the adapter callback and back
     * navigation goes through the toolbar.
     */
    override fun initListeners() {
    }
}

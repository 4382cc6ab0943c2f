/*
 * Shows the flex accounts of the currently selected store and hands the one the user picks back to
 * the payment flow. onViewCreated inflates the toolbar menu, then initUi wires the toolbar to
 * navigation, sets up the list and asks SelectFlexAccountViewModel to load accounts. initObservers
 * then reacts to the view model's loading, error, exception and account LiveData by switching the
 * progress bar, list and error text on and off. Picking an account posts it as an Event to
 * MakePaymentViewModel, which is shared across order_nav_graph, and pops back to the previous
 * screen.
 */
package com.dravoro.apiomniapps.modules.order.selectFlexAccount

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

class SelectFlexAccountFragment : BaseFragment() {
    companion object {
        fun newInstance(): SelectFlexAccountFragment {
            return SelectFlexAccountFragment()
        }
    }

    lateinit var layoutManager: LinearLayoutManager
    private var mAdapter: RVSelectFlexAccountAdapter? = null

    /**
     * Scoped to this fragment alone, unlike the view model below.
     */
    private val mViewModel: SelectFlexAccountViewModel by viewModels()
    /**
     * Shared by every destination in order_nav_graph, which is how the chosen account reaches the
     * payment screen after this one is popped.
     */
    internal val mMakePaymentViewModel: MakePaymentViewModel by navGraphViewModels(R.id.order_nav_graph)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_flex_account_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .inflateMenu(R.menu.menu_toolbar)
        initUi()
        initObservers()
    }

    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setupWithNavController(findNavController())
        }

        // Assigned here, before any adapter exists, so the list can lay out once an adapter is set
        // in the flexAccounts observer.
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)

        val selectedStore = CCAppManager.shared().selectedStore
        // With no selected store, no load is requested, so none of the observers below receives
        // accounts and the screen keeps its inflated state.
        if (selectedStore != null) {
            mViewModel.getFlexAccounts(selectedStore.id)
        }
    }

    private fun initObservers() {
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            // Loading hides both the list and the error text. Finishing shows only the list again
            // and leaves the error text to the error, exception and flexAccounts observers.
            if (it == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                    View.VISIBLE
            }
        }
        mViewModel.error.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty().not()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = it
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        }
        // The error and exception observers both write the same error text, so whichever emits
        // last decides what is shown.
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            val exceptionMsg = event.getContentIfNotHandledOrReturnNull()
            // When the event yields no message, the error text is hidden, even if the error
            // observer had just shown it.
            if (exceptionMsg.isNullOrEmpty().not()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = exceptionMsg
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        }
        mViewModel.flexAccounts.observe(viewLifecycleOwner) { flexAccounts ->
            if (flexAccounts.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No Flex"
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                // A new adapter is built on each non-empty emission, replacing the previous one.
                mAdapter = RVSelectFlexAccountAdapter(
                    requireContext(),
                    flexAccounts
                ) {
                    // The account is wrapped in an Event and posted to the shared view model, then
                    // the back stack is popped so the screen that opened this one can pick it up.
                    mMakePaymentViewModel.selectedFlexAccount.postValue(Event(it))
                    findNavController().popBackStack()
                }
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
            }
        }
    }

    override fun initListeners() {
        TODO("Not yet implemented")
    }
}

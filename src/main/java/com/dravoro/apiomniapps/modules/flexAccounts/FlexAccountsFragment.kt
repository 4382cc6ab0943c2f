/*
 * Shows the flex accounts of the currently selected store as a scrolling list. While loading it
 * shows a progress bar, and one shared error text covers both failures and the empty case. Once
 * the view exists, initUi attaches a linear layout manager and asks the view model to load.
 * initObservers then binds four LiveData streams, and each one toggles the progress bar, the list
 * and the error text. A new adapter is built from each non-empty list the view model publishes.
 */
package com.dravoro.apiomniapps.modules.flexAccounts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class FlexAccountsFragment : BaseFragment() {

    companion object {
        fun newInstance() = FlexAccountsFragment()
    }

    private var mAdapter: RVFlexAccountAdapter? = null
    private val mViewModel: FlexAccountsViewModel by viewModels()
    lateinit var layoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.flex_accounts_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        // Observers are attached after the load has started; LiveData hands its latest value to a
        // new observer, so a result posted earlier is still shown.
        initObservers()
    }

    override fun initUi() {
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)

        // With no store selected no request is made, so the screen keeps whatever visibility the
        // layout starts with.
        val selectedStore = CCAppManager.shared().selectedStore
        selectedStore?.let {
            mViewModel.getFlexAccounts(selectedStore.id)
        }
    }

    private fun initObservers() {
        mViewModel.isLoading().observe(viewLifecycleOwner) { isOnLoad ->
            if (isOnLoad == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        }

        mViewModel.getError().observe(viewLifecycleOwner) { errorMessage ->
            if (!errorMessage.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = errorMessage
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        }

        mViewModel.getException().observe(viewLifecycleOwner) { event ->
            // The event content can only be taken once
            val content = event.getContentIfNotHandledOrReturnNull()
            // A null here also covers an event that was already handled, and in that case the
            // error text is hidden.
            if (!content.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = content
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        }

        // An empty list reuses the error text as an empty-state message; the adapter is only
        // replaced when there are accounts.
        mViewModel.flexAccounts.observe(viewLifecycleOwner) { accounts ->
            if (accounts.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).apply {
                    visibility = View.VISIBLE
                    text = "No Flex Accounts"
                }
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                mAdapter = RVFlexAccountAdapter(requireContext(), accounts)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
            }
        }

    }

    /**
     * Left empty, so no listeners are attached.
     */
    override fun initListeners() {

    }

}

/*
 * Shows the selected store's sale history as a paged list. When the view is created, the fragment
 * sets up the RecyclerView and observes the view model's loading, error, exception, first-page and
 * next-page LiveData. It then requests the first page for the store held by CCAppManager.
 * Scrolling to the end asks the view model for the next page, and that page is appended through
 * the adapter built from the first page. The scroll listener and the first-page observer both rely
 * on mStore having been set in onViewCreated.
 */
package com.dravoro.apiomniapps.modules.saleHistory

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
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class SaleHistoryFragment : BaseFragment() {
    /**
     * Stays null until a non-empty first page arrives, so any next-page result delivered before
     * then is dropped by the safe call in the pagination observer.
     */
    private var mAdapter: RVSaleHistoryAdapter? = null
    private lateinit var mViewModel: SaleHistoryViewModel
    lateinit var mStore: Account
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Runs on every scroll event. Example: with 10 items, 4 children laid out and the first
     * visible at position 6, 6 + 4 >= 10 triggers a load. The position check excludes the -1
     * returned when nothing is laid out. Lists of fewer than 4 items never page.
     */
    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            // Request the next page once the end of the list is visible
            if (
                !mViewModel.isLastPage() &&
                (visibleItemCount + firstVisibleItemPosition) >= totalItemCount &&
                firstVisibleItemPosition >= 0 &&
                totalItemCount >= 4
            ) {
                // The page counter is advanced before the fetch, so the request targets the
                // following page.
                mViewModel.incrementPage()
                mViewModel.getSaleHistoryPagination(
                    mStore.id
                )
            }
        }
    }

    companion object {
        fun newInstance() = SaleHistoryFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the same view model and its LiveData are returned for the
        // fragment's lifetime.
        mViewModel =
            ViewModelProvider(this).get(SaleHistoryViewModel::class.java)
        return inflater.inflate(R.layout.sale_history_fragment, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        // When no store is selected, nothing is requested and mStore stays uninitialised.
        CCAppManager.shared().selectedStore?.let {
            mStore = it
            mViewModel.getSaleHistory(mStore.id)

        }

    }

    /**
     * Observers use viewLifecycleOwner, so they stop receiving updates when the fragment's view is
     * destroyed.
     */
    override fun initUi() {
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(recyclerViewOnScrollListener)
        // Loading hides both the list and the error text. Finishing shows the list but leaves the
        // error text to the other observers.
        mViewModel.isLoading().observe(viewLifecycleOwner) {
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
        mViewModel.getError().observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = it;
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        }
        // The message is taken through a consume-once call, so a redelivered event yields null and
        // hides the error text instead of showing it again.
        mViewModel.getException().observe(viewLifecycleOwner) {
            val errorMessage = it.getContentIfNotHandledOrReturnNull()
            if (!errorMessage.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = errorMessage;
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
        }
        // An empty first page shows a fixed message instead of the list contents.
        mViewModel.getSaleHistory().observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No History";
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                // A new adapter replaces the previous one each time the first page emits,
                // discarding any pages appended to the old adapter.
                mAdapter = RVSaleHistoryAdapter(requireContext(), it, mStore);
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
            }
        }
        mViewModel.getSaleHistoryPagination().observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No History";
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE

            }
            // The result is passed to the adapter even when it is empty.
            mAdapter?.updateData(it)
        }


    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onViewCreated.
        mViewModel.reset()
    }

    override fun initListeners() {
    }

}

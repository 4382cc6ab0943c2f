/*
 * Lists push notification promotions for the selected store and loads more pages as the user
 * scrolls. Each resume resets the view model and asks for the first page. The scroll listener
 * advances the page and asks for the next one once the end of the list is in view. A first page
 * builds a new adapter whose taps open the notification detail, and later pages go to that
 * adapter's updateData. Loading, error and exception LiveData toggle the progress bar, the list
 * and the error text.
 */
package com.dravoro.apiomniapps.modules.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.PushNotification
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class NotificationPromotionFragment : BaseFragment() {

    private val mViewModel: NotificationViewModel by viewModels()
    private var mAdapter: RVNotificationAdapter? = null
    /**
     * Assigned in initUi before the scroll listener is attached; the listener reads it, so no
     * scroll may be handled before initUi runs.
     */
    lateinit var layoutManager: LinearLayoutManager

    companion object {
        fun newInstance(): NotificationPromotionFragment {
            return NotificationPromotionFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.notification_promotion_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUi()
        initObservables()
    }

    override fun onResume() {
        super.onResume()
        mViewModel.reset()
        // With no selected store nothing is fetched, and the list keeps whatever it showed before.
        CCAppManager.shared().selectedStore?.let { store ->
            mViewModel.getNotificationsPromotions(store.id)
        }
    }

    override fun initUi() {
        layoutManager = LinearLayoutManager(context)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(false)
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener)
    }

    override fun initListeners() {
    }

    /**
     * Being a property, it is built with the fragment, so it already exists when initUi attaches
     * it.
     */
    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = layoutManager.childCount
            val totalItemCount: Int = layoutManager.itemCount
            val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()

            // Load the next page once the end of the list is reached
            if (!mViewModel.isLastPage() && (visibleItemCount + firstVisibleItem) >= totalItemCount && firstVisibleItem >= 0 && totalItemCount >= 4) {
                // Paging starts when the last loaded row is on screen. For example, 5 rows visible
                // from position 15 in a list of 20 gives 20 >= 20. firstVisibleItem is -1 while
                // the list is empty, and lists of fewer than 4 rows never page.
                mViewModel.incrementPage()
                CCAppManager.shared().selectedStore?.let { store ->
                    mViewModel.getNotificationsPromotionsPagination(store.id)
                }
            }
        }
    }

    private fun initObservables() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        val tvError = requireView().findViewById<CCTextView>(R.id.tvError)

        // While loading, the list and the error text are hidden. Afterwards only the list is shown
        // again, and the error text is left to the other observers.
        mViewModel.isLoading.observe(viewLifecycleOwner, Observer<Boolean> { isLoading ->
            if (isLoading == true) {
                progressBar.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                tvError.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        })

        mViewModel.error.observe(viewLifecycleOwner, Observer<String> { errorMessage ->
            if (!errorMessage.isNullOrEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.text = errorMessage
            } else {
                tvError.visibility = View.GONE
            }
        })

        // An event that was already handled gives null, which hides the error text just as an
        // empty message does.
        mViewModel.exception.observe(viewLifecycleOwner, Observer<Event<String>> { event ->
            val exString = event.getContentIfNotHandledOrReturnNull()
            if (!exString.isNullOrEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.text = exString
            } else {
                tvError.visibility = View.GONE
            }
        })

        // Each non-empty first page replaces the adapter. An empty or null page shows the message
        // and keeps the old adapter.
        mViewModel.pushNotifications.observe(viewLifecycleOwner, Observer<List<PushNotification>?> { list ->
            if (list.isNullOrEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.text = "No Promotions"
            } else {
                tvError.visibility = View.GONE
                mAdapter = RVNotificationAdapter(requireContext(), list) { notification ->
                    findNavController().navigate(
                        R.id.notificationDetailFragment,
                        bundleOf("notification" to notification)
                    )
                }
                recyclerView.adapter = mAdapter
            }
        })

        // Later pages go to the current adapter. Until a non-empty first page has created one,
        // mAdapter is null and the page is not shown. An empty page also shows the message.
        mViewModel.pushNotificationsPagination.observe(viewLifecycleOwner, Observer<List<PushNotification>?> { list ->
            if (list.isNullOrEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.text = "No Promotions"
            } else {
                tvError.visibility = View.GONE
            }

            mAdapter?.updateData(list)
        })
    }

}

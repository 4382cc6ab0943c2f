/*
 * Shows a scrolling list of informational push notifications for the store selected in
 * CCAppManager, using NotificationAlertViewModel as its data source. Each resume resets the view
 * model's paging state and loads the first page. Scrolling to the end moves to the next offset and
 * loads more, and the adapter receives the result through updateData. LiveData observers tied to
 * the view lifecycle switch between the progress bar, the list and the error text. initUi must run
 * before any scroll event, because the scroll listener reads the lateinit layoutManager that
 * initUi assigns.
 */
package com.dravoro.apiomniapps.modules.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.PushNotification

class NotificationAlertFragment : BaseFragment() {

    /**
     * The view model is scoped to this fragment, so its list and paging fields outlive the view;
     * onResume's reset() is what clears them.
     */
    private val mViewModel: NotificationAlertViewModel by viewModels()
    private var mAdapter: RVNotificationAdapter? = null
    lateinit var layoutManager: LinearLayoutManager

    // views of notificaton_alert_fragment
    private val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
    /**
     * Each getter looks the view up again through requireView(), so these getters throw if they
     * are read while the fragment has no view.
     */
    private val progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)
    private val tvError: TextView get() = requireView().findViewById(R.id.tvError)

    companion object {
        fun newInstance(): NotificationAlertFragment {
            return NotificationAlertFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.notificaton_alert_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUi()
        initObservables()
    }

    /**
     * Runs on every return to the screen. reset() comes first so the first-page result does not
     * append to items already held. With no selected store nothing is fetched and the current list
     * stays on screen.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.reset()
        CCAppManager.shared().selectedStore?.let { store ->
            mViewModel.getNotificationsAlert(
                accountId = store.id
            )
        }
    }

    override fun initUi() {
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(false)
        // The listener property is initialised during construction, which happens before
        // onViewCreated, so it is already non-null here.
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener)

    }

    override fun initListeners() {
        TODO("Not yet implemented")
    }
    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // childCount is the number of item views currently attached, which is about the number
            // of rows on screen.
            val visibleItemCount = layoutManager.childCount

            val totalItemCount: Int = layoutManager.getItemCount()
            val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()

            // Load the next page once the end of the list is reached
            if (!mViewModel.isLastPage() && (visibleItemCount + firstVisibleItem) >= totalItemCount && firstVisibleItem >= 0 && totalItemCount >= 4) {
                // Example: with 20 items, the first visible row at 14 and 6 rows attached, 14+6=20
                // ≥ 20, so the next page is requested. firstVisibleItem ≥ 0 excludes
                // RecyclerView.NO_POSITION (-1), and the count of at least 4 stops an almost empty
                // list from triggering loads. incrementPage only copies the stored next offset, so
                // repeated scroll callbacks before a response leave the offset unchanged.
                mViewModel.incrementPage()
                CCAppManager.shared().selectedStore?.let { store ->
                    mViewModel.getNotificationsAlertPagination(
                        accountId = store.id
                    )
                }
            }
        }
    }

    private fun initObservables() {
        // Only the first-page load posts isLoading, so the list and error text are hidden during
        // that load alone.
        mViewModel.isLoading.observe(getViewLifecycleOwner(), Observer<Boolean> { isLoading ->
            if (isLoading == true) {
                //Show progress
                progressBar.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                tvError.visibility = View.GONE
            } else {
                //Hide progress
                progressBar.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        })

        // A null or empty message hides the error text.
        mViewModel.error.observe(getViewLifecycleOwner(), Observer<String> { errorMessage ->
            if (!errorMessage.isNullOrEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.setText(errorMessage)
            } else {
                tvError.visibility = View.GONE
            }
        })

        // The Event hands out its content once, so a redelivery after the view is recreated yields
        // null and hides the text.
        mViewModel.exception.observe(getViewLifecycleOwner(), Observer<Event<String>> { event ->
            val exString = event.getContentIfNotHandledOrReturnNull()
            if (!exString.isNullOrEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.setText(exString)
            } else {
                tvError.visibility = View.GONE
            }
        })

        // A non-empty first page replaces the adapter with a new one. An empty page shows the
        // message and keeps the previous adapter.
        mViewModel.pushNotifications.observe(getViewLifecycleOwner(), Observer<List<PushNotification>> { list ->
            if (list.isEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.setText("No Notifications")
            } else {
                tvError.visibility = View.GONE
                mAdapter = RVNotificationAdapter(
                    context = requireContext(),
                    mData = list,
                    onClick = { notification ->
                        bundleOf("notification" to notification)
                    })
                recyclerView.adapter = mAdapter
            }
        })

        // The view model posts the whole accumulated list, not just the new page. If no adapter
        // was created yet, mAdapter is null and nothing is shown.
        mViewModel.pushNotificationsPagination.observe(getViewLifecycleOwner(), Observer<List<PushNotification>> { list ->
            if (list.isEmpty()) {
                tvError.visibility = View.VISIBLE
                tvError.setText("No Alert Notifications")
            } else {
                tvError.visibility = View.GONE
            }

            mAdapter?.updateData(list)
        })
    }

}

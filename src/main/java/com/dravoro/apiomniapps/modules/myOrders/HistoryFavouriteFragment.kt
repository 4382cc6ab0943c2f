/*
 * Shows the selected store's favourite past orders in a paged list, and lets the user unfavourite
 * an order or reorder it into the current cart. onResume resets the view model and requests the
 * first page, and setMenuVisibility attaches the observers once the tab and its view exist. The
 * first page (saleHistory) builds a new adapter, and later pages (saleHistoryPagination) go to
 * that adapter through updateData. The scroll listener asks for the next page when the list end is
 * visible. The cart badge is recomputed from CCOrderManager's current order after loading ends,
 * after a reorder and on resume.
 */
package com.dravoro.apiomniapps.modules.myOrders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.interfaces.OrderHistoryCallback
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.history.SaleHistory
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.order.OrderExtras
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import org.json.JSONObject

class HistoryFavouriteFragment(private val isFromNewOrder: Boolean = false) :
    BaseFragment() {
    private val mViewModel: HistoryFavouriteViewModel by viewModels()
    /**
     * Assigned only in onResume when a store is selected; the scroll listener reads its id to
     * request further pages.
     */
    lateinit var mStore: Account
    private var mAdapter: RVFavouriteHistoryAdapter? = null
    private var mStores = ArrayList<Account>()
    /**
     * Shared with recyclerViewOnScrollListener, which reads its child count and first visible
     * position to detect the list end.
     */
    lateinit var layoutManager: LinearLayoutManager
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.history_favourite_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before the scroll listener is added, because onScrolled reads this lateinit
        // field.
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(recyclerViewOnScrollListener)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // LiveData drops observers bound to viewLifecycleOwner when the view is destroyed, so a
        // recreated view passes this check again and gets fresh observers.
        if (menuVisible && view != null && !mViewModel.isLoading().hasObservers()) {
            //visible, once for the view: the pager calls this each time the tab shows, and may call it before the view exists
            initObservables()
            initUi()
            initListeners()
        }
    }

    override fun initListeners() {
        requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).setOnClickListener {
            findNavController().navigate(R.id.action_storeMenuTabFragment_to_cartFragment)
        }
    }

    private fun initObservables() {
        mViewModel.isLoading().observe(viewLifecycleOwner) {
            // When loading ends, the cart badge is refreshed, so reorders made during the load
            // show up.
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
                setupCartLayout()
            }
        }
        mViewModel.getError().observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                    View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = it
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                    View.GONE
            }
        }

        mViewModel.getException().observe(viewLifecycleOwner) {
            // Returns null once the event has been consumed, and tvError is then left as it is; an
            // empty message hides it.
            val error = it.getContentIfNotHandledOrReturnNull()
            if (error != null) {
                if (error.isNotEmpty()) {
                    requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                        View.VISIBLE
                    requireView().findViewById<CCTextView>(R.id.tvError).text = error
                } else {
                    requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                        View.GONE
                }
            }
        }

        // Every emission builds a new adapter and replaces the old one, so the list restarts from
        // this data. Paged results instead go through updateData below.
        mViewModel.saleHistory.observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                    View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text =
                    "You don't have any favourite orders."
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                    View.GONE
            }
            mAdapter = RVFavouriteHistoryAdapter(requireContext(), it, mStores,
                    object : OrderHistoryCallback {
                        override fun makeFavCallback(orderHistory: SaleHistory) {
                            UIUtil.showToast(requireContext(), "fav clicked")
                        }

                        override fun makeUnFavCallback(orderHistory: SaleHistory) {
                            // On unfavourite action
                            mViewModel.makeOrderUnFavorite(orderHistory.id)
                        }

                        override fun onReOrderCallback(orderHistory: SaleHistory) {
                            // Callback for reorder action
                            var order = OnlineOrder(orderHistory)
                            order.extras = decodeExtras(orderHistory.extras)
                            onReorderAction(order)

                        }
                    })
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        }

        mViewModel.saleHistoryPagination.observe(viewLifecycleOwner) {
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                    View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text =
                    "You don't have any favourite orders."
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility =
                    View.GONE
            }
            // Nothing happens if no first-page adapter exists yet.
            mAdapter?.updateData(it)
        }

        mViewModel.getFinish().observe(viewLifecycleOwner) {
            if (it) {
                // Only acts when the parent is a MyOrdersFragment; otherwise the finish signal is
                // ignored.
                val parent = parentFragment as? MyOrdersFragment
                parent?.findNavController()?.popBackStack()
            }
        }
    }

    /**
     * Expects a JSON object that wraps the extras under "orderExtras". For example,
     * {"orderExtras":{...}} yields deserialized extras, while "{}" or text that is not JSON yields
     * null.
     */
    internal fun decodeExtras(orderExtras: String): OrderExtras? {
        var orderExtra = OrderExtras()
        try {
            var jsonObject = JSONObject(orderExtras)
            if (jsonObject.has("orderExtras")) {
                orderExtra.deserialize(jsonObject.getJSONObject("orderExtras"))
                return orderExtra
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    internal fun onReorderAction(order: OnlineOrder) {
        // The badge is refreshed right away rather than waiting for a loading change, so the new
        // item count shows at once.
        mViewModel.onReorder(order)
        setupCartLayout()
    }

    private fun setupCartLayout() {
        try {
            val currentOrder = CCOrderManager.shared.currentOrder
            val itemCount = currentOrder.items.size
            // Worked example: 1 item shows "1 Item", 3 items show "3 Items", and 0 items hide the
            // cart bar.
            if (itemCount in 1..1) {
                requireView().findViewById<CCTextView>(R.id.tvCartQuantity).text = "${CCOrderManager.shared.currentOrder.items.size} Item"
                requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).visibility = View.VISIBLE

            } else if (CCOrderManager.shared.currentOrder.items.size > 1) {
                requireView().findViewById<CCTextView>(R.id.tvCartQuantity).text =
                    "${CCOrderManager.shared.currentOrder.items.size} Items"
                requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any failure while reading the order or the views becomes a toast, and no toast is
            // shown when the exception has no message.
            e.message?.let { UIUtil.showToast(requireContext(), it) }
        }
    }

    override fun initUi() {
    }

    override fun onResume() {
        super.onResume()
        // Resetting before the fetch makes paging start again from the first page on every return
        // to the screen. Without a selected store nothing is fetched, but the badge is still
        // updated.
        mViewModel.reset()
        val account = CCAppManager.shared().selectedStore
        if (account != null) {
            mStore = account
            mViewModel.fetchOrdersHistory(mStore.id)
        }
        setupCartLayout()

    }

    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount: Int = layoutManager.childCount
            val totalItemCount: Int = layoutManager.itemCount
            val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
            // Worked example: 5 visible rows from position 15 out of 20 gives 5 + 15 >= 20, so the
            // next page loads. A position of -1 means no row is laid out. The check for at least 4
            // items keeps short lists from paging.
            if (!mViewModel.isLastPage() && visibleItemCount + firstVisibleItemPosition >= totalItemCount
                && firstVisibleItemPosition >= 0 && totalItemCount >= 4
            ) {
                // Reached the end of the list: load the next page
                mViewModel.incrementPage()
                // incrementPage runs first, so this request asks for the page after the one
                // already shown.
                mViewModel.fetchOrdersHistoryPagination(mStore.id)
            }
        }
    }
}

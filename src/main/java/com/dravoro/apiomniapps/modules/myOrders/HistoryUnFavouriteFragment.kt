/*
 * Shows the selected store's sale history as a paged list, where the user can mark orders as
 * favourite or not, reorder a past order and open the cart. The view model drives the screen
 * through observed LiveData. A full history result builds a new adapter, a pagination result goes
 * to the adapter's updateData, and a successful favourite change resets and refetches. onResume
 * resets the view model and fetches history for CCAppManager's selected store, while the scroll
 * listener requests the next page at the list end. Observers and listeners are attached once, the
 * first time the tab becomes visible after its view exists.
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
import com.dravoro.mobilesdk.models.catalog.Catalog
import com.dravoro.mobilesdk.models.history.SaleHistory
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.order.OrderExtras
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

import org.json.JSONObject

class HistoryUnFavouriteFragment(private val isFromNewOrder: Boolean = false) : BaseFragment() {

    private var catalog: Catalog? = null
    /**
     * Set in onViewCreated before the scroll listener is added, so the listener can always read
     * it.
     */
    lateinit var layoutManager: LinearLayoutManager
    private val mViewModel: HistoryUnFavouriteViewModel by viewModels()
    private var mAdapter: RVUnFavouriteHistoryAdapter? = null
    /**
     * Passed to each new adapter and searched by getStoreByExternalId.
     */
    private var mStores = ArrayList<Account>()
    /**
     * Set from the selected store in onResume and after a favourite change, and the scroll
     * listener reuses it for page requests.
     */
    lateinit var mStore: Account


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.history_un_favourite_fragment, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // The row count grows as pages load, so the size is not fixed.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(recyclerViewOnScrollListener)

    }


    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        // once for the view: the pager calls this each time the tab shows, and may call it before the view exists
        if (visible && view != null && !mViewModel.isLoading().hasObservers()) {
            initUi()
            initObservables()
            initListeners()
        }
    }

    override fun initUi() {
    }

    private fun initObservables() {

        // When loading ends, the cart badge is refreshed as well, since a reorder may have changed
        // the cart.
        mViewModel.isLoading().observe(viewLifecycleOwner) {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
                setupCartLayout()
            }
        }

        mViewModel.getError().observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text=it
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.GONE
            }
        }

        // getError and this observer share tvError, so whichever emits last decides what is shown;
        // an event already consumed yields null here and hides the error.
        mViewModel.getException().observe(viewLifecycleOwner) { event ->
            val content = event.getContentIfNotHandledOrReturnNull()
            if (!content.isNullOrEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text=content
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.GONE
            }
        }


        mViewModel.saleHistory.observe(viewLifecycleOwner){ orders ->
            if(orders.isEmpty()){
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text="You don't have any previous orders."
            }else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.GONE
            }
            // Each full result replaces the adapter and its data; the callbacks send the order id
            // back to the view model.
            mAdapter = RVUnFavouriteHistoryAdapter(
                requireContext(), orders, mStores, object : OrderHistoryCallback {
                    override fun makeFavCallback(orderHistory: SaleHistory) {
                        this@HistoryUnFavouriteFragment.mViewModel.makeOrderFavorite(orderHistory.id)
                    }

                    override fun makeUnFavCallback(orderHistory: SaleHistory) {
                        this@HistoryUnFavouriteFragment.mViewModel.makeOrderUnFavorite(orderHistory.id)
                    }

                    override fun onReOrderCallback(orderHistory: SaleHistory) {
                        // The extras string is decoded separately; if it cannot be decoded, the
                        // order's extras are set to null.
                        val order = OnlineOrder(orderHistory)
                        if (orderHistory.extras != null) {
                            order.extras = decodeExtras(orderHistory.extras)
                        }
                        onReorderAction(order)
                    }

                })
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        }

        mViewModel.saleHistoryPagination.observe(viewLifecycleOwner){ orders ->
            if(orders.isEmpty()){
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text="You don't have any previous orders."
            }else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility=View.GONE
            }
            // With no adapter yet, the page result is dropped.
            mAdapter?.updateData(orders)
        }

        // After a favourite change succeeds, history is refetched from the start for the selected
        // store; with no store selected, nothing reloads.
        mViewModel.isMakeFavSuccessful.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandledOrReturnNull() == true) {
                mViewModel.reset()
                val store = CCAppManager.shared().selectedStore
                store?.let { it ->
                    mStore = it
                    mViewModel.fetchOrdersHistory(mStore.id)
                }
            }
        }

        mViewModel.getFinish().observe(viewLifecycleOwner) {
            if (it) {
                // The finish signal only pops the back stack when the parent is a
                // MyOrdersFragment.
                val parentFragment = parentFragment as? MyOrdersFragment
                val navController = parentFragment?.findNavController()
                navController?.popBackStack()
            }
        }

    }

    /**
     * Expects a JSON object with an "orderExtras" key: {"orderExtras":{...}} is deserialized, {}
     * returns null, and malformed text prints the stack trace and returns null.
     */
    internal fun decodeExtras(extras: String): OrderExtras? {
        val orderExtras = OrderExtras()
        try {
            val jsonObject = JSONObject(extras)
            if (jsonObject.has("orderExtras")) {
                orderExtras.deserialize(jsonObject.getJSONObject("orderExtras"))
                return orderExtras
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

    internal fun onReorderAction(order: OnlineOrder) {
        mViewModel.onReorder(order)
        // The badge is refreshed at once, not only when a loading state change arrives.
        setupCartLayout()
    }


    private fun setupCartLayout() {
        try {
            // The text is singular or plural by count: 1 gives "1 Item", 3 gives "3 Items", and 0
            // hides the cart bar.
            if (CCOrderManager.shared.currentOrder.items.size in 1..1) {
                requireView().findViewById<CCTextView>(R.id.tvCartQuantity).text = "${CCOrderManager.shared.currentOrder.items.size} Item"
                requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).visibility = View.VISIBLE
            } else if (CCOrderManager.shared.currentOrder.items.size > 1) {
                requireView().findViewById<CCTextView>(R.id.tvCartQuantity).text = "${CCOrderManager.shared.currentOrder.items.size} Items"
                requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.llCartLayout).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any failure while updating the badge is shown as a toast, provided the exception has
            // a message.
            if (e.message != null) {
                UIUtil.showToast(requireContext(), e.message!!)

                UIUtil.showToast(requireContext(), e.message!!)
            }
        }
    }

    /**
     * Returns the first store whose external id matches ignoring case; any exception during the
     * search yields null.
     */
    private fun getStoreByExternalId(externalId: String?): Account? {
        return try {
            var storeByExternalId: Account? = null
            for (store in mStores) {
                // Stores without an external id are skipped
                if (store.externalId?.lowercase()
                        ?.compareTo(externalId?.lowercase()!!) == 0
                ) {
                    storeByExternalId = store
                    break
                }
            }
            storeByExternalId
        } catch (e: java.lang.Exception) {
            null
        }
    }

    override fun initListeners() {
        requireView().let {
            // The navigation graph must define this action from the current destination, or
            // navigate throws.
            it.findViewById<ConstraintLayout>(R.id.llCartLayout).setOnClickListener {
                findNavController().navigate(R.id.action_storeMenuTabFragment_to_cartFragment)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resetting before the fetch makes each return to the screen load the history again from
        // the start.
        mViewModel.reset()
        val store = CCAppManager.shared().selectedStore
        store?.let { it ->
            mStore = it
            mViewModel.fetchOrdersHistory(mStore.id)
        }
        setupCartLayout()
    }

    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // childCount counts only attached rows, while itemCount is the adapter's full size.
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            // Paging stops once the view model reports the last page.
            if (!mViewModel.isLastPage() && mStore != null) {
                // For example, 5 visible rows starting at position 15 of 20 items gives 20 >= 20,
                // so the next page is requested; lists under 4 items and an empty list, where the
                // first position is -1, never page.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0 && totalItemCount >= 4
                ) {
                    mViewModel.incrementPage()
                    mViewModel.fetchOrdersHistoryPagination(mStore.id)

                    // Do pagination.. i.e. fetch new data
                }
            }


        }
    }
}

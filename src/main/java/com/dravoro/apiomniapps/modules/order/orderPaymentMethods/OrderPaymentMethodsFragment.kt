/*
 * Shows the payment options for the current order's store (saved cards, gift cards and flex
 * accounts), each in its own list, and records the user's pick in CCOrderManager.shared. onCreate
 * builds the view model from the current order's store. onViewCreated registers observers that
 * show or hide each section, the empty message and the progress state. onStart then calls initUi,
 * which sets up the lists and asks the view model to load. Picking any item writes it to the
 * shared order and refreshes all three adapters, and the toolbar's add-card item opens
 * PaymentMethodActivity with a URL from the view model.
 */
package com.dravoro.apiomniapps.modules.order.orderPaymentMethods

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.PaymentMethodActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.order.orderPaymentMethods.flexAccounts.RVSelectFlexAccountAdapter
import com.dravoro.apiomniapps.modules.order.orderPaymentMethods.giftCards.RVGiftCardsAdapter
import com.dravoro.apiomniapps.modules.order.orderPaymentMethods.paymentMethods.RVPaymentMethodsAdapter
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.FlexAccount
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderPaymentMethodsFragment : BaseFragment() {

    private lateinit var mViewModel: OrderPaymentMethodsViewModel
    /**
     * The adapters stay null until their list first arrives non-empty, and updateAdapters skips
     * any that are still null.
     */
    private var mPaymentMethodsAdapter : RVPaymentMethodsAdapter? = null
    private var mGiftCardsAdapter: RVGiftCardsAdapter? = null
    private var mFlexAccountAdapter: RVSelectFlexAccountAdapter? = null

    companion object {
        fun newInstance(): OrderPaymentMethodsFragment = OrderPaymentMethodsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The non-null assertion throws if the current order has no store yet, so this screen must
        // only be opened once a store is set on the order.
        val store = CCOrderManager.shared.currentOrder.store!!
        val viewModelFactory = OrderPaymentMethodsViewModelFactory(store = store, application = requireActivity().application)

        // ViewModelProvider scopes the view model to this fragment, so the factory only runs when
        // no instance exists yet.
        mViewModel = ViewModelProvider(this, viewModelFactory)[OrderPaymentMethodsViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.order_payment_methods_fragment, container, false )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The menu must be inflated here, before onStart runs setupMenuBar, because setupMenuBar
        // looks up menu_add_card and uses the result without a null check.
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_toolbar)
        initObservers()
        initListeners()
    }

    private fun initObservers() {
        // The value is wrapped in an event, so it is read only once; an already-handled event
        // yields null and leaves the empty message as it was.
        mViewModel.isMethodsEmpty().observe(viewLifecycleOwner)  { event ->
            val isEmpty = event.contentIfNotHandledOrReturnNull

                if (isEmpty != null) {
                    if (isEmpty) {
                        requireView().findViewById<View>(R.id.llEmptyMessage).visibility = View.VISIBLE

                        requireView().findViewById<CCTextView>(R.id.tvError).setText("You don't have any Payment Methods. Please Add by pressing \"Add Card\" button.")

                    }
                    else {
                        requireView().findViewById<View>(R.id.llEmptyMessage).visibility = View.GONE
                    }
                }
        }

        // While loading, both the content and the empty message are hidden; when loading ends only
        // the content is re-shown, and the empty message is left for the other observers to
        // decide.
        mViewModel.isLoading().observe(viewLifecycleOwner) { isLoading ->
            if (isLoading == true) {
                showProcessing()
                requireView().findViewById<View>(R.id.llEmptyMessage).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llContentVisibility).visibility = View.GONE
            } else {
                hideProcessing()
                requireView().findViewById<LinearLayout>(R.id.llContentVisibility).visibility = View.VISIBLE
            }
        }

        // This observer and the isMethodsEmpty one both drive llEmptyMessage and tvError, so
        // whichever emits last decides what is shown; an empty or already-handled exception hides
        // the message.
        mViewModel.getException().observe(viewLifecycleOwner) { event ->
            val exception = event.contentIfNotHandledOrReturnNull
            if (exception.isNullOrEmpty()) {
                requireView().findViewById<View>(R.id.llEmptyMessage).visibility = View.GONE
            } else {
                requireView().findViewById<View>(R.id.llEmptyMessage).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).setText(exception)
            }
        }

        // Unlike the event-wrapped streams above, each value here goes straight to a toast.
        mViewModel.getError().observe(viewLifecycleOwner) { error ->
            UIUtil.showToast(requireContext(), error)
        }

        // The header and the list are hidden or shown together. Each non-empty emission builds a
        // new adapter, which replaces the one updateAdapters refreshes.
        mViewModel.getGiftCards().observe(viewLifecycleOwner) { giftCards ->
            if (giftCards.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvGiftCards).visibility = View.GONE

                requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).visibility = View.GONE
            }
            else {
                requireView().findViewById<CCTextView>(R.id.tvGiftCards).visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).visibility = View.VISIBLE

                // Tapping a gift card stores it as the order's selection, then refreshes every
                // list so they all reflect the new choice.
                mGiftCardsAdapter = RVGiftCardsAdapter(giftCards) { giftCard ->
                    CCOrderManager.shared.set(giftCard)
                    updateAdapters()

                }
                requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).adapter = mGiftCardsAdapter
            }
        }

        mViewModel.getPaymentMethods().observe(viewLifecycleOwner) { paymentMethods ->
            if (paymentMethods.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvCreditCards).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewCreditCards).visibility = View.GONE
            }
            else {
                requireView().findViewById<CCTextView>(R.id.tvCreditCards).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewCreditCards).visibility = View.VISIBLE

                 // Selecting a card stores it on the shared order and refreshes all three lists,
                 // the same way as the other two sections.
                 mPaymentMethodsAdapter = RVPaymentMethodsAdapter(requireContext(),
                    paymentMethods,
                    viewPayment = { paymentMethod ->
                    },
                    selectPaymentMethod = { paymentMethod ->
                        CCOrderManager.shared.set(paymentMethod)

                        updateAdapters()
                    }
                )

                requireView().findViewById<RecyclerView>(R.id.recyclerViewCreditCards).adapter = mPaymentMethodsAdapter
            }
        }

        mViewModel.getFlexAccounts().observe(viewLifecycleOwner) { flexAccounts ->
            if (flexAccounts.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvFlexAccounts).visibility = View.GONE

                requireView().findViewById<RecyclerView>(R.id.recyclerViewFlexAccounts).visibility = View.GONE
            }
            else {
                requireView().findViewById<CCTextView>(R.id.tvFlexAccounts).visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.recyclerViewFlexAccounts).visibility = View.VISIBLE

                mFlexAccountAdapter = RVSelectFlexAccountAdapter(requireContext(), flexAccounts) { flexAccount ->
                    CCOrderManager.shared.set(flexAccount)
                    updateAdapters()

                }
                requireView().findViewById<RecyclerView>(R.id.recyclerViewFlexAccounts).adapter = mFlexAccountAdapter
            }
        }
    }

    /**
     * Every adapter re-reads its data, so a selection made in one list is reflected in the other
     * two; adapters that were never created are skipped.
     */
    fun updateAdapters() {
        mGiftCardsAdapter?.updateData()
        mFlexAccountAdapter?.updateData()
        mPaymentMethodsAdapter?.updateData()
    }

    /**
     * Called from onStart, so it runs on every start: the layout managers are set again and a new
     * load is requested each time, including on return from PaymentMethodActivity.
     */
    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())
        setupMenuBar()
        // Each list needs a LinearLayoutManager before it can lay out the adapter the observers
        // attach.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCreditCards).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCreditCards).setHasFixedSize(false)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).setHasFixedSize(false)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewFlexAccounts).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFlexAccounts).setHasFixedSize(false)

        mViewModel.loadPaymentMethods()
    }

    private fun setupMenuBar() {
        val toolbar = requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val menu = toolbar.menu

        // findItem relies on the menu inflated in onViewCreated; the add-card item is made visible
        // on each start.
        val menuItem = menu.findItem(R.id.menu_add_card)
        menuItem.isVisible = true
    }

    override fun onStart() {
        super.onStart()
        initUi()
    }

    override fun initListeners() {
        // The handler does not check which item was clicked, so any toolbar menu item opens the
        // add-card screen. It returns false, which reports the click as not consumed.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->

            val url = CCAppManager.shared().getSelectedStore()?.let {
                mViewModel.getAddPaymentCardUrl(it.id)
            }

            if (url != null) {
                val intent = Intent(requireContext(), PaymentMethodActivity::class.java)
                intent.putExtra("url", url)
                startActivity(intent)
                // The from_top and to_bottom animations replace the default transition for this
                // activity start.
                activity?.overridePendingTransition(R.anim.from_top, R.anim.to_bottom)
            }
            false
        }
    }

    /**
     * Returns the order's current card, gift card and flex account selections in that order; any
     * of them may be null.
     */
    private fun getSelectedPaymentMethod(): Triple<PaymentMethod?, GiftCard?, FlexAccount?> {
        val selectedCC = CCOrderManager.shared.selectCreditCard

        val selectedGC = CCOrderManager.shared.selectedGiftCard

        val selectedFlex = CCOrderManager.shared.selectedFlexAccount

        return Triple(selectedCC, selectedGC, selectedFlex)
    }

}

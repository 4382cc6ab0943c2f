/*
 * Runs the cart screen for the current order. It shows the order's items, discounts and amounts,
 * and lets the user change quantities, edit or delete items, manage a promo code, cancel the
 * order, and go on to checkout, rewards or recommended items. onCreate builds a CartViewModel for
 * the selected store. onViewCreated then builds the views, attaches the LiveData observers and
 * wires the click handlers, and onResume asks the view model to refresh and recalculate. The
 * observers copy view-model data into a list shared with the cart adapter, and several handlers
 * write straight into CCOrderManager.shared.currentOrder.
 */
package com.dravoro.apiomniapps.modules.order.cart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.order.cart.recommendation.RVRecommendationAdapter
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.order.Order
import com.dravoro.mobilesdk.models.order.OrderItem
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertInputTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertSelectOptionDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class CartFragment : BaseFragment() {
    companion object {
        fun newInstance() = CartFragment()
    }

    /**
     * Assigned in onCreate, so every later callback can use it; it is scoped to this fragment
     * through the factory.
     */
    private lateinit var mViewModel: CartViewModel
    /**
     * This same list instance is handed to RVCartAdapter, so the items observer refills it in
     * place rather than replacing it, then notifies the adapter.
     */
    private val mItems = mutableListOf<OrderItem>()
    private lateinit var mAdapter : RVCartAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = CCAppManager.shared().selectedStore
        // The !! throws if no store is selected, so this screen must only be opened after a store
        // is chosen.
        mViewModel = ViewModelProvider(this, CartFragmentModelFactory(store!!, requireActivity().application))[CartViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.cart_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mAdapter is a lateinit set in initUi, and the items observer calls it, so initUi has to
        // stay ahead of initObservers.
        initUi()
        initObservers()
        initListeners()
    }

    override fun initUi() {
        val navController = findNavController()
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(navController)
        // setupMenuBar looks up menu_delete in this menu, so the menu must be inflated first or
        // the lookup finds nothing.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_toolbar)
        setupMenuBar()

        val store = CCAppManager.shared().selectedStore
        store?.let {
            requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = store?.displayName
        }

        // RecyclerView
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommendations).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // The four callbacks handle increment, decrement, edit and delete for a row. The index
        // travels with the item so the view model can target that position.
        mAdapter = RVCartAdapter(mItems,
            { item, index ->
                mViewModel.incrementQuantity(item, index)
            }, { item, index ->
                if (item.quantity == OrderItem.QUANTITY_FACTOR) {
                    // At the minimum quantity (OrderItem.QUANTITY_FACTOR), pressing minus asks to
                    // delete the line instead of lowering it further.
                    showDeleteItemConfirmationDialog(item, index)
                } else {
                    mViewModel.decrementQuantity(item, index)
                }
            }, { item, index ->
                updateItem(item)
            }, { item, index ->
                showDeleteItemConfirmationDialog(item, index)
            })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        val store2 = CCAppManager.shared().selectedStore
        store2?.let {
            // Only an explicit true hides the notes box; null or false shows it.
            if (store2.setup.hideOrderNotes == true) {
                requireView().findViewById<LinearLayout>(R.id.llInstructions).visibility = View.GONE
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.llInstructions).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keeps the order's existing type and falls back to the store's first allowed type only when
     * the type is null. The !! throws if the store or its allowed types are missing, and first()
     * throws on an empty list.
     */
    private fun setOrderType() {
        val store = CCAppManager.shared().selectedStore
        val types = store?.setup?.allowedOrderTypes
        var type = CCOrderManager.shared.currentOrder.type
        if (type == null) {
            type = types?.first()!!
        }
        CCOrderManager.shared.currentOrder.type = type
    }

    private fun setupMenuBar() {
        val menu = requireView().findViewById<Toolbar>(R.id.toolbar).menu
        val deleteItem = menu.findItem(R.id.menu_delete)
        deleteItem.isVisible = true
    }

    private fun updateItem(item: OrderItem) {
        // isUpdating true tells the item screen it is editing this existing line rather than
        // adding a new one.
        val bundle = bundleOf("orderItem" to item,
            "isUpdating" to true,
            "isRecommendedItem" to false)
        findNavController().navigate(R.id.action_cartFragment_to_itemFragment, bundle)
    }

    /**
     * Deletion happens only on the positive button; the negative button just closes the dialog.
     */
    private fun showDeleteItemConfirmationDialog(orderItem: OrderItem, index: Int) {
        UIUtil.showDeleteItemConfirmationAlert(requireContext(), "Confirmation", "Do you want to delete this item from cart?", { di, i ->
            di.dismiss()
            mViewModel.delete(orderItem, index)
        }, { di, i ->
            di.dismiss()
        })
    }

    override fun initListeners() {
        requireView().findViewById<LinearLayout>(R.id.llAddPromoCode).setOnClickListener {
            val tv = requireView().findViewById<CCTextView>(R.id.tvPromoCodeTitle)
            // Whether a code exists is read from the title text. showPromoCode puts the
            // placeholder there when the code is null, so any other text means a code is applied
            // and the edit sheet opens.
            if (tv.text != "Add Promo Code") {
                showEditPromoCodeSheet()
            }
            else {
                showPromoCodeDialog()
            }
        }

        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_delete -> {
                        // Confirming cancels the order through the view model and leaves the
                        // screen; the negative action does nothing.
                        UIUtil.showConfirmationAlert(requireContext(), "Cancel Order", "Do you want to cancel this order?", { dialog, which ->
                            mViewModel.cancelOrder()
                            findNavController().popBackStack()
                        }, { dialog, which ->

                        })
                    }
                }
                // Returning false reports the menu click as not consumed.
                false
            }

        requireView().findViewById<CCButton>(R.id.btnReviewPayment).setOnClickListener {
            val order = CCOrderManager.shared.currentOrder
            // The notes text is copied into the shared order only here, just before checkout, so
            // text typed without pressing this button is never stored.
            order.instructions = requireView().findViewById<EditText>(R.id.etInstructions).text.toString()
            findNavController().navigate(R.id.action_cartFragment_to_checkoutFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.llApplyRewards).setOnClickListener {
            findNavController().navigate(R.id.action_cartFragment_to_applyRewardFragment)
        }

        requireView().findViewById<EditText>(R.id.etInstructions).setOnFocusChangeListener { _, hasFocus ->
        }
    }

    private fun initObservers() {
        // Every error emission shows a toast. Exceptions, by contrast, come as one-shot events, so
        // a handled one is not shown again when the observer re-attaches.
        mViewModel.error.observe(viewLifecycleOwner, { error ->
            UIUtil.showToast(requireContext(), error)
        })

        mViewModel.exception.observe(viewLifecycleOwner, { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { s ->
                UIUtil.showOKAlert(requireContext(), "Error", s, null)
            }
        })

        mViewModel.showCalculationError.observe(viewLifecycleOwner, {
            if (it) {
                showCalculationError()
            }
        })

        // The event carries an (item, index) pair that feeds the same confirmation dialog the row
        // buttons use.
        mViewModel.deleteOrderItem.observe(viewLifecycleOwner, { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                showDeleteItemConfirmationDialog(it.first, it.second)
            }
        })

        mViewModel.order.observe(viewLifecycleOwner,  { order ->
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text = "$" + order.displaySubtotal()
            showPromoCode(order?.promoCode)
            var defaultType: String? = null
            // When order-type selection is on, an existing type is kept and a null type becomes
            // the store's default; the result is written back into the shared current order.
            if (order.store?.setup?.isOrderTypeSelectionEnabled == true){
                val storeConfig = order.store?.setup
                if (order.type == null) {
                    defaultType = storeConfig?.defaultOrderType
                }
                else {
                    defaultType = order.type
                }
                CCOrderManager.shared.currentOrder.type = defaultType
            }
        })

        // The discount row appears only when discount names are present. Prices get parentheses
        // only when not blank, so a row with names but blank prices leaves the price text
        // unchanged.
        mViewModel.onlineOrder.observe(viewLifecycleOwner,  { onlineOrder ->
            if (onlineOrder?.discountsNames()?.isNotEmpty() == true) {
                requireView().findViewById<LinearLayout>(R.id.llDiscount).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text = onlineOrder?.discountsNames()
                val discountsPrices = onlineOrder?.discountsPrices()
                if (!discountsPrices.isNullOrBlank()) {
                    requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text = "(" + discountsPrices + ")"
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.llDiscount).visibility = View.GONE
            }
            // Amounts are redrawn with the latest local order as a fallback for values the online
            // order lacks.
            showInfo(onlineOrder, mViewModel.order.value)
        })

        // While loading, the amounts are dimmed and both the checkout button and the rewards row
        // stop responding, so neither can act on totals being recalculated.
        mViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            requireView().apply {
                if (isLoading) {
                    findViewById<FrameLayout>(R.id.flInfo).alpha = 0.5F
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    findViewById<CCButton>(R.id.btnReviewPayment).isEnabled = false
                    findViewById<CCButton>(R.id.btnReviewPayment).isClickable = false
                    findViewById<LinearLayout>(R.id.llApplyRewards).isClickable = false
                }
                else {
                    findViewById<FrameLayout>(R.id.flInfo).alpha = 1f
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<CCButton>(R.id.btnReviewPayment).isEnabled = true
                    findViewById<CCButton>(R.id.btnReviewPayment).isClickable = true
                    findViewById<LinearLayout>(R.id.llApplyRewards).isClickable = true
                }
            }
        }

        // Only the orderSummary destination is handled; other navigation values are ignored.
        mViewModel.navigateTo.observe(viewLifecycleOwner, { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                if (it == CartViewModel.Navigation.orderSummary) {
                    findNavController().navigate(R.id.action_cartFragment_to_orderSummaryFragment)
                }
            }
        })

        mViewModel.items.observe(viewLifecycleOwner, { items ->
            mItems.clear()
            // Keeps only items whose lineItem.isSurcharge is exactly false, so surcharge lines and
            // items with a null lineItem or flag are hidden from the cart.
            mItems.addAll(items.filter { it?.lineItem?.isSurcharge == false })
            // An empty list shows the message and hides and disables the checkout button; a
            // non-empty one reverses all three.
            if (mItems.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvMessage).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvMessage).text = "Cart is empty."
                requireView().findViewById<CCButton>(R.id.btnReviewPayment).visibility = View.INVISIBLE
                requireView().findViewById<CCButton>(R.id.btnReviewPayment).isEnabled = false
            }
            else {
                requireView().findViewById<CCTextView>(R.id.tvMessage).visibility = View.INVISIBLE
                requireView().findViewById<CCButton>(R.id.btnReviewPayment).visibility = View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnReviewPayment).isEnabled = true
            }
            mAdapter.notifyDataSetChanged()
        })

        mViewModel.recommendations.observe(viewLifecycleOwner, { event ->
            requireView().findViewById<CCTextView>(R.id.tvRecommendationTitle).visibility = View.GONE
            event.getContentIfNotHandledOrReturnNull()?.let { items ->
                CCAppManager.shared().selectedStore?.let { store ->
                    if (items.isNotEmpty()) {
                        requireView().findViewById<CCTextView>(R.id.tvRecommendationTitle).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommendations).adapter = RVRecommendationAdapter(requireContext(), items, store, CartFragmentInitObserversClosure10x1x1x1(this))
                    } else {
                        // An empty result hides the whole recommendations block, not just its
                        // title.
                        requireView().findViewById<LinearLayout>(R.id.llRecommendation).visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Swaps the amounts block for the calculation error message.
     */
    private fun showCalculationError() {
        requireView().findViewById<LinearLayout>(R.id.llViewAmounts).visibility = View.GONE
        requireView().findViewById<CCTextView>(R.id.tvCalculationError).visibility = View.VISIBLE
    }

    /**
     * Called on resume before recalculating, so an earlier error does not stay on screen while new
     * totals load.
     */
    private fun hideCalculationError() {
        requireView().findViewById<LinearLayout>(R.id.llViewAmounts).visibility = View.VISIBLE
        requireView().findViewById<CCTextView>(R.id.tvCalculationError).visibility = View.GONE
    }

    /**
     * Server-calculated amounts from onlineOrder take priority. Subtotal and total fall back to
     * the local order, while tax has no fallback and keeps its previous text when absent.
     */
    private fun showInfo(onlineOrder: OnlineOrder?, order: Order?) {
        val subtotal = onlineOrder?.extras?.orderAmount?.displaySubtotal()
        subtotal?.let {
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text = "$" + it
        } ?: run {
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text = "$" + order?.displaySubtotal()
        }


        val tax = onlineOrder?.extras?.orderAmount?.displayTax()
        tax?.let {
            requireView().findViewById<CCTextView>(R.id.tvTax).text = "$" + it
        }

        val total = onlineOrder?.extras?.orderAmount?.displayTotal()
        total?.let {
            requireView().findViewById<CCTextView>(R.id.tvTotalAmount).text = "$" + it
            println("tvTotal value = $" + it)
        } ?: run {
            requireView().findViewById<CCTextView>(R.id.tvTotalAmount).text = "$" + order?.displayTotal()
            println("tvTotal value = $" + order?.displayTotal())
        }
    }

    /**
     * @param value pass null to set the default "Add Promo Code"
     */
    fun showPromoCode(value: String?) {
        // The placeholder set here is the same text initListeners compares against to choose
        // between adding and editing a code.
        requireView().findViewById<CCTextView>(R.id.tvPromoCodeTitle).text = value ?: "Add Promo Code"
    }

    private fun showPromoCodeDialog() {
        val dialog =
            CCAlertInputTextFieldDialog(
                requireContext(),
                "Promo Code",
                "",
                CCDialogAction(
                    "Add",
                    action = { alertDialog, promoCode ->
                        if (promoCode.isNotEmpty()) {
                            // An empty entry is ignored, but the dialog still closes.
                            mViewModel.setPromoCode(promoCode)
                        }
                        alertDialog.dismiss()
                    }),
                CCDialogAction(
                    "Cancel",
                    CCDialogAction.Type.cancel,
                    action = CartFragmentShowPromoCodeDialogDialogClosure2)
            )

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Clearing these window flags lets the dialog's text field take focus and work with the
        // soft keyboard, which is then forced to show.
        dialog.window?.let {
            it.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun showEditPromoCodeSheet() {
        // Offers three choices for an applied code: Edit reopens the input dialog, Clear removes
        // the code, and Cancel only closes the sheet.
        val dialog = CCAlertSelectOptionDialog(
            requireContext(),
            "Promo Code",
            CCDialogAction(
                "Edit",
                CCDialogAction.Type.default,
                action = { alertDialog ->
                    showPromoCodeDialog()
                    alertDialog.dismiss()
                }),
            CCDialogAction(
                "Clear",
                CCDialogAction.Type.destructive,
                action = { alertDialog ->
                    mViewModel.setPromoCode(null)
                    alertDialog.dismiss()
                }),
            CCDialogAction(
                "Cancel",
                CCDialogAction.Type.cancel,
                action = CartFragmentShowEditPromoCodeSheetDialogClosure3)
        )

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The same focus and keyboard window setup as the input dialog is applied here too.
        dialog.window?.let {
            it.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Runs every time the screen returns to the foreground, for example after editing an item or
     * applying rewards. The cart is refreshed and recalculated, and recommendations are requested
     * only when the store has the machineLearning capability.
     */
    override fun onResume() {
        super.onResume()
        hideCalculationError()
        mViewModel.refreshOrder()
        mViewModel.recalculate()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        val store = CCAppManager.shared().selectedStore
        store?.let {
            if (store.capabilities?.machineLearning == true) {
                mViewModel.getRecommendations(store.id)
            }
        }
    }
}

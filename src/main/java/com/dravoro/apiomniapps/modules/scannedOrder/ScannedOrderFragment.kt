/*
 * Drives the checkout screen for a scanned sale. onCreate reads the store and sale from the
 * arguments and prepares a CheckoutViewModel before any view exists. onViewCreated then wires the
 * UI, listeners and observers in that order. Screen state flows from view-model LiveData into the
 * show helpers. onlineOrder feeds discounts, service charge, totals, tip, payment method, prior
 * payments and the remaining amount, mixing the order's extras with values read from
 * CCOrderManager.shared. Prior payments switch the screen into partial-payment mode, which hides
 * tipping and rewards and removes the toolbar's navigation icon.
 */
package com.dravoro.apiomniapps.modules.scannedOrder

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alanvan.segmented_control.SegmentedControlButton
import com.alanvan.segmented_control.SegmentedControlGroup
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.order.checkout.CheckoutViewModel
import com.dravoro.apiomniapps.modules.order.checkout.CheckoutViewModelFactory
import com.dravoro.apiomniapps.modules.order.checkout.RVOrderDetailAdapter
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.FlexAccount
import com.dravoro.mobilesdk.models.SaleStatus
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertInputTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertItemTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertSelectOptionDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CurrencyUtils

/**
 * Checkout of a sale scanned from a store receipt (start destination of the order graph when
 * OrderActivity gets "store" and "saleStatus"). An unpaid sale is paid here like a normal checkout;
 * a sale already paid at the store can only be claimed for loyalty points.
 */
class ScannedOrderFragment : BaseFragment() {

    internal lateinit var mViewModel: CheckoutViewModel

    private lateinit var mAdapter: RVOrderDetailAdapter
    private var store: Account? = null
    private var saleStatus: SaleStatus? = null

    companion object {
        fun newInstance() = ScannedOrderFragment()
    }

    private var paymentMethod: PaymentMethod? = null
    private var giftCard: GiftCard? = null
    private var flexAccount: FlexAccount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both "store" and "saleStatus" must be present in the arguments. Otherwise the non-null
        // assertions in setupScannedOrder below throw.
        store = arguments?.getSerializable("store") as Account?
        saleStatus = arguments?.getSerializable("saleStatus") as SaleStatus?

        val factory = CheckoutViewModelFactory(requireActivity().application)
        mViewModel = ViewModelProvider(this, factory)[CheckoutViewModel::class.java]
        // A sale paid at the store only earns points; set before setup so no recalculation is made
        mViewModel.isOrderTypeClaimPoints = saleStatus?.paymentMade.equals("Paid", ignoreCase = true)
        mViewModel.setupScannedOrder(saleStatus!!, store!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.scanned_order_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
        initObservers()
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen resumes while partial payment is active, the order is refreshed and
        // recalculated.
        if (mViewModel.isPartialPayment.value == true) {
            mViewModel.refreshOrder()
            mViewModel.recalculate()
        }
    }

    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // Wiring the toolbar to the NavController lets its navigation icon follow the graph.
        // enablePartialPaymentMode later removes that icon.
        toolbar.setupWithNavController(findNavController())
        toolbar.subtitle = store?.displayName ?: ""

        val rvOrderDetail = requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderDetails)
        rvOrderDetail.layoutManager = LinearLayoutManager(requireContext())

        // For a points claim, the tip, rewards and payment-method cards are hidden up front and
        // the main button is relabelled.
        if (mViewModel.isOrderTypeClaimPoints) {
            requireView().findViewById<CardView>(R.id.cvTip).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.llRewards).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cvPaymentMethod).visibility = View.GONE
            requireView().findViewById<CCButton>(R.id.btnPlaceOrder).text = "CLAIM POINTS"
        }
    }

    override fun initListeners() {

        requireView().findViewById<LinearLayout>(R.id.llApplyRewards).setOnClickListener {
            findNavController().navigate(R.id.action_checkoutFragment_to_applyRewardFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.llAddPromoCode).setOnClickListener {
            // "Add Promo Code" is the placeholder that showPromoCode writes when no code is set.
            // Any other title means a code exists, so the edit/clear sheet opens instead of the
            // entry dialog.
            if (requireView().findViewById<CCTextView>(R.id.tvPromoCodeTitle).text != "Add Promo Code") {
                showEditPromoCodeSheet()
            } else {
                showPromoCodeDialog()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnPaymentMethods).setOnClickListener {
            // Both flags ask the payment-methods screen to also list gift cards and flexible
            // accounts.
            val bundle = bundleOf("showGiftCards" to true, "showFlexAccounts" to true)
            findNavController().navigate(
                R.id.action_checkoutFragment_to_orderPaymentMethodsFragment,
                bundle
            )
        }

        requireView().findViewById<CCButton>(R.id.btnPlaceOrder).setOnClickListener {
            if (mViewModel.isOrderTypeClaimPoints) {
                // The same button either claims points for the scanned sale or starts placing the
                // order, depending on the mode fixed in onCreate.
                mViewModel.claimPoints(store, saleStatus)
            } else {
                mViewModel.onSelectPlaceOrder()
            }
        }

        requireView().findViewById<CCTextView>(R.id.tvSkip).setOnClickListener {
            // Skipping applies a zero tip and hides the whole tip card.
            mViewModel.applyTip("0")
            requireView().findViewById<CardView>(R.id.cvTip).visibility = View.GONE
        }

        val tipButtonGroup =
            requireView().findViewById<SegmentedControlGroup>(R.id.buttonGroupSegment)
        tipButtonGroup.onSelectedOptionChangeCallback =
            ScannedOrderFragmentInitListenersClosure7x1(tipButtonGroup, this)
    }

    internal fun showCustomTipDialog() {
        val customTipDialog = CCAlertItemTextFieldDialog(
            requireContext(),
            "Tip",
            "Add tip in dollars",
            "",
            InputType.TYPE_CLASS_NUMBER,
            CCDialogAction("APPLY") { dialog: AlertDialog, value: String ->
                if (value.isNotEmpty()) mViewModel.applyTip(CurrencyUtils.convertDollarsToCents(value).toString())
                dialog.dismiss()
            },

            CCDialogAction("Cancel", CCDialogAction.Type.cancel, ScannedOrderFragmentShowCustomTipDialogDialogClosure2)
        )
        customTipDialog.show()
        // Clearing these window flags lets the dialog's text field take focus and use the soft
        // keyboard, and the next line asks for the keyboard to show at once.
        customTipDialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        customTipDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun initObservers() {

        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }

        mViewModel.exception.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { message ->
                UIUtil.showOKAlert(requireContext(), "Error", message, null)
            }
        }

        mViewModel.calculationException.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { message ->
                UIUtil.showOKAlert(requireContext(), "Something went wrong", message, null)
            }
        }

        mViewModel.showPointClaimDialog.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showOKAlert(
                    requireContext(),
                    "Points Claimed",
                    "The points for this purchase have been added to your account.",
                    ScannedOrderFragmentInitObserversClosure4x1x1(this)
                )
            }
        }

        mViewModel.isLoading.observe(viewLifecycleOwner) {
            // While loading, the rewards row stops taking clicks, so the rewards screen cannot be
            // opened mid-request.
            if (it) {
                showProcessing()
                requireView().findViewById<LinearLayout>(R.id.llApplyRewards).isClickable = false
            } else {
                hideProcessing()
                requireView().findViewById<LinearLayout>(R.id.llApplyRewards).isClickable = true
            }
        }

        mViewModel.defaultPaymentMethod.observe(viewLifecycleOwner) {
            // Only the card is taken from the default; the current gift card and flex account
            // fields are passed unchanged.
            paymentMethod = it
            showPaymentMethod(paymentMethod, giftCard, flexAccount)
        }

        mViewModel.isPartialPayment.observe(viewLifecycleOwner) {
            if (!it) {
                enablePartialPaymentMode()
            }
        }

        // Sets the subtotal and promo title from the order. The onlineOrder observer also writes
        // tvSubTotal, so the observer that runs last decides the shown value.
        mViewModel.order.observe(viewLifecycleOwner) { order ->
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text =
                "$" + order.displaySubtotal()

            showPromoCode(order?.promoCode)
        }

        mViewModel.onlineOrder.observe(viewLifecycleOwner) { order ->
            when {
                // A null order or no discount names hides the discount row.
                order?.discountsNames().isNullOrEmpty() -> {
                    requireView().findViewById<LinearLayout>(R.id.llDiscount).visibility = View.GONE
                }
                else -> {
                    requireView().findViewById<LinearLayout>(R.id.llDiscount).visibility =
                        View.VISIBLE
                    requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text =
                        order?.discountsNames()
                    val discountsPrices = order?.discountsPrices()
                    // The prices text is only written when not blank; otherwise the previous text
                    // stays.
                    if (!discountsPrices.isNullOrBlank())
                        requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text =
                            "($discountsPrices)"
                }
            }

            when {
                // A null or empty service-charge amount hides the service-charge row.
                order?.extras?.serviceCharge?.displayAmount()
                    .isNullOrEmpty() -> requireView().findViewById<LinearLayout>(R.id.llServiceCharge).visibility =
                    View.GONE
                order?.extras?.serviceCharge?.displayAmount() == "null" -> requireView().findViewById<LinearLayout>(
                    R.id.llServiceCharge
                ).visibility = View.GONE
                else -> {
                    requireView().findViewById<LinearLayout>(R.id.llServiceCharge).visibility =
                        View.VISIBLE
                    requireView().findViewById<CCTextView>(R.id.tvServiceChargeAmount).text =
                        "$" + order?.extras?.serviceCharge?.displayAmount()
                    requireView().findViewById<CCTextView>(R.id.tvServiceCharge).text =
                        order?.extras?.serviceCharge?.name
                }
            }

            val ccOrder = CCOrderManager.shared.currentOrder
            val displaySubtotal = order?.extras?.orderAmount?.displaySubtotal()
            // The subtotal comes from the order's extras when present, else from CCOrderManager's
            // current order. The tax always comes from the extras, and showOrderInfo skips empty
            // values, leaving the old text.
            if (displaySubtotal.isNullOrEmpty()) {
                showOrderInfo(
                    ccOrder.displaySubtotal(),
                    order?.extras?.orderAmount?.displayTax()
                )
            } else {
                showOrderInfo(
                    order?.extras?.orderAmount?.displaySubtotal(),
                    order?.extras?.orderAmount?.displayTax()
                )
            }

            when {
                // The tip is read in cents from CCOrderManager; showTip converts it to dollars,
                // and a tip of zero hides the tip row.
                CCOrderManager.shared.getTotalTip() > 0L -> {
                    showTip(CCOrderManager.shared.getTotalTip().toString())
                }
                else -> {
                    showTip(null)
                }
            }

            // The selections held by CCOrderManager replace the payment fields set by the
            // default-payment observer. A card wins over a gift card, which wins over a flex
            // account.
            paymentMethod = CCOrderManager.shared.selectCreditCard
            giftCard = CCOrderManager.shared.selectedGiftCard
            flexAccount = CCOrderManager.shared.selectedFlexAccount
            showPaymentMethod(paymentMethod, giftCard, flexAccount)

            var partialPayment = false
            var titles = ""
            var amounts = ""
            val payments = order?.extras?.payments
            // Any earlier payment on the order turns on partial-payment display.
            if (!payments.isNullOrEmpty()) {
                requireView().findViewById<CardView>(R.id.llPayments).visibility = View.VISIBLE
                partialPayment = true
                // Each payment adds one line to titles and one to amounts so the two columns line
                // up. A missing tender name or amount shows "N / A" in its place.
                payments.forEach {
                    titles += when {
                        it.paymentMethod.tenderName != null -> {
                            " ${it.paymentMethod.tenderName} \n"
                        }
                        else -> {
                            "N / A \n"
                        }
                    }
                    amounts += when {
                        !it.displayAmount().isNullOrEmpty() -> {
                            " $" + it.displayAmount() + " \n"
                        }
                        else -> {
                            "N / A \n"
                        }
                    }
                }
                showPayments(titles, amounts)
            }
            // A sale paid at the store has nothing left to pay: its own total is shown
            val remainingAmount = if (mViewModel.isOrderTypeClaimPoints) {
                order?.extras?.orderAmount?.displayTotal() ?: ccOrder.displayTotal()
            } else {
                CurrencyUtils.convertCentsToDollar(
                    (CCOrderManager.shared.unfilledOrderAmount() + CCOrderManager.shared.unfilledTip).toString()
                ) ?: order?.extras?.orderAmount?.displayTotal() ?: ccOrder.displayTotal()
            }
            // The label reads "Remaining Amount" only when payments exist; either way the same
            // value is shown.
            showRemainingAmount(partialPayment, remainingAmount)
        }

        // While payment methods load, the payment area is dimmed and the place-order button is
        // disabled. Recalculation below toggles the same button, and each observer sets it on its
        // own.
        mViewModel.isPaymentMethodsLoading.observe(viewLifecycleOwner) {
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progressBarPaymentMethods).visibility =
                    View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.flPaymentMethods).alpha = 0.5F
                requireView().findViewById<CCButton>(R.id.btnPlaceOrder).isEnabled = false
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBarPaymentMethods).visibility =
                    View.GONE
                requireView().findViewById<FrameLayout>(R.id.flPaymentMethods).alpha = 1F
                requireView().findViewById<CCButton>(R.id.btnPlaceOrder).isEnabled = true
            }
        }

        mViewModel.isRecalculatingLoading.observe(viewLifecycleOwner) {
            if (it) {
                requireView().findViewById<FrameLayout>(R.id.flOrderSummary).alpha = 0.5F
                requireView().findViewById<ProgressBar>(R.id.progressBarOrderSummary).visibility =
                    View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnPlaceOrder).isEnabled = false
            } else {
                requireView().findViewById<FrameLayout>(R.id.flOrderSummary).alpha = 1F
                requireView().findViewById<ProgressBar>(R.id.progressBarOrderSummary).visibility =
                    View.GONE
                requireView().findViewById<CCButton>(R.id.btnPlaceOrder).isEnabled = true
            }
        }

        mViewModel.items.observe(viewLifecycleOwner) { items ->
            if (!items.isNullOrEmpty()) {
                // Surcharge lines are kept out of the item list. The first surcharge that is a
                // convenience fee gets its own row. A null or empty list leaves the adapter and
                // fee row untouched.
                val rvItems = items.filter { !it.isSurcharge }
                mAdapter = RVOrderDetailAdapter(rvItems)
                requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderDetails).adapter =
                    mAdapter

                val convenienceFee = items.firstOrNull { it.isSurcharge && it.isConvenienceFee }
                when {
                    convenienceFee != null -> {
                        requireView().findViewById<LinearLayout>(R.id.llConvenienceFee).visibility =
                            View.VISIBLE
                        requireView().findViewById<CCTextView>(R.id.tvConvenienceFee).text =
                            convenienceFee.displayName().toString()
                        requireView().findViewById<CCTextView>(R.id.tvConvenienceFeeAmount).text =
                            "$" + convenienceFee.displayTotal()
                    }
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.llConvenienceFee).visibility =
                            View.GONE
                    }
                }
            }
        }

        mViewModel.errorSelectPaymentMethod.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { message ->
                UIUtil.showToast(requireContext(), message)
            }
        }

        mViewModel.navigateTo.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { destination ->
                when (destination) {
                    CheckoutViewModel.receipt -> {
                        findNavController().navigate(R.id.action_checkoutFragment_to_receiptFragment)
                    }
                }
            }
        }

        mViewModel.tips.observe(viewLifecycleOwner) { tips ->
            // No tip is added to a sale that is only claimed for points
            if (mViewModel.isOrderTypeClaimPoints) return@observe
            // The observer expects at least four tip options, indexed 0 to 3. Each button shows
            // the percentage truncated to a whole number, so 18.5 shows as 18, above the amount
            // converted from cents.
            requireView().findViewById<SegmentedControlButton>(R.id.sbTip1).text = "${
                tips[0].percentage.toInt().toString()
            }% \n $${
                CurrencyUtils.convertCentsToDollar(tips[0].amount.toString())
            }"
            requireView().findViewById<SegmentedControlButton>(R.id.sbTip2).text = "${
                tips[1].percentage.toInt().toString()
            }% \n $${
                CurrencyUtils.convertCentsToDollar(tips[1].amount.toString())
            }"
            requireView().findViewById<SegmentedControlButton>(R.id.sbTip3).text = "${
                tips[2].percentage.toInt().toString()
            }% \n $${
                CurrencyUtils.convertCentsToDollar(tips[2].amount.toString())
            }"
            requireView().findViewById<SegmentedControlButton>(R.id.sbTip4).text = "${
                tips[3].percentage.toInt().toString()
            }% \n $${
                CurrencyUtils.convertCentsToDollar(tips[3].amount.toString())
            }"
            val tipButtonGroup =
                requireView().findViewById<SegmentedControlGroup>(R.id.buttonGroupSegment)
            // The segment whose percentage equals the selected tip is re-selected and its amount
            // applied again. With no selection or no matching percentage, nothing is selected or
            // applied.
            when (mViewModel.selectedTip.value?.percentage) {
                tips[0].percentage -> {
                    tipButtonGroup.setSelectedIndex(0, false)
                    mViewModel.applyTip(mViewModel.selectedTip.value?.amount.toString())
                }
                tips[1].percentage -> {
                    tipButtonGroup.setSelectedIndex(1, false)
                    mViewModel.applyTip(mViewModel.selectedTip.value?.amount.toString())
                }
                tips[2].percentage -> {
                    tipButtonGroup.setSelectedIndex(2, false)
                    mViewModel.applyTip(mViewModel.selectedTip.value?.amount.toString())
                }
                tips[3].percentage -> {
                    tipButtonGroup.setSelectedIndex(3, false)
                    mViewModel.applyTip(mViewModel.selectedTip.value?.amount.toString())
                }
            }
        }
    }

    /**
     * A null code writes the placeholder that the promo row's click listener checks.
     */
    fun showPromoCode(value: String?) {
        requireView().findViewById<CCTextView>(R.id.tvPromoCodeTitle).text =
            value ?: "Add Promo Code"
    }

    private fun showPromoCodeDialog() {
        val promoCodeDialog = CCAlertInputTextFieldDialog(requireContext(),
            "Promo Code",
            "", CCDialogAction("Add") { dialog: AlertDialog, value: String ->
                if (value.isNotEmpty()) mViewModel.setPromoCode(value)
                dialog.dismiss()
            }, CCDialogAction(
                "Cancel", CCDialogAction.Type.cancel,
                ScannedOrderFragmentShowPromoCodeDialogDialogClosure2)
        )
        promoCodeDialog.setCanceledOnTouchOutside(false)
        promoCodeDialog.show()
        promoCodeDialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        promoCodeDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun showEditPromoCodeSheet() {
        val editPromoCode = CCAlertSelectOptionDialog(requireContext(),
            "Promo Code",
            CCDialogAction(
                "Edit", CCDialogAction.Type.default
            ) { dialog: AlertDialog ->
                showPromoCodeDialog()
                dialog.dismiss()
            },
            CCDialogAction(
                "Clear", CCDialogAction.Type.destructive
            ) { dialog: AlertDialog ->
                mViewModel.setPromoCode(null)
                dialog.dismiss()
            },
            CCDialogAction(
                "Cancel", CCDialogAction.Type.cancel,
                ScannedOrderFragmentShowEditPromoCodeSheetDialogClosure3
            ))
        editPromoCode.setCanceledOnTouchOutside(false)
        editPromoCode.show()
        editPromoCode.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        editPromoCode.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun showPaymentMethod(
        paymentMethod: PaymentMethod?,
        giftCard: GiftCard?,
        flexAccount: FlexAccount?,
    ) {
        // A sale claimed for points is not paid here
        if (mViewModel.isOrderTypeClaimPoints) {
            requireView().findViewById<CardView>(R.id.cvPaymentMethod).visibility = View.GONE
            return
        }
        requireView().findViewById<CardView>(R.id.cvPaymentMethod).visibility = View.VISIBLE
        var paymentMethodInfo = "--"
        var paymentMethodTitle = ""
        when {
            paymentMethod != null -> {
                paymentMethodInfo = when {
                    // A card shows its last digits, for example "•••• 4242", or "•••• --" when
                    // endingIn is empty.
                    paymentMethod.endingIn.isNullOrEmpty() -> "•••• --"
                    else -> {
                        "•••• ${paymentMethod.endingIn}"
                    }
                }
                paymentMethodTitle = "Credit Card"
            }
            giftCard != null -> {
                paymentMethodInfo = when {
                    giftCard.offerName.isNullOrEmpty() -> "--"
                    else -> {
                        giftCard.offerName?.capitalize().toString()
                    }
                }
                paymentMethodTitle = "Gift Card"
            }
            flexAccount != null -> {
                paymentMethodInfo = when {
                    flexAccount.offerName.isNullOrEmpty() -> "--"
                    else -> {
                        flexAccount.offerName?.capitalize().toString()
                    }
                }
                paymentMethodTitle = "Flexible Account"
            }
            else -> {
                // With no card, gift card or flex account the title stays empty and a prompt to
                // select a method is shown.
                paymentMethodInfo = "Please select a payment method."
            }
        }
        requireView().findViewById<CCTextView>(R.id.tvPaymentMethod).text = paymentMethodTitle
        requireView().findViewById<CCTextView>(R.id.tvPaymentMethodInfo).text = paymentMethodInfo
    }

    private fun showRemainingAmount(partialPayment: Boolean, remainingString: String?) {
        when (partialPayment) {
            true -> {
                requireView().findViewById<CCTextView>(R.id.tvTotal).text = "Remaining Amount"
                requireView().findViewById<CCTextView>(R.id.tvTotalAmount).text =
                    "$" + remainingString
                // Reaching partial payment through here also switches the whole screen into
                // partial-payment mode.
                enablePartialPaymentMode()
            }
            else -> {
                requireView().findViewById<CCTextView>(R.id.tvTotal).text = "Total"
                requireView().findViewById<CCTextView>(R.id.tvTotalAmount).text =
                    "$" + remainingString
            }
        }
    }

    private fun showPayments(titles: String?, amounts: String?) {
        requireView().findViewById<CCTextView>(R.id.tvPaymentTitles).text = titles
        requireView().findViewById<CCTextView>(R.id.tvPaymentsAmounts).text = amounts
    }

    private fun showTip(tipAmount: String?) {
        if (tipAmount.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llTip).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llTip).visibility = View.VISIBLE
            requireView().findViewById<CCTextView>(R.id.tvTipAmount).text =
                "$" + CurrencyUtils.convertCentsToDollar(tipAmount)
        }
    }

    private fun showOrderInfo(displaySubtotal: String?, displayTax: String?) {
        // Empty values are skipped, so the previous subtotal or tax text stays on screen.
        if (!displaySubtotal.isNullOrEmpty())
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text =
                "$" + displaySubtotal
        if (!displayTax.isNullOrEmpty())
            requireView().findViewById<CCTextView>(R.id.tvTax).text = "$" + displayTax
    }

    /**
     * Once payments exist, tipping and rewards are hidden, the payments card is shown and the
     * button reads "MAKE PAYMENT". Removing the navigation icon leaves the toolbar without its
     * back control.
     */
    private fun enablePartialPaymentMode() {
        requireView().findViewById<CardView>(R.id.cvTip).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.llRewards).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.llPayments).visibility = View.VISIBLE
        requireView().findViewById<CCButton>(R.id.btnPlaceOrder).text = "MAKE PAYMENT"
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
    }
}

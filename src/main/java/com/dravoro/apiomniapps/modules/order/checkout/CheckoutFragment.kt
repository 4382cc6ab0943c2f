/*
 * Builds the checkout screen, binds it to CheckoutViewModel, and lets the user review and change
 * the order before placing it. onCreate sets the view model up for the selected store.
 * onViewCreated wires the views, click listeners and LiveData observers, in that order. Most of
 * the data shown comes from the view model's order, onlineOrder, items and tips streams, plus the
 * shared CCOrderManager, which the observers read and also write back to (order type, delivery
 * address, vehicle info). Dialogs and navigation actions pass the user's choices back into the
 * view model. Once the order has partial payments, the screen switches to a reduced layout.
 */
package com.dravoro.apiomniapps.modules.order.checkout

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
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.FlexAccount
import com.dravoro.mobilesdk.models.customer.VehicleInfo
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import com.dravoro.mobilesdk.models.order.OrderLineItem
import com.dravoro.mobilesdk.models.order.OrderTypes
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertInputTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertItemTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertItemUnavailableAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertSelectOptionDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CurrencyUtils

class CheckoutFragment : BaseFragment() {

    /**
     * Set in onCreate, so it exists before any view, listener or observer in this fragment touches
     * it. It is internal rather than private so that objects outside the class can reach it.
     */
    internal lateinit var mViewModel: CheckoutViewModel

    /**
     * Request key shared with the tip screen. Results under any other key are ignored by
     * getTipScreenResult.
     */
    private val tipResponseKey = "request_key"
    private lateinit var mAdapter: RVOrderDetailAdapter

    companion object {
        fun newInstance() = CheckoutFragment()
    }

    /**
     * The last payment choices seen, kept so that showPaymentMethod can be redrawn from either the
     * defaultPaymentMethod observer or the onlineOrder observer without losing the other two
     * values.
     */
    private var paymentMethod: PaymentMethod? = null
    private var giftCard: GiftCard? = null
    private var flexAccount: FlexAccount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A factory is needed because the view model takes the Application. Scoping it to this
        // fragment keeps one instance across configuration changes.
        val factory = CheckoutViewModelFactory(requireActivity().application)
        mViewModel = ViewModelProvider(this, factory)[CheckoutViewModel::class.java]
        // Throws if no store is selected in CCAppManager, so the checkout screen must only be
        // opened after a store has been chosen.
        mViewModel.setup(CCAppManager.shared().selectedStore!!)
    }

    /**
     * Listens for the tip screen's result while the view is alive. The listener is tied to
     * viewLifecycleOwner, so it may only be registered after onCreateView. A non-null "tip" string
     * is applied, the tip row is redrawn from the manager's total, and the order time is verified
     * again.
     */
    private fun getTipScreenResult() {
        //Get the tip value from the tip screen
        parentFragmentManager.setFragmentResultListener(tipResponseKey, viewLifecycleOwner) { requestKey, bundle ->
            if (requestKey == tipResponseKey && bundle.getString("tip") != null) {
                mViewModel.applyTip(bundle.getString("tip")!!)
                showTip(CCOrderManager.shared.getTotalTip().toString())
                mViewModel.verifyOrderTime()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.checkout_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
        initObservers()
        // The contact info screen returns a Boolean under "contactInfo" through this entry's saved
        // state. On true, the key is removed first so that coming back to this screen does not
        // refresh again from the stale value. Then the order is refreshed and recalculated.
        val navBackStackEntry = findNavController().currentBackStackEntry
        navBackStackEntry?.savedStateHandle?.getLiveData<Boolean>("contactInfo")
            ?.observe(viewLifecycleOwner) {
                if (it) {
                    findNavController().currentBackStackEntry?.savedStateHandle?.remove<Boolean>("contactInfo")
                    mViewModel.refreshOrder()
                    mViewModel.recalculate()
                }
            }
    }

    /**
     * Runs on every return to the screen. Contact details are reread from the shared order, and in
     * partial payment mode the order is refreshed so that the remaining amount reflects payments
     * made elsewhere.
     */
    override fun onResume() {
        super.onResume()
        showUserInfo()
        if (mViewModel.isPartialPayment.value == true) {
            mViewModel.refreshOrder()
            mViewModel.recalculate()
        }
    }

    /**
     * The recycler gets only its layout manager here. Its adapter is created later, by the items
     * observer, once line items arrive.
     */
    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setupWithNavController(findNavController())

        val rvOrderDetail = requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderDetails)
        rvOrderDetail.layoutManager = LinearLayoutManager(requireContext())
    }

    override fun initListeners() {

        requireView().findViewById<LinearLayout>(R.id.llApplyRewards).setOnClickListener {
            findNavController().navigate(R.id.action_checkoutFragment_to_applyRewardFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.llAddPromoCode).setOnClickListener {
            // This relies on showPromoCode writing exactly "Add Promo Code" when no code is set.
            // Any other title means a code exists, so the edit and clear sheet opens instead of
            // the entry dialog. Changing either string alone breaks this check.
            if (requireView().findViewById<CCTextView>(R.id.tvPromoCodeTitle).text != "Add Promo Code") {
                showEditPromoCodeSheet()
            } else {
                showPromoCodeDialog()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnPaymentMethods).setOnClickListener {
            // Both flags ask the payment methods screen to include gift cards and flex accounts
            // next to cards.
            val bundle = bundleOf("showGiftCards" to true, "showFlexAccounts" to true)
            findNavController().navigate(
                R.id.action_checkoutFragment_to_orderPaymentMethodsFragment,
                bundle
            )
        }

        requireView().findViewById<ImageView>(R.id.btnDateTimeOption).setOnClickListener {
            findNavController().navigate(R.id.action_checkoutFragment_to_orderTimeAndTypeFragment)
        }

        requireView().findViewById<ImageView>(R.id.btnContactInfo).setOnClickListener {
            findNavController().navigate(R.id.action_checkoutFragment_to_contactInfoFragment)
        }

        requireView().findViewById<CCButton>(R.id.btnPlaceOrder).setOnClickListener {
            mViewModel.onSelectPlaceOrder()
        }

        val store = CCOrderManager.shared.currentOrder.store
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = store.displayName ?: ""
        val setup = store.setup

        // A null setup leaves every section visible, because null == false is false. Cases: both
        // flags false hides time and type; only time false hides time; only type false hides type.
        if (setup?.isOrderTimeSelectionEnabled == false && store.setup?.isOrderTypeSelectionEnabled == false) {
            hideTimeAndTypeSection()
        } else if (store.setup?.isOrderTimeSelectionEnabled == false) {
            hideOrderTime()
        } else if (store.setup?.isOrderTypeSelectionEnabled == false) {
            hideOrderType()
        }

        // Skipping the tip applies a zero tip and hides the whole tip card, not just the tip row.
        requireView().findViewById<CCTextView>(R.id.tvSkip).setOnClickListener {
            mViewModel.applyTip("0")
            requireView().findViewById<CardView>(R.id.cvTip).visibility = View.GONE
        }

        val tipButtonGroup =
            requireView().findViewById<SegmentedControlGroup>(R.id.buttonGroupSegment)
        // The callback object is given the group and this fragment, and runs when the selected
        // segment changes.
        tipButtonGroup.onSelectedOptionChangeCallback =
            CheckoutFragmentInitListenersClosure9x1(tipButtonGroup, this)
    }

    /**
     * The user types the tip in dollars, but applyTip is given cents, converted through
     * CurrencyUtils. That matches the other tip paths, which pass cent amounts. An empty entry
     * only closes the dialog.
     */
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

            CCDialogAction("Cancel", handler = CheckoutFragmentShowCustomTipDialogDialogClosure2)
        )
        customTipDialog.show()
        // Clearing these two flags and forcing the soft input visible lets the numeric field take
        // focus and opens the keyboard as soon as the dialog appears.
        customTipDialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        customTipDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun hideOrderType() {
        requireView().findViewById<LinearLayout>(R.id.llTypeSection).visibility = View.GONE
    }

    private fun hideOrderTime() {
        requireView().findViewById<LinearLayout>(R.id.llTimeSection).visibility = View.GONE
    }

    private fun hideTimeAndTypeSection() {
        requireView().findViewById<LinearLayout>(R.id.llTimeSection).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llTypeSection).visibility = View.GONE
    }

    private fun initObservers() {

        // Plain errors are toasted every time they are emitted. Exceptions below are wrapped in
        // single-use events, so a rotation does not show the same alert twice.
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

        // While loading, the rewards row is also made unclickable, so the user cannot open rewards
        // during a pending request.
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it) {
                showProcessing()
                requireView().findViewById<LinearLayout>(R.id.llApplyRewards).isClickable = false
            } else {
                hideProcessing()
                requireView().findViewById<LinearLayout>(R.id.llApplyRewards).isClickable = true
            }
        }

        mViewModel.defaultPaymentMethod.observe(viewLifecycleOwner, {
            paymentMethod = it
            showPaymentMethod(paymentMethod, giftCard, flexAccount)
        })

        // The layout is switched only when the value is false. The true case reaches the same
        // layout through showRemainingAmount when the online order carries payments.
        mViewModel.isPartialPayment.observe(viewLifecycleOwner) {
            if (!it) {
                enablePartialPaymentMode()
            }
        }

        // Renders the local order. It also writes derived values back into shared state: the
        // chosen order type, the asap flag, and the delivery address or vehicle info.
        mViewModel.order.observe(viewLifecycleOwner) { order ->
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text =
                "$" + order.displaySubtotal()

            showPromoCode(order?.promoCode)

            when {
                order.store?.setup?.isOrderTypeSelectionEnabled == true -> {
                    val setup = order.store?.setup
                    order.store?.allowedOrderTypes()
                    // The order's own type takes priority, and the store's default fills in when
                    // none is set. A resolved type is stored on the shared current order so later
                    // steps use it even if the user never picked one.
                    val orderType = order.type ?: setup?.defaultOrderType

                    if (!orderType.isNullOrEmpty()) {
                        requireView().findViewById<CCTextView>(R.id.tvOrderType).text =
                            OrderTypes.getDisplayTitle(setup, orderType)
                        CCOrderManager.shared.currentOrder.type = orderType
                    } else {
                        requireView().findViewById<CCTextView>(R.id.tvOrderType).text =
                            "Please select an order type"
                    }
                }

                else -> {
                    requireView().findViewById<CCTextView>(R.id.tvOrderType).text = ""
                }
            }

            val currentUser = CCAuthManager.shared().currentUser
            when {
                // A missing dateTime is treated as "as soon as possible", and asap is set on the
                // order to match what is displayed.
                order.dateTime == null -> {
                    order.asap = true
                    requireView().findViewById<CCTextView>(R.id.tvOderDateTime).text = "ASAP"
                }
                else -> {
                    order.asap = false
                    requireView().findViewById<CCTextView>(R.id.tvOderDateTime).text =
                        DateUtil.formatted(order.dateTime, "MMM dd, yyyy hh:mm a")
                }
            }
            when {
                // Delivery always uses the user's last saved address, and curbside the first saved
                // vehicle, overwriting whatever the shared order held. Other types leave both info
                // sections as they were.
                order.type == "delivery" -> {
                    val address = currentUser?.deliveryAddressesList?.lastOrNull()
                    CCOrderManager.shared.currentOrder.deliveryAddress = address
                    showDeliveryAddress(address)
                }
                order.type == "curbSide" -> {
                    val vehicleInfo = currentUser?.vehicleInfoList?.firstOrNull()
                    CCOrderManager.shared.currentOrder.vehicleInfo = vehicleInfo
                    showCurbSideInfo(vehicleInfo)
                }
            }
        }

        // Renders the server-side online order: discounts, service charge, amounts, tip, payment
        // method, prior payments and the total still due.
        mViewModel.onlineOrder.observe(viewLifecycleOwner) { order ->
            when {
                order?.discountsNames().isNullOrEmpty() -> {
                    requireView().findViewById<LinearLayout>(R.id.llDiscount).visibility = View.GONE
                }
                else -> {
                    requireView().findViewById<LinearLayout>(R.id.llDiscount).visibility =
                        View.VISIBLE
                    requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text =
                        order?.discountsNames()
                    val discountsPrices = order?.discountsPrices()
                    // Prices are shown in parentheses only when non-blank. Otherwise the previous
                    // price text stays while the names update.
                    if (!discountsPrices.isNullOrBlank())
                        requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text =
                            "($discountsPrices)"
                }
            }

            when {
                // A service charge is hidden when its display amount is empty or null, and also
                // when it is the literal text "null".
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
            // The online order's subtotal is preferred. When it is missing or empty, the local
            // order's subtotal is shown instead. Tax always comes from the online order, and
            // showOrderInfo skips an empty tax.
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
                // getTotalTip is in cents. A positive total is passed to showTip as a cents
                // string, for example 250 for 250 cents, and zero hides the tip row.
                CCOrderManager.shared.getTotalTip() > 0L -> {
                    showTip(CCOrderManager.shared.getTotalTip().toString())

                }
                else -> {
                    showTip(null)
                }
            }

            // The manager's selections replace the fields set by the defaultPaymentMethod
            // observer, so whichever observer fires last decides what is shown.
            paymentMethod = CCOrderManager.shared.selectCreditCard
            giftCard = CCOrderManager.shared.selectedGiftCard
            flexAccount = CCOrderManager.shared.selectedFlexAccount
            showPaymentMethod(paymentMethod, giftCard, flexAccount)

            var partialPayment = false
            var titles = ""
            var amounts = ""
            val payments = order?.extras?.payments
            // Any recorded payment puts the screen into partial payment mode. Titles and amounts
            // are built as two parallel newline-separated columns, one row per payment, with "N /
            // A" for a missing name or amount so the rows stay aligned.
            if (!payments.isNullOrEmpty() && payments.size > 0) {
                requireView().findViewById<CardView>(R.id.llPayments).visibility = View.VISIBLE
                partialPayment = true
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
                        } else -> {
                            "N / A \n"
                        }
                    }
                }
                showPayments(titles, amounts)
            }
            // The amount still due is the unfilled order amount plus the unfilled tip, in cents.
            // For example, 1250 + 200 gives "1450", which is converted to dollars. If that
            // conversion yields null, the online order's total is used, then the local order's
            // total.
            val remainingAmount = CurrencyUtils.convertCentsToDollar(
                (CCOrderManager.shared.unfilledOrderAmount() + CCOrderManager.shared.unfilledTip).toString()
            ) ?: order?.extras?.orderAmount?.displayTotal() ?: ccOrder.displayTotal()
            showRemainingAmount(partialPayment, remainingAmount)
        }

        // A second observer on the same isLoading stream. It toggles only the processing
        // indicator, so each change calls showProcessing or hideProcessing twice.
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        // Payment method loading and recalculation both toggle the place-order button. Whichever
        // stream changes last decides whether it is enabled, so one finishing can re-enable the
        // button while the other is still running.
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
                requireView().findViewById<ProgressBar>(R.id.progressBarOrderSummary).visibility  =
                    View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnPlaceOrder).isEnabled = false
            } else {
                requireView().findViewById<FrameLayout>(R.id.flOrderSummary).alpha = 1F
                requireView().findViewById<ProgressBar>(R.id.progressBarOrderSummary).visibility  =
                    View.GONE
                requireView().findViewById<CCButton>(R.id.btnPlaceOrder).isEnabled = true
            }
        }

        // An empty or null list changes nothing, so the previous adapter and fee row stay.
        // Surcharge lines are kept out of the list. The first surcharge that is also a convenience
        // fee is shown in its own row.
        mViewModel.items.observe(viewLifecycleOwner) { items ->
            if (!items.isNullOrEmpty()) {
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

        // The event's content is not used. Any message triggers the unavailable items alert, which
        // reads the ids from the view model.
        mViewModel.message.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let {
                showUnavailableItemsAlert()
            }
        }

        // The user is asked to accept the suggested time. Accepting stores it on the shared order
        // before createAndPlaceOrder, so the order is placed with the new time. Declining only
        // closes the alert.
        mViewModel.suggestedTime.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { suggestedTime ->
                UIUtil.showTimeConfirmationAlert(
                    requireContext(),
                    "Verify Time",
                    "Your order will be available at ${
                        DateUtil.formatted(
                            suggestedTime,
                            "MMM dd, yyyy hh:mm a"
                        )
                    }. Do you want to continue?",
                    { dialog, _ ->
                        CCOrderManager.shared.currentOrder.dateTime = suggestedTime
                        mViewModel.createAndPlaceOrder()
                        dialog.dismiss()
                    },
                    { dialog, _ ->
                        dialog.dismiss()
                    },
                )
            }
        }

        // Only "receipt" and "applyTip" lead anywhere. Any other destination string is consumed
        // and ignored.
        mViewModel.navigateTo.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { destination ->
                when (destination) {
                    "receipt" -> {
                        findNavController().navigate(R.id.action_checkoutFragment_to_receiptFragment)
                    }
                    "applyTip" -> {
                        findNavController().navigate(R.id.action_checkoutFragment_to_applyTipFragment)
                    }
                }
            }
        }

        // Expects at least four tips, since indices 0 to 3 are read directly. Each button shows
        // the whole-number percent and the amount converted from cents, for example 18.0 and 540
        // gives "18%" over the dollar value of 540 cents.
        mViewModel.tips.observe(viewLifecycleOwner) { tips ->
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
            // After the labels refresh, the segment whose percentage equals the stored selection
            // is selected again, and that selection's amount is re-applied so the tip follows the
            // current amounts. No match leaves the group and tip untouched.
            when (mViewModel.selectedTip?.value?.percentage) {
                tips[0].percentage -> {
                    tipButtonGroup.setSelectedIndex(0, false)
                    mViewModel.applyTip(mViewModel.selectedTip?.value?.amount.toString())
                }
                tips[1].percentage -> {
                    tipButtonGroup.setSelectedIndex(1, false)
                    mViewModel.applyTip(mViewModel.selectedTip?.value?.amount.toString())
                }
                tips[2].percentage -> {
                    tipButtonGroup.setSelectedIndex(2, false)
                    mViewModel.applyTip(mViewModel.selectedTip?.value?.amount.toString())
                }
                tips[3].percentage -> {
                    tipButtonGroup.setSelectedIndex(3, false)
                    mViewModel.applyTip(mViewModel.selectedTip?.value?.amount.toString())
                }
            }
        }
    }

    /**
     * A null code shows the placeholder text that the promo row's click listener compares against.
     */
    fun showPromoCode(value: String?) {
        requireView().findViewById<CCTextView>(R.id.tvPromoCodeTitle).text =
            value ?: "Add Promo Code"
    }

    /**
     * Cancelling by touching outside is disabled, so the dialog closes only through its two
     * actions. An empty entry is not sent to the view model.
     */
    private fun showPromoCodeDialog() {
        val promoCodeDialog = CCAlertInputTextFieldDialog(requireContext(),
            "Promo Code",
            "", CCDialogAction("Add") { dialog: AlertDialog, value: String ->
                if (value.isNotEmpty()) mViewModel.setPromoCode(value)
                dialog.dismiss()
            }, CCDialogAction(
                "Cancel", CCDialogAction.Type.cancel,
                CheckoutFragmentShowPromoCodeDialogDialogClosure2)
        )
        promoCodeDialog.setCanceledOnTouchOutside(false)
        promoCodeDialog.show()
        promoCodeDialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        promoCodeDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * "Edit" opens the entry dialog. "Clear" removes the code by passing null to the view model.
     */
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
            ) { it: AlertDialog ->
                mViewModel.setPromoCode(null)
                it.dismiss()
            },
            CCDialogAction(
                "Cancel", CCDialogAction.Type.cancel,
                CheckoutFragmentShowEditPromoCodeSheetDialogClosure3
            ))
        editPromoCode.setCanceledOnTouchOutside(false)
        editPromoCode.show()
        editPromoCode.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        editPromoCode.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * The first non-null source wins, in this order: credit card, gift card, flex account. With
     * both a card ending "1234" and a gift card, the card shows as "•••• 1234" under "Credit
     * Card". With none, the title is blank and a prompt is shown. The card is always made visible.
     */
    private fun showPaymentMethod(
        paymentMethod: PaymentMethod?,
        giftCard: GiftCard?,
        flexAccount: FlexAccount?,
    ) {
        requireView().findViewById<CardView>(R.id.cvPaymentMethod).visibility = View.VISIBLE
        var paymentMethodInfo = "--"
        var paymentMethodTitle = ""
        when {
            paymentMethod != null -> {
                paymentMethodInfo = when {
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
                paymentMethodInfo = "Please select a payment method."
            }
        }
        requireView().findViewById<CCTextView>(R.id.tvPaymentMethod).text = paymentMethodTitle
        requireView().findViewById<CCTextView>(R.id.tvPaymentMethodInfo).text = paymentMethodInfo
    }

    /**
     * Both branches show the same amount string, and only the label differs. Partial payment also
     * switches the layout, so this call is how a payment list turns the screen into payment-only
     * mode.
     */
    private fun showRemainingAmount(partialPayment: Boolean, remainingString: String?) {
        when (partialPayment) {
            true -> {
                requireView().findViewById<CCTextView>(R.id.tvTotal).text = "Remaining Amount"
                requireView().findViewById<CCTextView>(R.id.tvTotaAmount).text =
                    "$" + remainingString
                enablePartialPaymentMode()
            }
            else -> {
                requireView().findViewById<CCTextView>(R.id.tvTotal).text = "Total"
                requireView().findViewById<CCTextView>(R.id.tvTotaAmount).text =
                    "$" + remainingString
            }
        }
    }

    private fun showPayments(titles: String?, amounts: String?) {
        requireView().findViewById<CCTextView>(R.id.tvPaymentTitles).text = titles
        requireView().findViewById<CCTextView>(R.id.tvPaymentsAmounts).text = amounts
    }

    /**
     * Expects an amount in cents as a string. Null or empty hides the tip row.
     */
    private fun showTip(tipAmount: String?) {
        if (tipAmount.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llTip).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llTip).visibility = View.VISIBLE
            requireView().findViewById<CCTextView>(R.id.tvTipAmount).text =
                "$" + CurrencyUtils.convertCentsToDollar(tipAmount)
        }
    }

    /**
     * Empty values leave the current text in place rather than blanking it. This is why the local
     * order observer's subtotal can stay when the online order has none.
     */
    private fun showOrderInfo(displaySubtotal: String?, displayTax: String?) {
        if (!displaySubtotal.isNullOrEmpty())
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text =
                "$" + displaySubtotal
        if (!displayTax.isNullOrEmpty())
            requireView().findViewById<CCTextView>(R.id.tvTax).text = "$" + displayTax
    }

    /**
     * Joins lines such as "2x Name" with newlines and drops the final newline. Two items give "2x
     * A\n1x B", and an empty list gives "".
     */
    private fun showItemTitles(itemsList: List<OrderLineItem>): String {
        var titles: StringBuilder = StringBuilder()
        itemsList.forEach {
            titles.append(it.displayQuantity() + "x " + it.displayName())
            titles.append("\n")
        }
        return if (titles.isNotEmpty()) {
            titles.substring(0, titles.length - 1)
        } else titles.toString()
    }

    /**
     * Same joining as showItemTitles, but with each line's "$" total.
     */
    private fun showItemPrices(itemsList: List<OrderLineItem>): String {
        var prices: StringBuilder = StringBuilder()
        itemsList.forEach {
            prices.append("$" + it.displayTotal())
            prices.append("\n")
        }
        return if (prices.isNotEmpty()) {
            prices.substring(0, prices.length - 1)
        } else prices.toString()
    }

    /**
     * Each contact field falls back to "N/A" when the shared order has no value.
     */
    private fun showUserInfo() {
        val ccOrder = CCOrderManager.shared.currentOrder

        requireView().findViewById<CCTextView>(R.id.tvName).text = ccOrder.displayName ?: "N/A"

        requireView().findViewById<CCTextView>(R.id.tvEmail).text = ccOrder.email ?: "N/A"

        requireView().findViewById<CCTextView>(R.id.tvPhone).text = ccOrder.phoneNumber ?: "N/A"

    }

    /**
     * Curbside and delivery info are mutually exclusive, so each show method hides the other
     * section. A null vehicle or empty text shows "--".
     */
    private fun showCurbSideInfo(curbSide: VehicleInfo?) {
        requireView().findViewById<LinearLayout>(R.id.llCrubSideInfo).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llDeliveryInfo).visibility = View.GONE
        when {
            curbSide?.displayVehicleInfo().isNullOrEmpty() -> {
                requireView().findViewById<CCTextView>(R.id.tvCrubSide).text = "--"
            }
            else -> requireView().findViewById<CCTextView>(R.id.tvCrubSide).text =
                curbSide?.displayVehicleInfo()
        }
    }

    private fun showDeliveryAddress(deliveryAddress: DeliveryAddress?) {
        requireView().findViewById<LinearLayout>(R.id.llCrubSideInfo).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llDeliveryInfo).visibility = View.VISIBLE
        when {
            deliveryAddress?.displayAddress().isNullOrEmpty() -> {
                requireView().findViewById<CCTextView>(R.id.tvDelivery).text = "--"
            }
            else -> requireView().findViewById<CCTextView>(R.id.tvDelivery).text =
                deliveryAddress?.displayAddress()
        }
    }

    /**
     * Reduces the screen to paying what is left. The editable cards are hidden, the button is
     * relabelled, and the toolbar's navigation icon is removed so the toolbar offers no way back.
     * Nothing here restores the layout.
     */
    private fun enablePartialPaymentMode() {
        requireView().findViewById<CardView>(R.id.cvTimeAndType).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.cvContactInfo).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.cvTip).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.llRewards).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.llPayments).visibility = View.VISIBLE
        requireView().findViewById<CCButton>(R.id.btnPlaceOrder).text = "MAKE PAYMENT"
        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
    }

    /**
     * Line items of the online order are matched against the given ids by their id. Each match
     * becomes a bullet line, with "Item Name" when the line has no display name. With no online
     * order the result is empty.
     */
    private fun getUnavailableItemsNames(checkedItems: List<String>): String {
        val unavailableItems = StringBuilder()
        val lineItems = CCOrderManager.shared.onlineOrder?.extras?.lineItems
        lineItems?.forEach {
            when (checkedItems.contains(it.id)) {
                true -> {
                    var displayName = "Item Name"
                    it.displayName()?.let { name ->
                        displayName = name
                    }
                    unavailableItems.append("• $displayName \n")
                }
                else -> {}
            }
        }
        return unavailableItems.toString()
    }

    private fun showUnavailableItemsAlert() {
        // Counts only lines with a catalog item id. The !! below throws when the online order or
        // its line items are missing.
        val totalItems = CCOrderManager.shared.onlineOrder?.extras?.lineItems?.filter {
            it.catalogItemId != null
        }?.size
        // The branch depends on whether some catalog items are still available, meaning fewer
        // unavailable ids than items. The two alerts differ only in what "Change Order Time" does.
        // When every item is unavailable, it also calls changeOrder.
        if (mViewModel.mUnavailableItemsIds.size < totalItems!!) {
            val alertDialog = CCAlertItemUnavailableAlert(
                requireContext(),
                "Items Not Available",
                "Following items are unavailable for the selected time. Please select the desired action.\n ${
                    getUnavailableItemsNames(
                        mViewModel.mUnavailableItemsIds
                    )
                }", CCDialogAction("Change Order") { it: AlertDialog ->
                    changeOrder()
                    it.dismiss()
                },
                CCDialogAction("Change Order Time", CCDialogAction.Type.cancel,
                    CheckoutFragmentShowUnavailableItemsAlertDialogClosure1x2),

                CCDialogAction("Cancel", handler = CheckoutFragmentShowUnavailableItemsAlertDialogClosure1x3)
            )

            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        } else {
            val alertDialog = CCAlertItemUnavailableAlert(
                requireContext(),
                "Items Not Available",
                "Following items are unavailable for the selected time. Please select the desired action.\n ${
                    getUnavailableItemsNames(
                        mViewModel.mUnavailableItemsIds
                    )
                }", CCDialogAction("Change Order") { it: AlertDialog ->
                    changeOrder()
                    it.dismiss()
                },
                CCDialogAction("Change Order Time", CCDialogAction.Type.cancel) { it: AlertDialog ->
                    changeOrder()
                    it.dismiss()
                },

                CCDialogAction("Cancel", handler = CheckoutFragmentShowUnavailableItemsAlertDialogClosure1x6)
            )

            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }

    }

    /**
     * Checks against the manager's set of unavailable ids, not the view model's list used by the
     * alert.
     */
    private fun isItemAvailable(itemId: Long): Boolean {
        return !CCOrderManager.shared.orderUnavailableItemsIds.contains(itemId)
    }

    /**
     * Passes straight to the view model, which decides how the order is changed.
     */
    private fun changeOrder() {
        mViewModel.changeOrder()
    }
}

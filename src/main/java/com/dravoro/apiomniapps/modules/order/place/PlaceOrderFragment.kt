/*
 * Drives the checkout screen: it shows the selected store, lets the user pick an order type and a
 * time, and renders totals from the view model's order. User actions mostly post values into
 * PlaceOrderViewModel LiveData (order type, suggested time). The observers registered in
 * initObservers turn those values back into view changes and view-model calls, so a button click
 * reaches changeOrderType only through the orderType observer. onViewCreated must inflate the
 * toolbar menu before setupMenuBar runs. Values posted in initUi, before initObservers, are still
 * delivered, because LiveData hands its latest value to an observer once it becomes active.
 * Dialogs for unavailable items, time confirmation and cancellation sit between the user and the
 * view model's order-changing calls.
 */
package com.dravoro.apiomniapps.modules.order.place

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.order.OrderTypes
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertItemUnavailableAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar

class PlaceOrderFragment : BaseFragment(){

    /**
     * Scoped to this fragment by viewModels(), so it outlives the view; the order type and other
     * LiveData values survive the view being destroyed and recreated on back navigation.
     */
    private val mViewModel : PlaceOrderViewModel by viewModels()
    /**
     * Built in two steps: the date picker callback creates it with the chosen day, then the time
     * picker callback fills in hour, minute and second. Null until the first date is picked.
     */
    private var mOrderDateTime : Calendar? = null
    /**
     * Address handed in through the "Address" argument, kept so setupDeliveryAddress can show it.
     */
    private var deliveryAddress: DeliveryAddress? = null

    companion object {
        fun newInstance() = PlaceOrderFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.place_order_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu has to be inflated here, before setupMenuBar looks up menu_order in it.
        requireView().findViewById<Toolbar>(R.id.toolbar)
            ?.inflateMenu(R.menu.menu_toolbar)
        setupMenuBar()
        initUi()
        initObservers()
        initListeners()
    }

    private fun setupMenuBar() {
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .menu
            .findItem(R.id.menu_order)
            .setVisible(true)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the tip, delivery address and curbside
        // screens this fragment navigates to, so refresh is called again after those screens
        // close.
        mViewModel.refresh()

    }

    override fun initUi() {
        // Listing this destination as top level keeps the toolbar from showing an Up arrow here;
        // back goes through the callback below instead.
        val appBarConfiguration = AppBarConfiguration(setOf(R.id.placeOrderFragment))
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController(), appBarConfiguration)
        // Enabled callback bound to the view lifecycle: while this view exists, the system back
        // press opens the cancel dialog instead of popping the screen.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true ) {
            showCancelOrderDialog()
        }
        // Store name and address are only written when non-empty, leaving the layout's own text
        // otherwise.
        if(!CCUtils.isStringEmpty(CCAppManager.shared().selectedStore?.displayName)) {
            requireView().findViewById<CCTextView>(R.id.tvStoreName)
                .setText(CCAppManager.shared().selectedStore?.displayName)
        }
        if(!CCUtils.isStringEmpty(CCAppManager.shared().selectedStore?.displayAddress())) {
            requireView().findViewById<CCTextView>(R.id.tvStoreAddress)
                .setText(CCAppManager.shared().selectedStore?.displayAddress())
        }
        // A store without setup or allowed types passes an empty list, which hides the whole
        // order-type row.
        showOrderTypes(CCAppManager.shared().selectedStore?.setup?.allowedOrderTypes?: listOf())
        // An address came back from the delivery address flow. Clicking the delivery button posts
        // "delivery" as the order type. Removing the argument stops a later initUi on the same
        // fragment from repeating the click and overwriting the user's choice.
        if (arguments?.get("Address") != null) {
            deliveryAddress = arguments?.get("Address") as DeliveryAddress
            requireView().findViewById<CCButton>(R.id.btnDeliveryOption).callOnClick()
            arguments?.remove("Address")
            setupDeliveryAddress()
        }
    }
    private fun setupDeliveryAddress() {
        requireView().findViewById<TextInputEditText>(R.id.etAddress)
            .setText(deliveryAddress?.displayAddress())
    }

    private fun showOrderTypes(types: List<String>) {
        // Everything starts hidden, and each allowed type below reveals its button and the shared
        // row, so the row stays hidden only when no known key matches. Example: ["takeOut",
        // "delivery"] shows the row plus the take away and delivery buttons; unknown keys are
        // ignored.
        requireView().findViewById<View>(R.id.llOrderType).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnDineInOption).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnDeliveryOption).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnCurbSideOption).visibility = View.GONE
        // Store setup supplies the display title for each type, so button labels come from
        // OrderTypes.getDisplayTitle rather than the layout.
        val setup = CCAppManager.shared().selectedStore!!.setup
        if(types.contains("dineIn")){
            requireView().findViewById<View>(R.id.llOrderType).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnDineInOption).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnDineInOption).setText(OrderTypes.getDisplayTitle(setup, "dineIn"))
        }
        if(types.contains("takeOut")){
            requireView().findViewById<View>(R.id.llOrderType).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).setText(OrderTypes.getDisplayTitle(setup, "takeOut"))
        }
        if(types.contains("delivery")){
            requireView().findViewById<View>(R.id.llOrderType).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnDeliveryOption).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnDeliveryOption).setText(OrderTypes.getDisplayTitle(setup, "delivery"))
        }
        if(types.contains("curbSide")){
            requireView().findViewById<View>(R.id.llOrderType).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnCurbSideOption).visibility = View.VISIBLE
            requireView().findViewById<CCButton>(R.id.btnCurbSideOption).setText(OrderTypes.getDisplayTitle(setup, "curbSide"))
        }
        // Defaults to the first allowed type only when nothing is chosen yet, so a recreated view
        // keeps the earlier selection. With ["takeOut", "delivery"] and no type, "takeOut" is
        // posted, and the orderType observer then highlights it.
        if(types.isNotEmpty() && ((mViewModel.orderType.value.isNullOrEmpty()))) mViewModel.orderType.postValue(types.first())
    }

    /**
     * Called only from the orderType observer. Resets all four buttons to the unselected
     * background and marks the chosen one white. It shows the address field for delivery or the
     * vehicle field for curbSide, hiding the other; takeOut and dineIn hide both. An unrecognised
     * key leaves every button unselected and both fields as they were.
     */
    private fun changeOrderType(selectedType: String) {
        val btnArray = arrayOf(requireView().findViewById<CCButton>(R.id.btnDineInOption),
            requireView().findViewById<CCButton>(R.id.btnTakeAwayOption),
            requireView().findViewById<CCButton>(R.id.btnDeliveryOption),
            requireView().findViewById<CCButton>(R.id.btnCurbSideOption))
        for (btn in btnArray) {
            btn.background = ResourcesCompat.getDrawable(resources, R.drawable.button_selection_background, null)
        }
        when(selectedType){

            "takeOut" -> {
                requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                requireView().findViewById<TextInputLayout>(R.id.llAddress).visibility = View.GONE
                requireView().findViewById<TextInputLayout>(R.id.llCurbSide).visibility = View.GONE
            }

            "dineIn" -> {
                requireView().findViewById<CCButton>(R.id.btnDineInOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                requireView().findViewById<TextInputLayout>(R.id.llAddress).visibility = View.GONE
                requireView().findViewById<TextInputLayout>(R.id.llCurbSide).visibility = View.GONE
            }

            "curbSide" ->  {
                requireView().findViewById<CCButton>(R.id.btnCurbSideOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                requireView().findViewById<TextInputLayout>(R.id.llCurbSide).visibility = View.VISIBLE
                requireView().findViewById<TextInputLayout>(R.id.llAddress).visibility = View.GONE
            }

            "delivery" -> {
                requireView().findViewById<CCButton>(R.id.btnDeliveryOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                requireView().findViewById<TextInputLayout>(R.id.llAddress).visibility = View.VISIBLE
                requireView().findViewById<TextInputLayout>(R.id.llCurbSide).visibility = View.GONE
            }
        }
        // Forwarded for every key, including one the when above does not match.
        mViewModel.changeOrderType(selectedType)
    }

    private fun initObservers() {
        // Re-renders the price block each time the view model posts a new order.
        mViewModel.onlineOrder.observe(viewLifecycleOwner) { order: OnlineOrder ->
            if(order.extras.serviceCharge == null){
                requireView().findViewById<CCTextView>(R.id.tvServiceCharge).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvServiceChargeAmount).visibility = View.GONE
            }else{
                requireView().findViewById<CCTextView>(R.id.tvServiceCharge).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvServiceChargeAmount).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvServiceCharge).text = order.extras?.serviceCharge?.name
                // Amounts go through CurrencyUtils.convertCentsToDollar as strings and get a "$"
                // prefix; a missing service charge amount falls back to 0.
                requireView().findViewById<CCTextView>(R.id.tvServiceChargeAmount).text = "$" + CurrencyUtils.convertCentsToDollar((order.extras?.serviceCharge?.amount ?: 0).toString())
            }
            requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text = order.discountsNames()
            requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text = order.discountsPrices()
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text = "$"+CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.subTotal.toString())
            requireView().findViewById<CCTextView>(R.id.tvTax).text = "$"+CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.taxTotal.toString())
            requireView().findViewById<CCTextView>(R.id.tvTotal).text = "$"+CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.orderTotal.toString())
        }

        // The single path from an order-type choice to the UI: button clicks, the default in
        // showOrderTypes and the argument-driven delivery click all post here. Null or empty
        // values are ignored.
        mViewModel.orderType.observe(viewLifecycleOwner) { type: String? ->
            if(!type.isNullOrEmpty())
                changeOrderType(type)
        }

        // These handlers act only when contentIfNotHandledOrReturnNull yields a value; here it is
        // shown as an OK alert titled Error.
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { message ->
                UIUtil.showOKAlert(requireContext(), "Error", message, null)
            }
        }

        mViewModel.message.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // The message text itself is unused; any unhandled message event opens the
                // unavailable items alert.
                showUnavailableItemsAlert()
            }
        }

        // Toggles the processing indicator from BaseFragment.
        mViewModel.isLoading.observe(viewLifecycleOwner) { isLoading: Boolean ->
            if (isLoading) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        // "Home" pops inclusive of cartFragment, removing the cart too, unlike changeOrder, which
        // stops on the cart. Unknown or already handled routes do nothing.
        mViewModel.navigateTo.observe(viewLifecycleOwner) { event ->
            when(event.contentIfNotHandledOrReturnNull) {
                "Home" -> {
                    findNavController().popBackStack(R.id.cartFragment, true   )
                }
                "applyTip" -> {
                    findNavController().navigate(R.id.action_placeOrderFragment_to_applyTipFragment)
                }
                "deliveryAddress" -> {
                    findNavController().navigate(R.id.action_placeOrderFragment_to_deliveryAddressFragment)
                }
            }
        }

        // Fed by showTimePickerDialog with the chosen time. Confirming builds the order through
        // setupOrder with the signed-in user's name, email and phone; declining only dismisses the
        // dialog.
        mViewModel.suggestedTime.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { date ->

                 UIUtil.showTimeConfirmationAlert(
                     requireContext(),
                     title = "Verify Time",
                     message = "Your order will be available at ${DateUtil.formatted(date, "MMM dd, yyyy hh:mm a")}. Do you want to continue?",
                     btnPositiveListener = { dialog, _ ->
                         val user = CCAuthManager.shared().currentUser
                         mViewModel.setupOrder(
                             name = "${user.firstName} ${user.lastName}",
                             email = user.emailAddress,
                             phone = user.phoneNumber
                         )
                         dialog.dismiss()
                     },
                     btnNegativeListener = { dialog, _ ->
                         dialog.dismiss()
                     })
            }
        }

        // Prefills the contact fields with non-empty values, and the vehicle and address fields
        // with the last saved entry of each list when one exists.
        mViewModel.currentUser.observe(viewLifecycleOwner) { customer ->
            if(!CCUtils.isStringEmpty(customer.emailAddress)) {
                requireView().findViewById<TextInputEditText>(R.id.etEmail).setText(customer.emailAddress)
            }

            if(!CCUtils.isStringEmpty(customer.phoneNumber)){
                requireView().findViewById<TextInputEditText>(R.id.etPhone).setText(customer.phoneNumber)
            }

            // show last vehicle info
            customer.extras?.vehicleInfos?.lastOrNull()?.let {
                requireView().findViewById<TextInputEditText>(R.id.etCurbSide).setText(it.displayVehicleInfo())
            }

            customer.deliveryAddressesList.lastOrNull()?.let {
                requireView().findViewById<TextInputEditText>(R.id.etAddress).setText(it.displayAddress())
            }
        }
    }

    /**
     * Lists unavailable items and offers actions. When all items are unavailable, it offers only
     * Change Order and Change Order Time; otherwise it also offers Remove Unavailable Items.
     */
    private fun showUnavailableItemsAlert() {
        var items = ""
        val lineItems = CCOrderManager.shared.currentOrder.items
        for (lineItem in lineItems) {
            if(!isItemAvailable(lineItem.item.id)) {
                // Prepending reverses the order: with unavailable items A then B, items becomes "•
                // B \n • A \n ".
                items = "• ${lineItem.item.name} \n $items"
            }
        }

        // Equal counts mean every item is unavailable, e.g. 3 ids for 3 line items; fewer ids pick
        // the partial dialog.
        if(mViewModel.mUnavailableItemsIds.size == CCOrderManager.shared.currentOrder.items.size) {
            // All items are unavailable in the current order
            val dialog = CCAlertDialog(requireContext(),
                title = "Items Not Available",
                message = "Some items in your order are not available at the current time. Please select the desired action. \n $items",
                CCDialogAction("Change Order") { dialog -> changeOrder(); dialog.dismiss() },
                CCDialogAction("Change Order Time", type = CCDialogAction.Type.cancel, onClick = PlaceOrderFragmentShowUnavailableItemsAlertDialogClosure2)
            )
            // Touching outside cannot close it, so the user has to choose one of the actions.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        } else {
            // Some items are unavailable in the current order
            val dialog = CCAlertItemUnavailableAlert(requireContext(),
                title = "Items Not Available",
                message = "Some items in your order are not available at the current time. Please select the desired action. \n $items",
                CCDialogAction("Remove Unavailable Items") { dialog -> deleteLineItems() ;  dialog.dismiss() },
                CCDialogAction("Change Order") { dialog -> changeOrder(); dialog.dismiss() },
                CCDialogAction("Change Order Time", type = CCDialogAction.Type.cancel, onClick = PlaceOrderFragmentShowUnavailableItemsAlertDialogClosure5)
            )
            // Same rule as the full dialog: an action must be picked.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * Lets the view model act first, then pops back to the cart, keeping cartFragment on the stack
     * since inclusive is false.
     */
    private fun changeOrder() {
        mViewModel.changeOrder()
        findNavController().popBackStack(R.id.cartFragment, false)
    }

    private fun deleteLineItems() = mViewModel.deleteLineItems()

    /**
     * Called with the item id of each line item; true when CCOrderManager's unavailable id set
     * lacks it.
     */
    private fun isItemAvailable(lineItemID: Long)
    = !CCOrderManager.shared.orderUnavailableItemsIds.contains(lineItemID)

    override fun initListeners() {
        // ASAP only changes button backgrounds; it posts nothing to the view model.
        requireView().findViewById<CCButton>(R.id.btnASAPOption).setOnClickListener {
            setBtnASAPSelected()
        }
        requireView().findViewById<CCButton>(R.id.btnDateTimeOption).setOnClickListener {
            showDatePickerDialog()
        }
        // Order-type buttons only post; highlighting and view-model updates happen in the
        // orderType observer via changeOrderType.
        requireView().findViewById<CCButton>(R.id.btnDineInOption).setOnClickListener {
            mViewModel.orderType.postValue("dineIn")
        }
        requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).setOnClickListener {
            mViewModel.orderType.postValue("takeOut")
        }
        requireView().findViewById<CCButton>(R.id.btnDeliveryOption).setOnClickListener {
            mViewModel.orderType.postValue("delivery")
        }
        requireView().findViewById<CCButton>(R.id.btnCurbSideOption).setOnClickListener {
            mViewModel.orderType.postValue("curbSide")
        }

        // The address and vehicle fields act as buttons that open their own screens; onResume
        // calls refresh on return.
        requireView().findViewById<TextInputEditText>(R.id.etAddress).setOnClickListener {
            findNavController().navigate(R.id.action_placeOrderFragment_to_deliveryAddressFragment)
        }

        requireView().findViewById<TextInputEditText>(R.id.etCurbSide).setOnClickListener{
            findNavController().navigate(R.id.action_placeOrderFragment_to_curbSideInformationFragment)
        }
        requireView().findViewById<CCButton>(R.id.btnCancel).setOnClickListener {
            showCancelOrderDialog()
        }

        // Any menu item opens the order summary; returning false reports the click as not
        // consumed.
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener {
            findNavController().navigate(R.id.action_placeOrderFragment_to_yourOrderFragment)
            false
        }
    }

    /**
     * White marks the chosen timing option and the selection background marks the other, matching
     * the order-type buttons.
     */
    private fun setBtnASAPSelected() {
        requireView().findViewById<CCButton>(R.id.btnDateTimeOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_selection_background, null)
        requireView().findViewById<CCButton>(R.id.btnASAPOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
    }

    private fun setBtnDateTimeSelected() {
        requireView().findViewById<CCButton>(R.id.btnDateTimeOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
        requireView().findViewById<CCButton>(R.id.btnASAPOption).background = ResourcesCompat.getDrawable(resources, R.drawable.button_selection_background, null)
    }

    private fun showDatePickerDialog() {
        // Today is both the initial selection and minDate, so past days cannot be chosen.
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                mOrderDateTime = Calendar.getInstance()
                mOrderDateTime?.set(  Calendar.YEAR, year)
                mOrderDateTime?.set(Calendar.MONTH, monthOfYear)
                mOrderDateTime?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The time picker opens only after a day is chosen, so mOrderDateTime is non-null
                // when its callback runs.
                showTimePickerDialog()
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        datePickerDialog.minDate = calendar
        datePickerDialog.show(parentFragmentManager, "date picker")
    }

    private fun showTimePickerDialog() {
        // Starts at the current time; the final false asks for 12-hour mode.
        val calendar = Calendar.getInstance()
        val timePickerDialog = TimePickerDialog.newInstance(
            { _, hourOfDay, minute, second ->
                mOrderDateTime?.set(Calendar.HOUR_OF_DAY, hourOfDay)
                mOrderDateTime?.set(Calendar.MINUTE, minute)
                mOrderDateTime?.set(Calendar.SECOND, second)
                setBtnDateTimeSelected()
                mOrderDateTime?.let { mViewModel.suggestedTime.postValue(Event(it.time)) }
            },
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND],
            false
        )
        timePickerDialog.show(parentFragmentManager, "time picker")
    }



    /**
     * Shared by the Cancel button and the back callback. The dialog is dismissed before
     * cancelOrder runs.
     */
    private fun showCancelOrderDialog() {
        UIUtil.showConfirmationAlert( requireContext(),
            title = "Cancel Order",
            message = "Do you want to cancel this order?",
            btnPositiveListener =  { dialog, _ ->
                dialog.dismiss()
                mViewModel.cancelOrder()
            },
            btnNegativeListener = { dialog, _ ->
                dialog.dismiss()
            }
        )
    }
}

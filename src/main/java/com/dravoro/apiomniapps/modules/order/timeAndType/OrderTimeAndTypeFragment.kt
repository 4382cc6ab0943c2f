/*
 * Lets the user choose when the shared current order from CCOrderManager happens (ASAP or a picked
 * date and time) and how it is fulfilled (dine-in, take-out, delivery or curbside). initUi reads
 * the store setup and the current order, hides disabled sections, shows only the allowed type
 * buttons, and then seeds the view model with the starting time and type. Observers on the view
 * model's orderType and orderTime redraw the button highlights and show the detail form for the
 * chosen type. Done writes the type into the order, validates that type's form, and stores a
 * "contactInfo" flag in the previous back stack entry before popping; back and toolbar navigation
 * store false.
 */
package com.dravoro.apiomniapps.modules.order.timeAndType

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.customer.VehicleInfo
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import com.dravoro.mobilesdk.models.order.OrderTypes
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.google.android.material.textfield.TextInputEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar

class OrderTimeAndTypeFragment : BaseFragment() {

    private val mViewModel: OrderTimeAndTypeViewModel by viewModels()
    /**
     * Built by the date picker callback and completed by the time picker callback; it stays null
     * until a date is picked, so the time callback does nothing before then.
     */
    private var mOrderDateTime: Calendar? = null
    /**
     * Only the assignment made just before setHasDataChanged on Done decides what is reported.
     */
    private var hasDataChanged: Boolean = false
    /**
     * Order type as it was when the screen opened; initUi captures it before it may rewrite
     * order.type, and Done compares against it.
     */
    private var firstOrderType: String? = ""
    companion object {
        fun newInstance() = OrderTimeAndTypeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.order_time_and_type_fragment, container, false)
    }

    /**
     * initUi runs first because it hides sections and seeds the view model values that the
     * observers registered afterwards redraw from.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
        initObservers()
        // Tied to the view lifecycle, this replaces the default back behaviour: it reports "no
        // change" and pops, discarding any choice not confirmed with Done.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner) {
            setHasDataChanged(false)
            findNavController().popBackStack()
        }

    }

    private fun initObservers() {
        // Shows each non-null error message from the view model as a toast.
        mViewModel.error.observe(viewLifecycleOwner) {
            it?.let {
                UIUtil.showToast(requireContext(), it)
            }
        }

        // A null or empty type (initUi passes "" when neither the order nor the store gives one)
        // leaves the buttons and forms untouched.
        mViewModel.orderType.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                changeOrderType(it)
            }
        }

        // A non-null time marks the date option and shows it formatted as month, day, year and
        // 12-hour time; null means ASAP and hides the label while keeping its space.
        mViewModel.orderTime.observe(viewLifecycleOwner) {
            if (it != null) {
                setBtnDateTimeSelected()
                requireView().findViewById<CCTextView>(R.id.tvOrderTime).text =
                    DateUtil.formatted(it, "MMM dd, yyyy hh:mm a")
                requireView().findViewById<CCTextView>(R.id.tvOrderTime).visibility = View.VISIBLE
            } else {
                setBtnASAPSelected()
                requireView().findViewById<CCTextView>(R.id.tvOrderTime).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Section hiding reads the order's own store setup, while the allowed types come from the
     * app's selected store.
     */
    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())
        firstOrderType = CCOrderManager.shared.currentOrder.type
        val order = CCOrderManager.shared.currentOrder
        val setup = order.store.setup
        if (setup?.isOrderTimeSelectionEnabled == false) {
            hideTimeSection()
        }
        if (setup?.isOrderTypeSelectionEnabled == false) {
            hideTypeSection()
        }
        val selectedStore = CCAppManager.shared().selectedStore
        val allowedOrderTypes = selectedStore?.setup?.allowedOrderTypes
        // Takes the order's type first, then the first allowed type, then "". Example: order type
        // null with allowed ["takeOut", "delivery"] gives "takeOut".
        var orderType = order.type ?: allowedOrderTypes?.firstOrNull() ?: ""
        // Two or more allowed types show a button per type; exactly one is written into the order
        // and shown as plain text; a null or empty list clears the order's type.
        if (allowedOrderTypes != null && allowedOrderTypes.size > 1) {
            hideOrderTypes(false)
            showOrderTypes(allowedOrderTypes, orderType)
        } else if (allowedOrderTypes?.size == 1) {
            order.type = orderType
            hideOrderTypes(true)
            val displayTitle = OrderTypes.getDisplayTitle(setup, orderType)
           showOrderSingleType(displayTitle)
        } else {
            order.type = null
        }


        // Feeds the order's saved time and the chosen starting type to the view model; the
        // observers turn them into the visible selection.
        mViewModel.onOrderTimeChanged(CCOrderManager.shared.currentOrder.dateTime)
        mViewModel.changeOrderType(orderType)

    }

    private fun hideTypeSection() {
        requireView().findViewById<LinearLayout>(R.id.llType).visibility = View.GONE
    }

    private fun hideTimeSection() {
        requireView().findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
    }

    /**
     * The type buttons only update the view model; the order itself receives the type when Done is
     * pressed.
     */
    override fun initListeners() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            setHasDataChanged(false)
            findNavController().popBackStack()
        }

        requireView().findViewById<CCButton>(R.id.btnASAPOption).setOnClickListener {
            setBtnASAPSelected()
        }

        // Opens the date picker, which chains into the time picker before any time reaches the
        // view model.
        requireView().findViewById<CCButton>(R.id.btnDateTimeOption).setOnClickListener {
            showDatePickerDialog()
        }

        requireView().findViewById<CCButton>(R.id.btnDineInOption).setOnClickListener {
            mViewModel.changeOrderType("dineIn")
        }

        requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).setOnClickListener {
            mViewModel.changeOrderType("takeOut")
        }

        requireView().findViewById<CCButton>(R.id.btnDeliveryOption).setOnClickListener {
            mViewModel.changeOrderType("delivery")
        }

        requireView().findViewById<CCButton>(R.id.btnCurbSideOption).setOnClickListener {
            mViewModel.changeOrderType("curbSide")
        }

        requireView().findViewById<CCButton>(R.id.btnDone).setOnClickListener {
            // The type is written to the order before any check below, so it stays written even
            // when a check returns early and the screen stays open.
            CCOrderManager.shared.currentOrder.type = mViewModel.orderType.value
            var isValid = true
            // For delivery the four address fields are read as typed and passed to the view model;
            // a false result keeps the user on this screen.
            if (CCOrderManager.shared.currentOrder.type == "delivery") {
                val address =
                    requireView().findViewById<TextInputEditText>(R.id.etAddress).text.toString()
                val city = requireView().findViewById<TextInputEditText>(R.id.etCity).text.toString()
                val state =
                    requireView().findViewById<TextInputEditText>(R.id.etState).text.toString()
                val zipCode =
                    requireView().findViewById<TextInputEditText>(R.id.etZipCode).text.toString()
                isValid = mViewModel.validateDeliveryAddress(address, city, state, zipCode)
                if (!isValid){
                    return@setOnClickListener
                }
                if (firstOrderType != CCOrderManager.shared.currentOrder.type) {
                    hasDataChanged = true
                }
            }

            // For curbside the five vehicle fields are validated the same way; a false result ends
            // the click here.
            if (CCOrderManager.shared.currentOrder.type == "curbSide") {
                val make =
                    requireView().findViewById<TextInputEditText>(R.id.etMake).text.toString()
                val model =
                    requireView().findViewById<TextInputEditText>(R.id.etModel).text.toString()
                val year =
                    requireView().findViewById<TextInputEditText>(R.id.etYear).text.toString()
                val color =
                    requireView().findViewById<TextInputEditText>(R.id.etColor).text.toString()
                val additionalInfo =
                    requireView().findViewById<TextInputEditText>(R.id.etAdditonalInfo).text.toString()

                isValid = mViewModel.validateVehicleInfo(
                    make, model,
                    year, color, additionalInfo
                )
                if (!isValid){
                    return@setOnClickListener
                }
                if (firstOrderType != CCOrderManager.shared.currentOrder.type) {
                    hasDataChanged = true
                }
            }

            // For dine-in the result of setTableNumber serves as the validity check for the table
            // number field.
            if (CCOrderManager.shared.currentOrder.type == "dineIn") {
                val tableNumber =
                    requireView().findViewById<TextInputEditText>(R.id.etTableNumber).text.toString()
                isValid = mViewModel.setTableNumber(tableNumber)
                if (!isValid){
                    return@setOnClickListener
                }
                if (firstOrderType != CCOrderManager.shared.currentOrder.type) {
                    hasDataChanged = true
                }
            }

            // True only when the type at Done differs from the one at entry; "takeOut" to
            // "delivery" gives true, while changing just the time gives false.
            hasDataChanged = firstOrderType != CCOrderManager.shared.currentOrder.type
            setHasDataChanged(hasDataChanged)

            // The view model's onDone runs before leaving so it acts on the confirmed selection.
            mViewModel.onDone()
            findNavController().popBackStack()
        }
    }

    /**
     * Stores the flag under the key "contactInfo" in the previous destination's SavedStateHandle
     * so that screen can read it after the pop; with no previous entry nothing is stored.
     */
    private fun setHasDataChanged(hasDataChanged: Boolean)
    {
        val previousBackStackEntry = findNavController().previousBackStackEntry
        previousBackStackEntry?.savedStateHandle?.set("contactInfo", hasDataChanged)
    }

    /**
     * On this screen the chosen option is drawn with button_white_background and the other with
     * button_selection_background. Choosing ASAP also clears the time in the view model.
     */
    private fun setBtnASAPSelected() {
        requireView().findViewById<CCButton>(R.id.btnDateTimeOption).background =
            ResourcesCompat.getDrawable(resources, R.drawable.button_selection_background, null)
        requireView().findViewById<CCButton>(R.id.btnASAPOption).background =
            ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
        mViewModel.onOrderTimeChanged(null)
    }

    /**
     * Only redraws the buttons; it is called from the orderTime observer, where the time is
     * already set, so it does not touch the view model.
     */
    private fun setBtnDateTimeSelected() {
        requireView().findViewById<CCButton>(R.id.btnDateTimeOption).background =
            ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
        requireView().findViewById<CCButton>(R.id.btnASAPOption).background =
            ResourcesCompat.getDrawable(resources, R.drawable.button_selection_background, null)
    }

    /**
     * Opens at the current hour, minute and second in 12-hour mode; the callback copies the chosen
     * time into the date built by the date picker and sends the resulting Date to the view model.
     */
    private fun showTimePickerDialog() {
        val calendar = Calendar.getInstance()
        val timePickerDialog = TimePickerDialog.newInstance(
            { timePicker, hourOfDay, minute, seconds ->
                mOrderDateTime?.set(Calendar.HOUR_OF_DAY, hourOfDay)
                mOrderDateTime?.set(Calendar.MINUTE, minute)
                mOrderDateTime?.set(Calendar.SECOND, seconds)
                mOrderDateTime?.let { mViewModel.onOrderTimeChanged(it.time) }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), false
        )
        timePickerDialog.show(parentFragmentManager, "time picker")

    }

    /**
     * minDate is today, so earlier days cannot be chosen. The callback starts from a fresh
     * Calendar set to now, so milliseconds stay from the moment of picking, and monthOfYear is
     * zero-based like Calendar.MONTH. Cancelling the following time picker leaves the view model's
     * time unchanged.
     */
    private fun showDatePickerDialog() {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog.newInstance(
            { datePicker, year, monthOfYear, dayOfMonth ->
                mOrderDateTime = Calendar.getInstance()
                mOrderDateTime?.set(Calendar.YEAR, year)
                mOrderDateTime?.set(Calendar.MONTH, monthOfYear)
                mOrderDateTime?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                showTimePickerDialog()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.minDate = calendar
        datePickerDialog.show(parentFragmentManager, "date picker")
    }

    /**
     * Resets all four buttons to the unselected look and hides the three detail forms before
     * marking the given type. An unknown type leaves everything unselected and hidden; take-out
     * has no form.
     */
    private fun changeOrderType(type: String) {

        val orderTypeBtns = listOf<CCButton>(
            requireView().findViewById<CCButton>(R.id.btnDineInOption),
            requireView().findViewById<CCButton>(R.id.btnTakeAwayOption),
            requireView().findViewById<CCButton>(R.id.btnDeliveryOption),
            requireView().findViewById(R.id.btnCurbSideOption)
        )

        for (button in orderTypeBtns) {
            button.background =
                ResourcesCompat.getDrawable(resources, R.drawable.button_selection_background, null)
        }

        requireView().findViewById<LinearLayout>(R.id.llVehicleInfo).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llDeliveryInfo).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llDineInInfo).visibility = View.GONE

        when (type) {
            "takeOut" -> {
                requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).background =
                    ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
            }

            "dineIn" -> {
                requireView().findViewById<CCButton>(R.id.btnDineInOption).background =
                    ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                val order = CCOrderManager.shared.currentOrder

                // If the order still has no type, it takes the first allowed type, which need not
                // be the type being shown here.
                if (order.type.isNullOrEmpty()) {
                    val selectedStore = CCAppManager.shared().selectedStore
                    val orderTypes = selectedStore?.setup?.allowedOrderTypes ?: emptyList<String>()

                    if (orderTypes.isNotEmpty()) {
                        order.type = orderTypes.first()
                    }
                }
                // Pre-fills the table number already stored on the order, if any.
                showDineInInfo(order.tableNumber)

            }

            "curbSide" -> {
                requireView().findViewById<CCButton>(R.id.btnCurbSideOption).background =
                    ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                val currentUser = CCAuthManager.shared().currentUser
                val order = CCOrderManager.shared.currentOrder
                if (order.type.isNullOrEmpty()) {
                    val selectedStore = CCAppManager.shared().selectedStore
                    val orderTypes = selectedStore?.setup?.allowedOrderTypes ?: emptyList<String>()

                    if (orderTypes.isNotEmpty()) {
                        order.type = orderTypes.first()
                    }
                }
                // Pre-fills from the user's last saved vehicle; with an empty list the form is
                // shown with whatever it already holds.
                showCurbSide(currentUser.vehicleInfoList.lastOrNull())

            }

            "delivery" -> {
                requireView().findViewById<CCButton>(R.id.btnDeliveryOption).background =
                    ResourcesCompat.getDrawable(resources, R.drawable.button_white_background, null)
                val currentUser = CCAuthManager.shared().currentUser
                val order = CCOrderManager.shared.currentOrder

                if (order.type.isNullOrEmpty()) {
                    val selectedStore = CCAppManager.shared().selectedStore
                    val orderTypes = selectedStore?.setup?.allowedOrderTypes ?: emptyList<String>()

                    if (orderTypes.isNotEmpty()) {
                        order.type = orderTypes.first()
                    }
                }
                // Pre-fills from the user's last saved delivery address, if one exists.
                showDeliveryAddress(currentUser.deliveryAddressesList.lastOrNull())
            }
        }
    }

    /**
     * Used when only one type is allowed, so its display title replaces the buttons.
     */
    private fun showOrderSingleType(type: String) {
        requireView().findViewById<CCTextView>(R.id.tvType).text = type
    }

    private fun hideOrderTypes(hide: Boolean) {
        if (hide)
            requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.GONE
        else
            requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.VISIBLE
    }

    /**
     * Hides the row and all buttons, then reveals the row and each button whose type is in the
     * list, titled by OrderTypes.getDisplayTitle; unknown strings are skipped, and the row stays
     * hidden if none match. The selected type is then highlighted.
     */
    private fun showOrderTypes(types: List<String>, selected: String) {
        requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnDineInOption).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnDeliveryOption).visibility = View.GONE
        requireView().findViewById<CCButton>(R.id.btnCurbSideOption).visibility = View.GONE
        // initUi only calls this when allowedOrderTypes came from a non-null selected store, so
        // the store is present here.
        val store = CCAppManager.shared().selectedStore!!
        val setup = store.setup
        for (it in types) {
            if (it == "dineIn") {
                requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnDineInOption).visibility = View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnDineInOption).text =
                    OrderTypes.getDisplayTitle(setup, "dineIn")
            }
            if (it == "takeOut") {
                requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).visibility =
                    View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnTakeAwayOption).text =
                    OrderTypes.getDisplayTitle(setup, "takeOut")
            }
            if (it == "delivery") {
                requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnDeliveryOption).visibility =
                    View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnDeliveryOption).text =
                    OrderTypes.getDisplayTitle(setup, "delivery")
            }
            if (it == "curbSide") {
                requireView().findViewById<LinearLayout>(R.id.llOrderType).visibility = View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnCurbSideOption).visibility =
                    View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnCurbSideOption).text =
                    OrderTypes.getDisplayTitle(setup, "curbSide")
            }
        }
        changeOrderType(selected)

    }

    /**
     * Only non-empty saved values are written, so fields keep any text already typed when the
     * saved value is missing or blank.
     */
    private fun showDeliveryAddress(deliveryAddress: DeliveryAddress?) {
        requireView().findViewById<LinearLayout>(R.id.llDeliveryInfo).visibility = View.VISIBLE

        val address = deliveryAddress?.address
        if (!(address.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etAddress).setText(address)
        }

        val city = deliveryAddress?.city
        if (!(city.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etCity).setText(city)
        }

        val state = deliveryAddress?.state
        if (!(state.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etState).setText(state)
        }

        val zipCode = deliveryAddress?.zipCode
        if (!(zipCode.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etZipCode).setText(zipCode)
        }

    }

    /**
     * Same rule as the delivery form: each vehicle field is overwritten only by a non-empty saved
     * value.
     */
    private fun showCurbSide(vehicleInfo: VehicleInfo?) {
        requireView().findViewById<LinearLayout>(R.id.llVehicleInfo).visibility = View.VISIBLE

        val make = vehicleInfo?.make
        if (!(make.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etMake).setText(make)
        }

        val model = vehicleInfo?.model
        if (!(model.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etModel).setText(model)
        }
        val color = vehicleInfo?.color
        if (!(color.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etColor).setText(color)
        }

        val year = vehicleInfo?.year
        if (!(year.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etYear).setText(year)
        }

        val additionalInfo = vehicleInfo?.additionalInfo
        if (!(additionalInfo.isNullOrEmpty())) {
            requireView().findViewById<TextInputEditText>(R.id.etAdditonalInfo).setText(additionalInfo)
        }


    }

    /**
     * The table number field is filled only when the order already holds a non-empty number.
     */
    private fun showDineInInfo(tableNumber: String?) {
        requireView().findViewById<LinearLayout>(R.id.llDineInInfo).visibility = View.VISIBLE
        if (!tableNumber.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etTableNumber).setText(tableNumber)
        }

    }


}

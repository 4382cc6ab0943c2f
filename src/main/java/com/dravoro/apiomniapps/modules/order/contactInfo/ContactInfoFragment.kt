/*
 * Lets the user review and edit the contact details for the current order, plus either a delivery
 * address or a vehicle description depending on the order type. onViewCreated fills the form from
 * the shared current order and current user, wires the update button, and turns view-model errors
 * into toasts. On tap, the fields go through ContactInfoViewModel's validating setters, which
 * write accepted data back into that same shared order and user. The screen closes only when every
 * section it checked has passed. The order type string, "delivery" or "curbSide", decides which
 * extra section is shown and checked.
 */
package com.dravoro.apiomniapps.modules.order.contactInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.customer.VehicleInfo
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText

class ContactInfoFragment : BaseFragment() {
    companion object {
        fun newInstance() = ContactInfoFragment()
    }

    /**
     * Scoped to this fragment; its error stream is what initObservables turns into toasts.
     */
    private val mViewModel: ContactInfoViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.contact_info_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi must run first because it may assign the order type, and both the section shown
        // here and the click handler's branches depend on that type.
        initUi()
        initListeners()
        initObservables()
    }

    private fun initObservables() {
        mViewModel.error.observe(viewLifecycleOwner) {
            // Null error values are skipped, so only a real message produces a toast.
            it?.let {
                UIUtil.showToast(requireContext(), it)
            }
        }
    }

    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val navController = findNavController()
        toolbar.setupWithNavController(navController)

        val ccUser = CCAuthManager.shared().currentUser
        val order = CCOrderManager.shared.currentOrder
        // When the order has no type yet, the first type the selected store allows is written into
        // the shared order. If there is no store or the store allows no types, the type stays
        // unset and neither extra section is filled.
        if (order.type.isNullOrEmpty()) {
            val allowedOrderTypes =
                CCAppManager.shared().selectedStore?.setup?.allowedOrderTypes ?: emptyList()
            if (allowedOrderTypes.isNotEmpty()) {
                order.type = allowedOrderTypes.first() // take first order type as order type
            }
        }

        showUserInfo(order.firstName, order.lastName, order.email, order.phoneNumber)

        if (order.type == "delivery") {
            // The last saved address prefills the form. With an empty list it is null, so the
            // section is shown with no fields filled.
            showDeliveryAddress(ccUser.deliveryAddressesList.lastOrNull())
        }

        if (order.type == "curbSide") {
            showCurbSide(ccUser.vehicleInfoList.lastOrNull())
        }
    }

    override fun initListeners() {
        val btnUpdate = requireView().findViewById<CCButton>(R.id.btnUpdate)
        btnUpdate.setOnClickListener {
            val firstName = requireView().findViewById<TextInputEditText>(R.id.etFirstName).text.toString()
            val lastName = requireView().findViewById<TextInputEditText>(R.id.etLastName).text.toString()
            val email = requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString()
            val phone = requireView().findViewById<TextInputEditText>(R.id.etPhone).text.toString()

            // User info is checked first. Each later setter is written before the && so it still
            // runs and posts its own error even when an earlier section failed. Each setter also
            // stores its section as soon as that section passes. Example: on a delivery order with
            // an empty first name and valid address fields, the name error is posted, the address
            // is still added, and result ends false.
            var result = mViewModel.setUserInfo(firstName, lastName, email, phone)
            if (CCOrderManager.shared.currentOrder.type == "delivery") {
                val address = requireView().findViewById<TextInputEditText>(R.id.etAddress).text.toString()
                val city = requireView().findViewById<TextInputEditText>(R.id.etCity).text.toString()
                val state = requireView().findViewById<TextInputEditText>(R.id.etState).text.toString()
                val zipCode = requireView().findViewById<TextInputEditText>(R.id.etZipCode).text.toString()

                result = mViewModel.setDeliveryAddress(address, city, state, zipCode) && result
            }

            // The type is read again at click time, so it reflects whatever initUi assigned.
            if (CCOrderManager.shared.currentOrder.type == "curbSide") {
                val make = requireView().findViewById<TextInputEditText>(R.id.etMake).text.toString()
                val model = requireView().findViewById<TextInputEditText>(R.id.etModel).text.toString()
                val year = requireView().findViewById<TextInputEditText>(R.id.etYear).text.toString()
                val color = requireView().findViewById<TextInputEditText>(R.id.etColor).text.toString()
                val additionalInfo = requireView().findViewById<TextInputEditText>(R.id.etAdditonalInfo).text.toString()

                result = mViewModel.setVehicleInfo(make, model, year, color, additionalInfo) && result
            }

            if (result) {
                // The screen is left only when every checked section succeeded; otherwise the user
                // stays on the form with the error toast.
                findNavController().popBackStack()
            }
        }
    }

    private fun showUserInfo(firstName: String?, lastName: String?, email: String?, phoneNumber: String?) {
        requireView().findViewById<TextInputEditText>(R.id.etFirstName).setText(firstName ?: "")
        requireView().findViewById<TextInputEditText>(R.id.etLastName).setText(lastName ?: "")
        requireView().findViewById<TextInputEditText>(R.id.etEmail).setText(email ?: "")
        requireView().findViewById<TextInputEditText>(R.id.etPhone).setText(phoneNumber ?: "")
    }

    private fun showDeliveryAddress(deliveryAddress: DeliveryAddress?) {
        requireView().findViewById<LinearLayout>(R.id.llDeliveryInfo).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llVehicleInfo).visibility = View.GONE

        // A field is overwritten only when the saved value is non-empty, so a blank saved value
        // keeps the field's current text. The address field is gated on the raw address but filled
        // with displayAddress(), and that shown text is what a later save stores as the address.
        if (!deliveryAddress?.address.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etAddress).setText(deliveryAddress?.displayAddress())
        }

        if (!deliveryAddress?.city.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etCity).setText(deliveryAddress?.city)
        }

        if (!deliveryAddress?.state.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etState).setText(deliveryAddress?.state)
        }

        if (!deliveryAddress?.zipCode.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etZipCode).setText(deliveryAddress?.zipCode)
        }
    }

    /**
     * Mirrors showDeliveryAddress for curbside orders: it swaps which section is visible and
     * prefills only the non-empty vehicle values.
     */
    private fun showCurbSide(vehicleInfo: VehicleInfo?) {
        requireView().findViewById<LinearLayout>(R.id.llDeliveryInfo).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llVehicleInfo).visibility = View.VISIBLE

        if (!vehicleInfo?.make.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etMake).setText(vehicleInfo?.make)
        }

        if (!vehicleInfo?.model.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etModel).setText(vehicleInfo?.model)
        }

        if (!vehicleInfo?.color.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etColor).setText(vehicleInfo?.color)
        }

        if (!vehicleInfo?.year.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etYear).setText(vehicleInfo?.year)
        }

        if (!vehicleInfo?.additionalInfo.isNullOrEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.etAdditonalInfo).setText(vehicleInfo?.additionalInfo)
        }
    }
}

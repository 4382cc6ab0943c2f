/*
 * Shows a delivery address form with four text fields and lets the user save it. The fields are
 * prefilled from the view model's deliveryAddress LiveData. On the update button the raw field
 * texts go to the view model's validate. If validate returns true the screen pops off the back
 * stack; otherwise the view model's error message is passed to UIUtil.showToast. Both observers
 * are bound to viewLifecycleOwner, so they stop receiving values once the view is destroyed.
 */
package com.dravoro.apiomniapps.modules.order.deliveryAddress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText

class DeliveryAddressFragment : BaseFragment() {

    companion object {
        fun newInstance() = DeliveryAddressFragment()
    }

    /**
     * viewModels scopes the view model to this fragment, so its init, which posts the saved
     * address, runs once per fragment instance and survives configuration changes.
     */
    private val mViewModel by viewModels<DeliveryAddressViewModel>()
    private var deliveryAddress: DeliveryAddress? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.delivery_address_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout is already inflated by onCreateView here, so each init step can use
        // requireView.
        initUi()
        initObservers()
        initListeners()
    }


    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val navController = findNavController()
        // The toolbar's navigation button and title now follow the current navigation destination.
        toolbar.setupWithNavController(navController)
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnUpdate).setOnClickListener {
            // Texts are read at click time, so edits made after the prefill are used; they are not
            // trimmed, so a field of only spaces counts as filled.
            val address = requireView().findViewById<TextInputEditText>(R.id.etAddress).text.toString()
            val city = requireView().findViewById<TextInputEditText>(R.id.etCity).text.toString()
            val state = requireView().findViewById<TextInputEditText>(R.id.etState).text.toString()
            val zipCode = requireView().findViewById<TextInputEditText>(R.id.etZipCode).text.toString()


            // A false result means validate has already posted a message, and the screen stays. A
            // true result means the upload was only started, so popping back does not wait for the
            // server.
            if (mViewModel.validate(address, city, state, zipCode)) {
                findNavController().popBackStack()
            }
        }
    }

    private fun initObservers() {
        mViewModel.error.observe(viewLifecycleOwner) {
            it?.let {
                UIUtil.showToast(requireContext(), it)
            }
        }
        // A null value, as when the user has no saved address, leaves the fields empty.
        mViewModel.deliveryAddress.observe(viewLifecycleOwner) {

            it?.let {

                requireView().findViewById<TextInputEditText>(R.id.etAddress).setText(it.address)
                requireView().findViewById<TextInputEditText>(R.id.etCity).setText(it.city)
                requireView().findViewById<TextInputEditText>(R.id.etState).setText(it.state)
                requireView().findViewById<TextInputEditText>(R.id.etZipCode).setText(it.zipCode)
            }

        }

    }
}

/*
 * Shows a vehicle details form for curbside pickup, filled in from the view model's vehicleInfo,
 * and hands the five field texts to the view model's validate when the update button is tapped.
 * onViewCreated sets up the toolbar, then the observers, then the click listener. Every observer
 * is bound to viewLifecycleOwner, so it stops when the view is destroyed. The screen leaves the
 * back stack only when validate returns true. Otherwise the view model posts a message to error,
 * and this fragment shows it as a toast.
 */
package com.dravoro.apiomniapps.modules.order.curbside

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
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText

class CurbSideInformationFragment : BaseFragment() {

    companion object {
        fun newInstance() = CurbSideInformationFragment()
    }

    /**
     * The viewModels() delegate scopes the view model to this fragment, so it survives
     * configuration changes and its init seeds vehicleInfo only once.
     */
    private val mViewModel: CurbSideInformationViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.curb_side_information_fragment, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservers()
        initListeners()
    }


    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())
    }


    override fun initListeners() {
        // The fields are read on each tap, so validate always gets the current text;
        // additionalInfo may be empty because validate never checks it.
        requireView().findViewById<CCButton>(R.id.btnUpdate).setOnClickListener {
            val make =
                requireView().findViewById<TextInputEditText>(R.id.etMake).text.toString()
            val model =
                requireView().findViewById<TextInputEditText>(R.id.etModel).text.toString()
            val year =
                requireView().findViewById<TextInputEditText>(R.id.etYear).text.toString()
            val color =
                requireView().findViewById<TextInputEditText>(R.id.etColor).text.toString()
            val additionalInfo =
                requireView().findViewById<TextInputEditText>(R.id.etAdditionalInfo).text.toString()
            val isValidate = mViewModel.validate(make, model, year, color, additionalInfo)
            if (isValidate) {
                // On a failed check the fragment stays open, and the message reaches the user
                // through the error observer instead.
                findNavController().popBackStack()
            }
        }
    }

    private fun initObservers() {
        // Observe the error LiveData
        mViewModel.error.observe(viewLifecycleOwner) {
            it?.let {
                UIUtil.showToast(requireContext(), it)
            }
        }

        mViewModel.vehicleInfo.observe(viewLifecycleOwner) {
            // The value is null when the user has no saved vehicle, and the fields are then left
            // unchanged; a recreated view is given the last held value again.
            it?.let {
                requireView().findViewById<TextInputEditText>(R.id.etMake)
                    .setText(it.make)
                requireView().findViewById<TextInputEditText>(R.id.etModel)
                    .setText(it.model)
                requireView().findViewById<TextInputEditText>(R.id.etYear)
                    .setText(it.year)
                requireView().findViewById<TextInputEditText>(R.id.etColor)
                    .setText(it.color)
                requireView().findViewById<TextInputEditText>(R.id.etAdditionalInfo)
                    .setText(it.additionalInfo)
            }
        }

    }

}

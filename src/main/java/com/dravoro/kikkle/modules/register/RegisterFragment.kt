/*
 * Registration screen that sends the form values to its view model when the register button is
 * pressed, then reacts to that view model's live data. Loading toggles a progress indicator,
 * errors show a toast or an alert, and a successful login hands off to the authentication
 * activity's user flow. The view model is created in onCreateView, so initUi and initListeners,
 * which onViewCreated calls later, can use it.
 */
package com.dravoro.kikkle.modules.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.AuthenticationActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText
import androidx.lifecycle.ViewModelProvider

class RegisterFragment : BaseFragment() {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives view recreation
     * while the fragment exists.
     */
    private lateinit var mViewModel: RegisterViewModel

    companion object {
        fun newInstance() = RegisterFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mViewModel = ViewModelProvider(this)[RegisterViewModel::class.java]
        return inflater.inflate(R.layout.register_fragment, container, false)
    }

    override fun initUi() {
        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are not
        // stacked up when the view is rebuilt.
        mViewModel.isLoading().observe(viewLifecycleOwner) {
            if(it) showProcessing()
            else hideProcessing()
        }

        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.exception.observe(viewLifecycleOwner) { exception ->
            exception.contentIfNotHandledOrReturnNull?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        }
        mViewModel.userLoggedIn.observe(viewLifecycleOwner){
            // Comparing with true also skips a null or false value, so only the first delivery of
            // a true login hides the keyboard and navigates.
            if(it.contentIfNotHandledOrReturnNull==true) {
                hideKeyboard()
                (activity as? AuthenticationActivity)?.showUserFlow()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    override fun initListeners() {
        // Field values are read when the button is clicked. Nothing is checked here, and empty
        // fields reach register as empty strings.
        requireView().findViewById<CCButton>(R.id.btnRegister).setOnClickListener {
            val firstName = requireView().findViewById<TextInputEditText>(R.id.etFirstName).text.toString()
            val lastName = requireView().findViewById<TextInputEditText>(R.id.etLastName).text.toString()
            val email = requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString()
            val phone = requireView().findViewById<TextInputEditText>(R.id.etPhone).text.toString()
            val password = requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString()
            val rePassword = requireView().findViewById<TextInputEditText>(R.id.etConfirmPassword).text.toString()
            val isChecked = requireView().findViewById<SwitchCompat>(R.id.swTermsAndConditions).isChecked

            mViewModel.register(firstName, lastName, email, phone, password, rePassword, isChecked)
        }

        requireView().findViewById<CCButton>(R.id.btnAlreadyHaveAnAccountText).setOnClickListener {
            // Pops back to the previous destination in the navigation graph instead of opening a
            // new one.
            findNavController().navigateUp()
        }
    }

}

/*
 * Screen that lets a user set a new password. The user name comes from the fragment arguments, and
 * the two typed passwords must match before the view model is asked to change it. The view model's
 * LiveData then drive the progress indicator, toasts, an error alert and, on success, navigation
 * back. The view model is created in onCreateView, so initUi and initListeners, called from
 * onViewCreated, can rely on it being set.
 */
package com.dravoro.apiomniapps.modules.changePassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText

class ChangePasswordFragment : BaseFragment() {

    companion object {
        fun newInstance() = ChangePasswordFragment()
    }

    private lateinit var mViewModel: ChangePasswordViewModel
    private var userName :String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the view model and any request it has started outlive
        // configuration changes but not removal of the fragment.
        mViewModel = ViewModelProvider(this)[ChangePasswordViewModel::class.java]
        return inflater.inflate(R.layout.change_password_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUi()
        initListeners()
    }

    override fun initUi() {
        // Null when the argument is absent; changePassword then rejects every attempt with the
        // invalid-password toast.
        userName = arguments?.get("userName") as String?

        mViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }
        mViewModel.error.observe(viewLifecycleOwner){ errorMessage ->
            UIUtil.showToast(requireContext(), errorMessage)
        }
        // An alert is shown only when the Event yields content; a null result skips it.
        mViewModel.exception.observe(viewLifecycleOwner){ event ->
            event.getContentIfNotHandledOrReturnNull()?.let {errorMessage->
                UIUtil.showOKAlert(requireContext() , "Error" , errorMessage,null)
            }
        }

        // Only a true result reacts; a false result leaves the user on this screen with no
        // message.
        mViewModel.isPasswordUpdated.observe(viewLifecycleOwner){
            if(it == true){
                UIUtil.showToast(requireContext() , "Successfull")
                findNavController().navigateUp()
            }
        }

    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnCancel).setOnClickListener {

        }
        requireView().findViewById<CCButton>(R.id.btnUpdate).setOnClickListener {
            // Both fields are read at click time, so the values are whatever is typed when Update
            // is pressed.
            val password = requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString()
            val confirmPassword = requireView().findViewById<TextInputEditText>(R.id.etConfirmPassword).text.toString()
            changePassword(password,confirmPassword)
        }
    }

    private fun changePassword(newPassword :String, confirmPassword :String){
        // Both checks must pass. For example, "abc" and "abd" fail the equality test and show the
        // toast, as does any input while userName is null. Two matching empty strings do pass.
        if (userName!=null && confirmPassword == newPassword){

            // userName was checked just above, but it is a mutable property, so Kotlin cannot
            // smart-cast it and the !! is needed.
            mViewModel.changePassword(userName!!, newPassword)
        }else{
            UIUtil.showToast(requireContext() , "Invalid password")
        }


    }


}

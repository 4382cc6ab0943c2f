/*
 * Drives a two-step account check: the user confirms a phone number or email address, receives a
 * verification code, enters it, and on success moves to the change-password screen with the
 * confirmed user name. The fragment keeps no flow state of its own. It turns button taps into
 * view-model calls and reacts to the view model's LiveData by switching between the contact-input
 * panel and the code-input panel. Each time it resumes, it asks the view model to reset its flags
 * and reload the signed-in customer, which refills the fields through the user observer.
 */
package com.dravoro.apiomniapps.modules.authenticateUser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText

class AuthenticateUserFragment : BaseFragment() {

    companion object {
        fun newInstance() = AuthenticateUserFragment()
    }

    /**
     * Created in onCreateView, so it is ready before onViewCreated wires observers and listeners
     * to it.
     */
    private lateinit var mViewModel : AuthenticateUserViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same instance outlives view recreation while the
        // fragment itself lives.
        mViewModel = ViewModelProvider(this)[AuthenticateUserViewModel::class.java]
        return inflater.inflate(R.layout.authenticate_user_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    override fun initUi() {
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and, when
        // the view is rebuilt, re-attached and handed each LiveData's latest value.
        mViewModel.isLoading().observe(viewLifecycleOwner){ isLoading ->
            if (isLoading == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        mViewModel.error.observe(viewLifecycleOwner){ error ->
            UIUtil.showToast(requireContext(), error)
        }

        // Shows an alert only when the event yields content; a null result shows nothing.
        mViewModel.exception.observe(viewLifecycleOwner){ exceptionEvent ->
            exceptionEvent.getContentIfNotHandledOrReturnNull()?.let { exceptionMsg ->
                UIUtil.showOKAlert(requireContext(), "Error", exceptionMsg, null)
            }
        }

        // resetValues posts null here, and the let skips it so the fields are left as they are.
        mViewModel.user.observe(viewLifecycleOwner){ user ->
            user?.let {
                setupAuthenticationFields(user)
            }
        }

        mViewModel.isVerificationCodeSent.observe(viewLifecycleOwner){ isVerificationCodeSent ->
            if (isVerificationCodeSent == true) {
                showVerifyCodeFields()
            }
        }

        // The flag is reset to false right after navigating, so a re-attached observer does not
        // navigate again on a stale true value.
        mViewModel.isVerificationTokenVerified.observe(viewLifecycleOwner){ isVerificationTokenVerified ->
            if (isVerificationTokenVerified == true) {
                // Move to Change Password Screen.
                navigateToChangePassword()
            }
        }
    }

    private fun navigateToChangePassword() {
        // Built before resetValues runs, because that call clears userName to an empty string.
        val bundle = bundleOf("userName" to mViewModel.userName)
        findNavController().navigate(R.id.action_authenticateUserFragment_to_changePasswordFragment, bundle)

        // Reset Values
        resetValues()
    }

    private fun resetValues() {
        mViewModel.resetValues()
        hideVerifyCodeFields()
    }

    override fun initListeners() {
        // Click Listener for Phone
        requireView().findViewById<CCButton>(R.id.btnPhone).setOnClickListener { view ->
            val userName = requireView().findViewById<TextInputEditText>(R.id.etPhone).text.toString()
            // The second argument is stored as the channel the verification code is sent through.
            mViewModel.verifyUserName(userName, "phone")
        }
        // Click Listener for Email
        requireView().findViewById<CCButton>(R.id.btnEmail).setOnClickListener { view ->
            val userName = requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString()
            mViewModel.verifyUserName(userName, "email")
        }

        requireView().findViewById<CCButton>(R.id.btnVerifyCode).setOnClickListener {
            // Stays -1, giving "-1", until verifyUserName has stored an id taken from the current
            // user.
            val userId = mViewModel.userId.toString()
            val verificationToken = requireView().findViewById<TextInputEditText>(R.id.etVerifyCode).text.toString()
            mViewModel.verifyCode(userId, verificationToken)
        }
    }

    private fun showVerifyCodeFields() {
        requireView().findViewById<LinearLayout>(R.id.llInputFieldsVisibility).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llVerificatonCodeVisibility).visibility = View.VISIBLE
    }

    private fun hideVerifyCodeFields() {
        requireView().findViewById<LinearLayout>(R.id.llInputFieldsVisibility).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llVerificatonCodeVisibility).visibility = View.GONE
    }

    private fun setupAuthenticationFields(user: Customer) {
        // Only an exact "Verified" status keeps the field's compound drawables; any other value,
        // including null, removes them.
        if (user.emailStatus != "Verified") {
            requireView().findViewById<TextInputEditText>(R.id.etEmail).setCompoundDrawables(null, null, null, null)
        }

        if (user.phoneStatus != "Verified") {
            requireView().findViewById<TextInputEditText>(R.id.etPhone).setCompoundDrawables(null, null, null, null)
        }

        requireView().findViewById<TextInputEditText>(R.id.etEmail).setText(user.emailAddress)
        requireView().findViewById<TextInputEditText>(R.id.etPhone).setText(user.phoneNumber)
    }

    override fun onResume() {
        super.onResume()
        // reset reloads the current user, which refills the email and phone fields through the
        // user observer; the code field is cleared here because nothing else clears it.
        mViewModel.reset()
        requireView().findViewById<TextInputEditText>(R.id.etVerifyCode).text?.clear()
    }
}

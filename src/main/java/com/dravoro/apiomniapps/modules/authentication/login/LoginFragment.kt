/*
 * Drives a login screen and a password reset or first-time password setup flow by observing
 * LiveData on LoginViewModel and reacting with view changes and dialogs. The Next button first
 * sends the username for verification and, once the view model reports it verified, sends username
 * and password to log in. Forgot password opens a chain of dialogs: choose phone or email, enter
 * the identifier, enter the code that was sent, then enter a new password. Each step calls the
 * view model, and an observer opens the next dialog when the view model publishes the result. The
 * fragment keeps the identifier in userName while the view model holds userId and channel, and
 * resetValues clears this shared state when a flow ends or is cancelled.
 */
package com.dravoro.apiomniapps.modules.authentication.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.AuthenticationActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertChangePasswordAlert
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction.Type
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.Pair

class LoginFragment : BaseFragment() {
    companion object {
        /**
         * Creates the fragment with no arguments; all its state comes from the view model and user
         * input.
         */
        fun newInstance() = LoginFragment()
    }

    /**
     * Scoped to this fragment by ViewModelProvider(this), so it survives configuration changes
     * with the fragment; being lateinit, it must be set in onCreateView before initUi reads it.
     */
    private lateinit var mViewModel: LoginViewModel
    private var customer: Customer? = null
    /**
     * Email or phone typed into the reset dialogs; changePassword sends it with the new password
     * and does nothing while it is null.
     */
    private var userName: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // provide view-model
        mViewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before click listeners; both use requireView, which only works
        // once the view exists, as it does here.
        initUi()
        initListeners()
    }

    @SuppressLint("SetTextI18n")
    override fun initUi() {
        // LiveData replays its current value to a new observer, so a true left here would reopen
        // the code dialog when the view is recreated; resetValues sets it back to false, which
        // prevents that.
        mViewModel.isVerificationCodeSent.observe(viewLifecycleOwner) { isSent ->
            if (isSent == true) {
                showVerifyCodeAlert()
            }
        }
        // Switches between the two login steps: hidden password and Next until the username is
        // verified, then visible password and Login; the Next click handler reads the same value
        // to choose between verify and login.
        mViewModel.isUsernameVerified.observe(viewLifecycleOwner) { isVerified ->
            if (isVerified) {
                requireView().findViewById<TextInputLayout>(R.id.llPassword).visibility =
                    View.VISIBLE
                requireView().findViewById<CCButton>(R.id.btnNext).text = "Login"
            } else {
                requireView().findViewById<TextInputLayout>(R.id.llPassword).visibility =
                    View.GONE
                requireView().findViewById<CCButton>(R.id.btnNext).text = "Next"
            }
        }
        mViewModel.isVerificationTokenVerified.observe(viewLifecycleOwner) { verification ->
            val (isTokenVerified, isPasswordSet) = verification
            // The pair is (token verified, password already set): (true, true) opens the
            // change-password dialog, (true, false) the set-password dialog, and (false, anything)
            // shows nothing; resetValues posts (false, false).
            if (isTokenVerified && isPasswordSet) {
                showChangePasswordAlert()
            } else if (isTokenVerified) {
                showSetPasswordAlert()
            }
        }
        mViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }
        mViewModel.userLoggedIn.observe(viewLifecycleOwner) { isLoggedIn ->
            if (isLoggedIn == true) {
                // Safe cast: if the host is not AuthenticationActivity, the login is not forwarded
                // and this screen stays.
                val authenticationActivity = activity as? AuthenticationActivity
                authenticationActivity?.showUserFlow()
            }
        }
        mViewModel.loginException.observe(viewLifecycleOwner) { event ->
            val errorMessage = event.contentIfNotHandledOrReturnNull
            if (errorMessage != null && errorMessage.isNotEmpty()) {
                UIUtil.showOKAlert(requireContext(), "Error", errorMessage, null)
            }
        }
        mViewModel.isPasswordUpdated.observe(viewLifecycleOwner) { isUpdated ->
            if (isUpdated == true) {
                UIUtil.showToast(requireContext(), "Successfull")
                // Clears the reset flow state after a successful change so the reset dialogs are
                // not reopened.
                resetValues()
            }
        }
        mViewModel.isUserPasswordSet.observe(viewLifecycleOwner) { event ->
            val isPasswordSet = event.contentIfNotHandledOrReturnNull
            // Only an explicit false starts the set-password flow; null (already consumed) and
            // true do nothing.
            if (isPasswordSet != null && !isPasswordSet) {
                showSetPasswordMethodAlert()
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnNext).setOnClickListener {
            // check if username is verified
            if (mViewModel.isUsernameVerified.value == true) {
                mViewModel.login(
                    requireView().findViewById<TextInputEditText>(R.id.etUserName).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString()
                )
            } else {
                // verify username
                mViewModel.verify(
                    requireView().findViewById<TextInputEditText>(R.id.etUserName).text.toString()
                )
            }
        }
        requireView().findViewById<CCButton>(R.id.btnRegister).setOnClickListener {
            findNavController().navigate(R.id.action_loginFragment_to_registerFragment)
        }
        requireView().findViewById<CCButton>(R.id.btnForgotPassword).setOnClickListener {
            // Starts the reset chain: method choice, then identifier, code and new password.
            showSelectResetMethodAlert()
        }
    }

    private fun resetValues() {
        // Assigning value updates synchronously and requires the main thread, while postValue
        // queues the change to the main thread, so the last two LiveData fields update only after
        // this method returns.
        mViewModel.isUserForPasswordVerified.value = null
        mViewModel.isVerificationCodeSent.value = false
        mViewModel.isPasswordUpdated.postValue(false)
        mViewModel.isVerificationTokenVerified.postValue(Pair(false, false))
        mViewModel.userId = null
        mViewModel.channel = null
        userName = null
    }

    /**
     * Asks the view model to check the identifier on the given channel; the code dialog opens only
     * when isVerificationCodeSent later turns true.
     */
    private fun verifyUser(username: String, channel: String) {
        mViewModel.verifyUser(username, channel)
    }

    private fun sendVerificationCode(userId: String, channel: String) {
        this.mViewModel.sendVerificationCode(userId, channel)
    }

    private fun verifyAuthenticationToken(verificationToken: String) {
        // Without a userId from the view model, the entered code is dropped with no message.
        if (mViewModel.userId != null) {
            mViewModel.verifyCode(mViewModel.userId!!, verificationToken)
        }
    }

    private fun changePassword(newPassword: String?) {
        // Uses the identifier from the email or phone dialog, not the login username field.
        if (userName != null && newPassword != null) {
            mViewModel.changePassword(userName!!, newPassword)
        }
    }

    private fun showEmailAlert() {
        ("Verify Email").let { title ->
            val alert = CCAlertTextFieldDialog(
                context = requireContext(),
                title = title,
                hint = "Email",
                positiveAction =
                CCDialogAction(title = "Send Code") { dialog, value ->
                    mViewModel.channel = "email"
                    // Stores the entered email for the later changePassword call; channel is set
                    // to "email" just above, so the !! on it cannot fail.
                    userName = value
                    verifyUser(userName!!, channel = mViewModel.channel!!)
                    dialog.dismiss()
                },
                neutralAction =
                CCDialogAction(title = "Reset Using Phone") { dialog, _ ->
                    showPhoneAlert()
                    // Opens the phone dialog before dismissing this one, so the user switches
                    // channel without restarting the chain.
                    dialog.dismiss()
                },
                negativeAction =
                CCDialogAction(
                    title = "Cancel",
                    type = Type.cancel,
                    handler = LoginFragmentShowEmailAlertDialogClosure3
                )
            )
            // Disabled so the dialog closes only through its buttons, each of which advances,
            // switches or cancels the flow.
            alert.setCanceledOnTouchOutside(false)
            alert.show()
            // Clearing these flags lets the dialog window take focus and work with the input
            // method, and the soft input mode asks for the keyboard to show, so the user can type
            // into the field at once.
            alert.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            alert.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun showPhoneAlert() {
        ("Verify Phone").let { title ->
            val alert = CCAlertTextFieldDialog(
                context = requireContext(),
                title = title,
                hint = "Phone",
                positiveAction =
                CCDialogAction(title = "Send Code") { dialog, value ->
                    userName = value
                    // Same as the email dialog but with channel "phone"; storing userName before
                    // channel makes no difference, since both are set before verifyUser.
                    mViewModel.channel = "phone"
                    verifyUser(userName!!, channel = mViewModel.channel!!)
                    dialog.dismiss()
                },
                neutralAction =
                CCDialogAction(title = "Reset Using Email") { dialog, _ ->
                    showEmailAlert()
                    dialog.dismiss()
                },
                negativeAction =
                CCDialogAction(
                    title = "Cancel",
                    type = Type.cancel,
                    handler = LoginFragmentShowPhoneAlertDialogClosure3
                )
            )
            alert.setCanceledOnTouchOutside(false)
            alert.show()
            alert.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            alert.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun showSelectResetMethodAlert() {

        ("Reset Password").let { title ->
            ("Please verify your identity using one of the two methods below. You can change your password, once your identity has been verified.").let { message ->
                val alert = CCAlertDialog(
                    context = requireContext(),
                    title = title,
                    message = message,
                    positiveAction =
                    CCDialogAction(title = "Phone") { dialog, _ ->
                        showPhoneAlert()
                        dialog.dismiss()
                    },
                    negativeAction =
                    CCDialogAction(title = "Email") { dialog, _ ->
                        showEmailAlert()
                        dialog.dismiss()
                    }
                )
                // Same two buttons as showSetPasswordMethodAlert; only the title and message
                // differ.
                alert.setCanceledOnTouchOutside(false)
                alert.show()
            }
        }
    }

    /**
     * Shown when the view model reports the user has no password; it leads into the same phone or
     * email verification chain as a reset.
     */
    private fun showSetPasswordMethodAlert() {
        val title = "Set Password"
        val message =
            "Your password is not set, Please verify your identity using one of these two methods."
        val alert = CCAlertDialog(
            context = requireContext(),
            title = title,
            message = message,
            positiveAction =
            CCDialogAction(title = "Phone") { dialog, _ ->
                showPhoneAlert()
                dialog.dismiss()
            },
            negativeAction =
            CCDialogAction(title = "Email") { dialog, _ ->
                showEmailAlert()
                dialog.dismiss()
            }
        )
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    private fun showVerifyCodeAlert() {
        ("Verification Code").let { title ->
            ("Verify Code").let { hint ->
                val alert = CCAlertTextFieldDialog(
                    context = requireContext(),
                    title = title,
                    hint = hint,
                    positiveAction =
                    CCDialogAction(title = "Verify") { dialog, value ->
                        verifyAuthenticationToken(value)
                        // The entered code goes to verifyCode with the stored userId, and the
                        // outcome arrives through isVerificationTokenVerified.
                        dialog.dismiss()
                    },
                    neutralAction =
                    CCDialogAction(title = "Resend Code") { dialog, _ ->
                        sendVerificationCode(mViewModel.userId!!, mViewModel.channel!!)
                        dialog.dismiss()
                    },
                    negativeAction =
                    CCDialogAction(
                        title = "Cancel",
                        type = Type.cancel
                    ) { dialog, _ ->
                        resetValues()
                        // Cancel clears the flow state, so isVerificationCodeSent becomes false
                        // and the dialog is not reopened by the observer.
                        dialog.dismiss()
                    }
                )
                alert.setCanceledOnTouchOutside(false)
                alert.show()
                alert.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                )
                alert.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
    }

    /**
     * Used when the token is verified and a password already exists; the dialog hands a single
     * value to changePassword.
     */
    private fun showChangePasswordAlert() {
        ("Change Password").let { title ->
            ("Password").let { hint1 ->
                ("Confirm password").let { hint2 ->
                    val alert = CCAlertChangePasswordAlert(
                        context = requireContext(),
                        title = title,
                        hint1 = hint1,
                        hint2 = hint2,
                        positiveAction =
                        CCDialogAction(title = "Update") { dialog, value ->
                            changePassword(value)
                            // The update result arrives through isPasswordUpdated, whose observer
                            // shows a toast and resets the state.
                            dialog.dismiss()
                        },
                        negativeAction =
                        CCDialogAction(title = "Cancel") { dialog, _ ->
                            resetValues()
                            dialog.dismiss()
                        }
                    )
                    alert.show()
                    alert.window?.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    )
                    alert.setCanceledOnTouchOutside(false)
                }
            }
        }
    }

    /**
     * Differs from showChangePasswordAlert only in its title; both end in changePassword and both
     * cancel into resetValues.
     */
    private fun showSetPasswordAlert() {
        ("Set Password").let { title ->
            ("Password").let { hint1 ->
                ("Confirm password").let { hint2 ->
                    val alert = CCAlertChangePasswordAlert(
                        context = requireContext(),
                        title = title,
                        hint1 = hint1,
                        hint2 = hint2,
                        positiveAction =
                        CCDialogAction(title = "Update") { dialog, value ->
                            changePassword(value)
                            dialog.dismiss()
                        },
                        negativeAction =
                        CCDialogAction(title = "Cancel") { dialog, _ ->
                            resetValues()
                            dialog.dismiss()
                        }
                    )
                    alert.setCanceledOnTouchOutside(false)
                    alert.show()
                    alert.window?.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    )
                }
            }
        }
    }
}

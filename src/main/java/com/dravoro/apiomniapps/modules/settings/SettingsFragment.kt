/*
 * Shows the account settings screen: the customer's name, email, photo and points, three opt-in
 * switches (email, SMS, notifications), and links to sub-screens and logout. initUi asks
 * SettingsViewModel for data keyed by the selected store's id, and initObservers binds the
 * resulting LiveData to the views. Each switch tap sends all three switch states back through
 * updateAccountPreference. On resume, a scanned pair of store and order ids left in the back stack
 * entry's saved state is passed to StoresViewModel, and its showScannedOrder event makes
 * UserActivity open that order.
 */
package com.dravoro.apiomniapps.modules.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.UserActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.kikkle.modules.settings.SettingsViewModel
import com.dravoro.kikkle.modules.stores.StoresViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.customer.AccountCustomer
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.models.customer.CustomerSummary
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.omniui.views.utils.ImageUtils
import de.hdodenhof.circleimageview.CircleImageView

class SettingsFragment : BaseFragment() {

    /**
     * Assigned in onCreateView before any other use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mViewModel: SettingsViewModel
    /**
     * Created lazily on first access and scoped to this fragment, so it lives as long as the
     * fragment, not the activity.
     */
    private val mStoresViewModel: StoresViewModel by viewModels<StoresViewModel>()

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Created here, before the view exists, because initUi in onViewCreated calls into it
        // straight away.
        mViewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)

        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi starts the requests before initObservers attaches observers, which is fine
        // because LiveData hands its latest value to an observer when it attaches. initListeners
        // runs after the view exists, since every lookup uses requireView().
        initUi()
        initObservers()
        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // The value is a Pair whose first item is the store external id and second the order
        // external id, which is the order onSaleScan expects.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<String, String>>(
            "scannedOrderInfo"
        )?.observe(viewLifecycleOwner) { result ->
            // Consume the scanned result so it is handled only once
            findNavController().currentBackStackEntry?.savedStateHandle?.let { handle ->
                handle.remove<Pair<String, String>>("scannedOrderInfo")
            }

            onSaleScan(result.first, result.second)
        }
    }

    private fun onSaleScan(storeExternalId: String, orderExternalId: String) {
        // Both ids must be non-empty; for example ("", "A12") is ignored and nothing is requested.
        if (storeExternalId != "" && orderExternalId != "") {
            mStoresViewModel.getAccountByExternalId(storeExternalId, orderExternalId)
        }
    }

    override fun initUi() {

        // The current user, which feeds the switch states through the user observer, is only
        // requested while in store. Outside a store the preferences block holding those switches
        // is hidden below. With no selected store, nothing is requested here.
        if (CCAppManager.shared().isInStore) {
            CCAppManager.shared().selectedStore?.let {
                mViewModel.getCurrentUser(it.id)
            }
        }

        CCAppManager.shared().selectedStore?.let {
            mViewModel.getUserSummary(it.id)
            mViewModel.getAccountCapabilities(it.id)
        }

        if (!CCAppManager.shared().isInStore) {
            requireView().findViewById<LinearLayout>(R.id.llPreferencesVisibility).visibility =
                View.GONE
        }

    }

    private fun initObservers() {

        // Comparing with true treats a null value as not loading, so the progress indicator is
        // hidden.
        mViewModel.isLoading().observe(viewLifecycleOwner, {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        })

        mViewModel.getError().observe(viewLifecycleOwner, { errorMessage ->
            UIUtil.showToast(requireContext(), errorMessage)
        })

        // Only event content that has not been handled yet is acted on, so observing again on a
        // new view does not repeat the navigation.
        mStoresViewModel.showScannedOrder.observe(viewLifecycleOwner, { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // The safe cast means nothing happens when the host activity is not a
                // UserActivity.
                val userActivity = activity as? UserActivity
                userActivity?.moveToScannedOrder(it.first, it.second)
            }
        })

        mStoresViewModel.exception.observe(viewLifecycleOwner, { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        })

        mViewModel.exception.observe(viewLifecycleOwner, { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        })

        // A null customer leaves the switches as they are.
        mViewModel.user.observe(viewLifecycleOwner, { customer: AccountCustomer? ->
            customer?.let {
                showAccountPreference(customer)
            }
        })

        mViewModel.customer.observe(viewLifecycleOwner, { customer: Customer? ->
            customer?.let {
                requireView().findViewById<CCTextView>(R.id.tvName).text =
                    "${customer.firstName} ${customer.lastName}".capitalize()
                requireView().findViewById<CCTextView>(R.id.tvEmail).text = customer.emailAddress
                // The image is loaded only for a non-empty URL; otherwise imgPerson keeps whatever
                // the layout set.
                if (!customer.profileImage.isNullOrEmpty())
                    ImageUtils.loadImage(
                        requireContext(),
                        customer.profileImage,
                        requireView().findViewById(R.id.imgPerson)
                    )
            }
        })

        mViewModel.userSummary.observe(viewLifecycleOwner, { summary: CustomerSummary? ->
            summary?.let {
                requireView().findViewById<CCTextView>(R.id.tvPoints).text =
                    "Points: ${it.points}"
            }
        })

        mViewModel.accountCapabilities.observe(viewLifecycleOwner, { event ->
            event.contentIfNotHandledOrReturnNull?.let {

                // This only ever makes the button visible; a false flag leaves its visibility
                // untouched.
                if (it.flexibleAccounts) {
                    requireView().findViewById<LinearLayout>(R.id.btnFlexAccounts).visibility =
                        View.VISIBLE
                }
            }
        })

    }

    override fun initListeners() {
        // A click listener is used instead of a checked-change listener, so setting isChecked in
        // code in showAccountPreference does not send an update. By the time the click fires,
        // isChecked already holds the new state.
        requireView().findViewById<SwitchCompat>(R.id.swEmail).setOnClickListener {
            if (requireView().findViewById<SwitchCompat>(R.id.swEmail).isChecked == true) {
                updateAccountPreference("email", true)
            } else {
                updateAccountPreference("email", false)
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.swSms).setOnClickListener {
            if (requireView().findViewById<SwitchCompat>(R.id.swSms).isChecked == true) {
                updateAccountPreference("sms", true)
            } else {
                updateAccountPreference("sms", false)
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.swNotifications).setOnClickListener {

            if (requireView().findViewById<SwitchCompat>(R.id.swNotifications).isChecked == true) {
                updateAccountPreference("notifications", true)
            } else {
                updateAccountPreference("notifications", false)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.btnFlexAccounts).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_flexAccountsFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.btnPaymentMethods).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_paymentMethodsFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.btnChangePassword).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_change_password_nav_graph)
        }

        requireView().findViewById<LinearLayout>(R.id.btnAbout).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_aboutFragment)
        }

        requireView().findViewById<LinearLayout>(R.id.btnLogout).setOnClickListener {
            showLogoutDialog()
        }

        requireView().findViewById<ConstraintLayout>(R.id.clProfileCard).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_profileFragment)
        }


        requireView().findViewById<CircleImageView>(R.id.imgQRCode).setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_QRCodeFragment)
        }
    }

    /**
     * Sends a complete set of three flags: the tapped channel gets value, and the other two are
     * read from their switches. For example, turning SMS off while email is on and notifications
     * are off sends (id, true, false, false). An unknown channel, or no selected store, sends
     * nothing.
     */
    private fun updateAccountPreference(channel: String, value: Boolean) {
        when (channel) {
            "email" -> {
                CCAppManager.shared().selectedStore?.let {
                    mViewModel.updateAccountPreference(
                        it.id,
                        value,
                        requireView().findViewById<SwitchCompat>(R.id.swSms).isChecked,
                        requireView().findViewById<SwitchCompat>(R.id.swNotifications).isChecked
                    )
                }
            }
            "sms" -> {
                CCAppManager.shared().selectedStore?.let {
                    mViewModel.updateAccountPreference(
                        it.id,
                        requireView().findViewById<SwitchCompat>(R.id.swEmail).isChecked,
                        value,
                        requireView().findViewById<SwitchCompat>(R.id.swNotifications).isChecked
                    )
                }
            }
            "notifications" -> {
                CCAppManager.shared().selectedStore?.let {
                    mViewModel.updateAccountPreference(
                        it.id,
                        requireView().findViewById<SwitchCompat>(R.id.swEmail).isChecked,
                        requireView().findViewById<SwitchCompat>(R.id.swSms).isChecked,
                        value
                    )
                }
            }
        }
    }

    private fun showAccountPreference(customer: AccountCustomer) {
        // Opt-in flags are integers, and only exactly 1 counts as on; 0 or any other value leaves
        // the switch unchecked.
        requireView().findViewById<SwitchCompat>(R.id.swEmail).isChecked =
            customer.emailOptedin == 1
        requireView().findViewById<SwitchCompat>(R.id.swSms).isChecked = customer.smsOptedin == 1
        requireView().findViewById<SwitchCompat>(R.id.swNotifications).isChecked =
            customer.notificationOptedin == 1
    }

    /**
     * The confirm button dismisses the dialog and logs out, and the cancel button only dismisses
     * it.
     */
    private fun showLogoutDialog() {

        UIUtil.showConfirmationAlert(requireContext(),
            "Confirmation",
            "Do you want to signout?",
            { dialog, _ ->
                dialog.dismiss()
                // The view model's logout runs before the activity's logout, and the activity step
                // is skipped when the host is not a UserActivity.
                mViewModel.logout()

                val userActivity = activity as? UserActivity
                userActivity?.let {
                    it.logout()
                }
            },
            { dialog, _ ->
                dialog.dismiss()
            })


    }

}

/*
 * Shows the selected store's saved payment methods in a list and drives all screen state from
 * values observed on the view model. onCreateView gets the view model and inflates the layout.
 * onViewCreated then registers observers through initUi and asks the view model for the store's
 * payment-method integration when a store is selected. Each row's delete and make-default
 * callbacks come back to this fragment, which checks the chosen method's required fields before
 * passing it with the store id to the view model. The default entry from the latest list is kept
 * in selectedPaymentMethod.
 */
package com.dravoro.apiomniapps.modules.paymentMethods

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class PaymentMethodsFragment: BaseFragment() {

    /**
     * Assigned in onCreateView, so any use before that point throws because the property is
     * lateinit.
     */
    private lateinit var mViewModel: PaymentMethodsViewModel
    /**
     * Set only when a delivered list holds an entry with isDefault. An empty list, or one with no
     * default, leaves the previous value in place.
     */
    private var selectedPaymentMethod: PaymentMethod? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing this scopes the view model to this fragment, so it outlives view recreation
        // while the fragment itself stays alive.
        mViewModel = ViewModelProvider(this)[PaymentMethodsViewModel::class.java]
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.payment_methods_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered in initUi before the load request below is made.
        initListeners()
        initUi()

        val selectedStore = CCAppManager.shared().selectedStore
        // With no selected store, nothing is requested and the screen keeps whatever the observers
        // last showed.
        if (selectedStore != null) {
            mViewModel.getPaymentMethodIntegration(selectedStore.id)
        }
    }

    override fun initListeners() {
    }

    override fun initUi() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)

        // While loading, the list and the error text are hidden. When loading ends, the list is
        // shown but the error text is left as the paymentMethods observer set it.
        mViewModel.isLoading().observe(this.viewLifecycleOwner) { loading ->
            if (loading == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        }

        // This is a separate flag for per-method actions, shown through showProcessing and
        // hideProcessing rather than the list's progress bar.
        mViewModel.isLoadingPayment.observe(this.viewLifecycleOwner) { loading ->
            if (loading == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        // Each value emitted here opens an alert, including the last value replayed to a newly
        // attached view lifecycle.
        mViewModel.getError().observe(this.viewLifecycleOwner) { error ->
            UIUtil.showOKAlert(requireContext(), "Error", error, null)
        }

        // Only a non-null result from the event wrapper opens an alert, so an event that yields
        // null shows nothing.
        mViewModel.getException().observe(this.viewLifecycleOwner) { event ->
            val errorValue = event.contentIfNotHandledOrReturnNull
            if (errorValue != null) {
                UIUtil.showOKAlert(requireContext(), "Error", errorValue, null)
            }
        }

        mViewModel.paymentMethods.observe(this.viewLifecycleOwner) { list ->
            if (list.isEmpty()) {
                // INVISIBLE keeps the list's layout space, while the empty-state message takes its
                // place visually.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text =
                    "You don't have any Payment Methods. Please Add by pressing \"Add Card\" button."
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                // A new adapter is built on each emission. Its two callbacks send a tapped row's
                // method to deletePaymentMethod and makePaymentMethodDefault.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    RVPaymentMethodsAdapter(requireContext(), list,
                        { paymentMethod: PaymentMethod ->
                            deletePaymentMethod(paymentMethod)
                        },
                        { paymentMethod: PaymentMethod ->
                            makePaymentMethodDefault(paymentMethod)
                        }
                    )
                // If several entries are default, the first in list order wins. For example, with
                // [A, B(default), C(default)], B is selected.
                val defaultPaymentMethod = list.filter { it.isDefault }
                if (defaultPaymentMethod.isNotEmpty()) {
                    selectedPaymentMethod = defaultPaymentMethod.first()
                }
            }
        }
    }

    private fun setupMenuBar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val menu = toolbar.menu
        val addCardMenuItem = menu.findItem(R.id.menu_add_card)
        addCardMenuItem.isVisible = true
    }

    /**
     * Fields are checked one by one in a fixed order. The first null field produces a single alert
     * naming it and stops, so the view model is never called with an incomplete method. The
     * checked locals are not used afterwards, and the whole paymentMethod object is forwarded.
     */
    fun makePaymentMethodDefault(paymentMethod: PaymentMethod) {
        val id = paymentMethod.id
        if (id == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get method Id", null)
            return
        }

        val holderType = paymentMethod.holderType
        if (holderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get holderType", null)
            return
        }

        val tenderType = paymentMethod.tenderType
        if (tenderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderType", null)
            return
        }

        val tenderName = paymentMethod.tenderName
        if (tenderName == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderName", null)
            return
        }

        val processor = paymentMethod.processor
        if (processor == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processor", null)
            return
        }

        val processorData = paymentMethod.processingData
        if (processorData == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processorData", null)
            return
        }

        val updatedAt = paymentMethod.updatedAt
        if (updatedAt == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get updatedAt", null)
            return
        }

        val endingIn = paymentMethod.endingIn
        if (endingIn == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get endingIn", null)
            return
        }

        // With no selected store, the call silently does nothing after all checks have passed.
        val selectedStore = CCAppManager.shared().selectedStore
        if (selectedStore != null) {
            mViewModel.makePaymentMethodDefault(paymentMethod, selectedStore.id)
        }

    }

    /**
     * Runs the same ordered null checks as makePaymentMethodDefault before asking the view model
     * to delete. The first missing field ends the call with one alert.
     */
    fun deletePaymentMethod(paymentMethod: PaymentMethod) {
        val id = paymentMethod.id
        if (id == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get method Id", null)
            return
        }

        val holderType = paymentMethod.holderType
        if (holderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get holderType", null)
            return
        }

        val tenderType = paymentMethod.tenderType
        if (tenderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderType", null)
            return
        }

        val tenderName = paymentMethod.tenderName
        if (tenderName == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderName", null)
            return
        }

        val processor = paymentMethod.processor
        if (processor == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processor", null)
            return
        }

        val processorData = paymentMethod.processingData
        if (processorData == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processorData", null)
            return
        }

        val updatedAt = paymentMethod.updatedAt
        if (updatedAt == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get updatedAt", null)
            return
        }

        val endingIn = paymentMethod.endingIn
        if (endingIn == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get endingIn", null)
            return
        }

        // Nothing is deleted when no store is selected, and no alert is shown in that case.
        val selectedStore = CCAppManager.shared().selectedStore
        if (selectedStore != null) {
            mViewModel.deletePaymentMethod(paymentMethod, selectedStore.id)
        }

    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle state to start.
         */
        fun newInstance(): PaymentMethodsFragment {
            return PaymentMethodsFragment()
        }
    }

}

/*
 * Shows a club card offer's recurring price, lists the user's saved payment methods and pays for
 * the offer with the default one. onCreateView creates the BuyClubCardViewModel. onViewCreated
 * then reads the "selectedClubCard" argument, wires the pay button, registers LiveData observers,
 * requests the selected store's payment integration and fills in the price text. The observers
 * drive the progress bar, error alerts, the payment list adapter and the active-card panel. A
 * successful payment pops two destinations off the back stack. The view model and the chosen
 * payment method are shared between the observers and the click handlers.
 */
package com.dravoro.apiomniapps.modules.clubCards.buy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class BuyClubCardFragment : BaseFragment() {

    companion object {
        fun newInstance() = BuyClubCardFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created before inflation so it exists when onViewCreated and initUi use it.
        // ViewModelProvider(this) scopes it to this fragment.
        mViewModel = ViewModelProvider(this).get(BuyClubCardViewModel::class.java)

        return inflater.inflate(R.layout.buy_club_card_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A plain cast, not a safe one: if the argument is missing or not an Offer this throws, so
        // navigation here must pass an Offer under "selectedClubCard".
        clubCard = arguments?.get("selectedClubCard") as Offer

        initListeners()
        initUi()

        // With no selected store, no integration request is sent.
        CCAppManager.shared().selectedStore?.let {
            mViewModel.getPaymentMethodIntegration(it.id)
        }

        showClubCardInfo(clubCard!!)
    }

    private fun showClubCardInfo(card: Offer) {
        // The price is passed to the converter in its string form, so a renewablePrice of 999 is
        // sent as "999".
        val amount = CurrencyUtils.convertCentsToDollar(card.extras?.renewablePrice.toString())
        // Forced non-null, so an offer without extras or validUpto crashes here. The value is used
        // as the billing period in months.
        val recurringMonth = card.extras?.validUpto!!
        // The first dollar sign is literal and the second starts the template, so an amount of
        // "9.99" shows as "$9.99".
        view!!.findViewById<CCTextView>(R.id.tvAmount).text = "$$amount"
        // Chooses the plural: 3 gives "every 3 Months", while 1, and also 0 or negative values,
        // take the singular "Month".
        if (recurringMonth > 1) {
            view!!.findViewById<CCTextView>(R.id.tvMonthInfo).text = "After that You'll be charged every ${recurringMonth} Months"
        } else {
            view!!.findViewById<CCTextView>(R.id.tvMonthInfo).text = "After that You'll be charged every ${recurringMonth} Month"
        }
    }

    private lateinit var mViewModel: BuyClubCardViewModel

    /**
     * Set only by the payment list observer, to the first default card. If a later list has no
     * default card, the earlier value stays.
     */
    private var selectedPaymentMethod: PaymentMethod? = null
    private var clubCard: Offer? = null


    /**
     * Fills the card panel with the capitalized type and the last digits, or blanks both fields
     * when no method is chosen.
     */
    private fun showActiveCardInfo() {
        if (selectedPaymentMethod != null) {
            view!!.findViewById<CCTextView>(R.id.tvType).text =
                selectedPaymentMethod?.cardInfo?.type?.capitalize()
            view!!.findViewById<CCTextView>(R.id.tvCardNumber).text =
                "ending with ${selectedPaymentMethod?.cardInfo?.displayLastDigits()}"
        } else {
            view!!.findViewById<CCTextView>(R.id.tvType).text = ""
            view!!.findViewById<CCTextView>(R.id.tvCardNumber).text = ""
        }
    }

    /**
     * Checks the required fields in a fixed order and alerts on the first missing one. When all
     * are present, it forwards with the store id unless the integration id equals -1. A null
     * integration also passes, while an id of -1 does nothing and shows no alert.
     */
    internal fun makePaymentMethodDefault(paymentMethod: PaymentMethod) {
        if (paymentMethod.id == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get method Id", null)
        } else if (paymentMethod.holderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get holderType", null)
        } else if (paymentMethod.tenderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderType", null)
        } else if (paymentMethod.tenderName == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderName", null)
        } else if (paymentMethod.processor == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processor", null)
        } else if (paymentMethod.processingData == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processorData", null)
        } else if (paymentMethod.updatedAt == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get updatedAt", null)
        } else if (paymentMethod.endingIn == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get endingIn", null)
        } else if (mViewModel.integration?.id != -1L) {
            CCAppManager.shared().selectedStore?.let {
                mViewModel.makePaymentMethodDefault(paymentMethod, it.id)
            }
        }
    }

    /**
     * Runs the same field checks as makePaymentMethodDefault. The adapter calls it as its delete
     * callback.
     */
    internal fun deletePaymentMethod(paymentMethod: PaymentMethod) {
        if (paymentMethod.id == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get method Id", null)
        } else if (paymentMethod.holderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get holderType", null)
        } else if (paymentMethod.tenderType == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderType", null)
        } else if (paymentMethod.tenderName == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get tenderName", null)
        } else if (paymentMethod.processor == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processor", null)
        } else if (paymentMethod.processingData == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get processorData", null)
        } else if (paymentMethod.updatedAt == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get updatedAt", null)
        } else if (paymentMethod.endingIn == null) {
            UIUtil.showOKAlert(requireContext(), "Error", "Unable to get endingIn", null)
        } else if (mViewModel.integration?.id != -1L) {
            CCAppManager.shared().selectedStore?.let {
                mViewModel.deletePaymentMethod(paymentMethod, it.id)
            }
        }
    }

    override fun initUi() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)

        // Loading hides the list and the error text. When loading ends, the list is shown again,
        // but tvError is left hidden; the paymentMethods observer decides whether it is shown.
        mViewModel.isLoading().observe(viewLifecycleOwner, { isLoading ->
            if (isLoading == true) {
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                view!!.findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        })

        // Payment progress is tracked apart from list loading and shown through showProcessing and
        // hideProcessing.
        mViewModel.isLoadingPayment.observe(viewLifecycleOwner, {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        })

        // LiveData re-delivers the latest value to a new observer, so this alert can appear again
        // after the view is recreated.
        mViewModel.getError().observe(viewLifecycleOwner, { message ->
            UIUtil.showOKAlert(requireContext(), "Error", message, null)
        })

        mViewModel.getException().observe(viewLifecycleOwner, {
            // An alert is shown only when the wrapper yields non-null content.
            val ex = it.getContentIfNotHandledOrReturnNull()
            if (ex != null) {
                UIUtil.showOKAlert(requireContext(), "Error", ex, null)
            }
        })

        // An empty list shows the message and hides the card panel, but selectedPaymentMethod is
        // not cleared, so the pay button can still use an earlier choice.
        mViewModel.paymentMethods.observe(viewLifecycleOwner, {
            if (it.isEmpty()) {
                view!!.findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                view!!.findViewById<CCTextView>(R.id.tvError).text = "No Payment methods"

                view!!.findViewById<LinearLayout>(R.id.llCardInfo).visibility = View.GONE
            } else {
                view!!.findViewById<LinearLayout>(R.id.llCardInfo).visibility = View.VISIBLE
                view!!.findViewById<CCTextView>(R.id.tvError).visibility = View.GONE

                // A new adapter is built on each emission. It gets the delete callback and a
                // second callback object that wraps this fragment.
                val adapter = RVBuyClubCardAdapter(requireContext(), it,
                    { paymentMethod -> deletePaymentMethod(paymentMethod) },
                    BuyClubCardFragmentInitUiClosure5x2(this)
                )
                view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

                // For a list [A, B(default), C(default)], B becomes the selected method.
                val defaultCards = it.filter { card -> card.isDefault() }
                if (defaultCards.isNotEmpty()) {
                    selectedPaymentMethod = defaultCards.first()
                }
                showActiveCardInfo()
            }
        })

        mViewModel.isPaymentSuccessful.observe(viewLifecycleOwner, {
            if (it == true) {
                // Two navigateUp calls leave both this screen and the one below it in the back
                // stack.
                findNavController().navigateUp()
                findNavController().navigateUp()
            }
        })
    }

    /**
     * The club card id is checked before the payment method. With no selected store, a click that
     * passes both checks does nothing.
     */
    override fun initListeners() {
        view!!.findViewById<CCButton>(R.id.btnPayWithCreditCard).setOnClickListener {
            if (clubCard?.id == null) {
                UIUtil.showOKAlert(requireContext(), "Error", "Club Card can't be null", null)
            } else if (selectedPaymentMethod == null) {
                UIUtil.showOKAlert(requireContext(), "Error", "Payment Method can't be null", null)
            } else {
                CCAppManager.shared().selectedStore?.let {
                    mViewModel.payWithCreditCard(
                        it.id,
                        clubCard!!.id,
                        selectedPaymentMethod!!
                    )
                }
            }
        }
    }

}

/*
 * Lets a customer buy the gift card offer passed in the fragment arguments, either for themselves
 * or as a gift to someone identified by email. Checkout reads the form, works out the amount in
 * cents, and either purchases through the view model at once or first asks it to verify the
 * recipient email. The verification result comes back through an observed event, which then either
 * starts the purchase or reveals the name fields. The view model is built in onCreate from the
 * selected store, and all observers are bound to the view lifecycle. The payment method summary is
 * refreshed from view model data and again on every resume.
 */
package com.dravoro.apiomniapps.modules.giftCards.create

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils
import com.dravoro.mobilesdk.utilities.CurrencyUtils

/**
 * Screens are wired in onViewCreated, so every helper that calls requireView must run after the
 * view exists.
 */
class CreateGiftCardFragment : BaseFragment() {
    companion object {
        fun newInstance() = CreateGiftCardFragment()
    }

    /**
     * Holds the offer image, or the store logo when the offer has none; set in showGiftCardInfo.
     */
    private  var imageUrl:String? = null
    /**
     * False means buying for self; only onPurchaseTypeChanged changes it, and every
     * purchaseGiftCard call passes it on.
     */
    private  var isPurchasingForSomeoneElse = false
    private lateinit var mViewModel: CreateGiftCardViewModel

    private var paymentMethod: PaymentMethod? = null

    private var _isEmailVerificationFailed = false

    /**
     * Read from the arguments in onViewCreated; while null, the name stays blank and each purchase
     * path does nothing.
     */
    private var giftCard: Offer? = null

    /**
     * Email most recently sent for verification. It starts empty, so the first gift checkout with
     * a non-empty email always verifies, and a repeat tap with the same email goes straight to the
     * name checks.
     */
    private var lastVerifiedEmail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! below throws if no store is selected, so a store must be chosen before this
        // fragment is created.
        val selectedStore = CCAppManager.shared().selectedStore
        mViewModel = ViewModelProvider(
            this, CreateGiftCardFragmentModelFactory(selectedStore!!, requireActivity().application)
        )[CreateGiftCardViewModel::class.java]
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.create_gift_card_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "selectedGiftcard" argument leaves giftCard null.
        giftCard = arguments?.get("selectedGiftcard") as Offer?
        initListeners()
        initObservables()
        initUi()
    }

    private fun initObservables() {
        // Keeps the stored payment method and the card summary in step with the view model
        // default.
        mViewModel.defaultPaymentMethod.observe(viewLifecycleOwner) {
            paymentMethod = it
            showPaymentMethod(it)
        }
        // Shares the processing indicator with isLoading, so whichever emits last decides whether
        // it shows.
        mViewModel.isPaymentMethodsLoading.observe(viewLifecycleOwner) {
            if (it) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }
    }

    override fun initUi() {
        showGiftCardInfo()
        mViewModel.isLoading().observe(viewLifecycleOwner, {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        })
        // Navigating up twice leaves both this screen and the one before it after a successful
        // purchase.
        mViewModel.isPaymentSuccessful.observe(viewLifecycleOwner, { isSuccess ->
            if (isSuccess == true) {
                findNavController().navigateUp()
                findNavController().navigateUp()
            }
        })
        mViewModel.validationError.observe(viewLifecycleOwner) {
            // Each event is consumed once, so a toast is not shown again when the observer
            // re-attaches.
            it.getContentIfNotHandledOrReturnNull()?.let { error ->
                UIUtil.showToast(
                    requireContext(),
                    error
                )
            }
        }
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { error ->
                UIUtil.showOKAlert(
                    requireContext(), "Error", error, null
                )
            }
        }
        // The pair's first value says whether the customer exists. The second is passed in the
        // amount position of purchaseGiftCard.
        mViewModel.isUsernameVerified.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { output ->
                if (output.first) {
                    // Recipient details are read from the form when the event arrives, not when
                    // checkout was tapped.
                    giftCard?.let { giftCard ->
                        mViewModel.purchaseGiftCard(
                            giftCard,
                            output.second,
                            requireView().findViewById<EditText>(R.id.etEmail).text.toString(),
                            requireView().findViewById<EditText>(R.id.etFirstName).text.toString(),
                            requireView().findViewById<EditText>(R.id.etLastName).text.toString(),
                            requireView().findViewById<EditText>(R.id.etNotes).text.toString(),
                            requireView().findViewById<SwitchCompat>(R.id.scNotify).isChecked,
                            isPurchasingForSomeoneElse
                        )
                    }
                } else {
                    UIUtil.showOKAlert(
                        requireContext(),
                        "Required",
                        "Customer with this account doesn't exists. Please provide some additional information.",
                        null
                    )
                    // After this, the name fields are shown empty. Because lastVerifiedEmail
                    // already matches, the next checkout with the same email checks the names
                    // instead of verifying again.
                    _isEmailVerificationFailed = true
                    showGiftItExtras()
                }
            }
        }

    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnCheckout).setOnClickListener {
            onCheckOutAction(
                requireView().findViewById<EditText>(R.id.etAmount).text.toString(),
                requireView().findViewById<EditText>(R.id.etEmail).text.toString(),
                requireView().findViewById<EditText>(R.id.etFirstName).text.toString(),
                requireView().findViewById<EditText>(R.id.etLastName).text.toString(),
                requireView().findViewById<EditText>(R.id.etNotes).text.toString(),
                requireView().findViewById<SwitchCompat>(R.id.scNotify).isChecked
            )
        }
        requireView().findViewById<CCButton>(R.id.btnSelf).setOnClickListener {
            onPurchaseTypeChanged(false)
        }
        requireView().findViewById<CCButton>(R.id.btnElse).setOnClickListener {
            onPurchaseTypeChanged(true)
        }
        // Opens the payment method list with gift cards and flex accounts excluded. The chosen
        // card is picked up in onResume.
        requireView().findViewById<ImageView>(R.id.btnPaymentMethods).setOnClickListener {
            val bundle = bundleOf(
                "showGiftCards" to false,
                "showFlexAccounts" to false
            )
            findNavController().navigate(
                R.id.action_createGiftCardFragment_to_paymentMethodsFragment,
                bundle
            )
        }
    }

    /**
     * Stores the mode first, then restyles the buttons to match it.
     */
    private fun onPurchaseTypeChanged(isSendingGift: Boolean) {
        isPurchasingForSomeoneElse = isSendingGift
        changePurchaseType(isSendingGift)

    }

    /**
     * Swaps the two button backgrounds between btnSelf and btnElse, and shows the send-gift
     * details card only in gift mode.
     */
    private fun changePurchaseType(isSendingGiftCard: Boolean) {
        if (isSendingGiftCard) {
            requireView().findViewById<CCButton>(R.id.btnSelf).background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.button_selection_background,
                    null
                )
            requireView().findViewById<CCButton>(R.id.btnElse).background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.button_white_background,
                    null
                )
            requireView().findViewById<CardView>(R.id.cvShowSendGiftcardInfo).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<CCButton>(R.id.btnElse).background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.button_selection_background,
                    null
                )
            requireView().findViewById<CCButton>(R.id.btnSelf).background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.button_white_background,
                    null
                )
            requireView().findViewById<CardView>(R.id.cvShowSendGiftcardInfo).visibility =
                View.GONE
        }
    }

    private fun showGiftCardInfo() {
        requireView().findViewById<CCTextView>(R.id.tvName).text = giftCard?.name
        // The first component is the fixed-amount flag and the third is the value in cents. A
        // fixed offer hides the amount entry card and shows the value with a leading $ after
        // cents-to-dollar conversion. Otherwise the amount entry card is shown.
        giftCard?.extras?.valueInfo()?.let { (isFixedAmount, _, value) ->
            if (isFixedAmount as Boolean) {
                requireView().findViewById<CardView>(R.id.llVewGiftFixedAmount).visibility = View.GONE
                val currencyValue = "$" + CurrencyUtils.convertCentsToDollar(value.toString())
                requireView().findViewById<LinearLayout>(R.id.llViewGiftCardFixedAmount).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvFixedAmount).text = currencyValue
            } else {
                requireView().findViewById<CardView>(R.id.llVewGiftFixedAmount).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.llVewGiftFixedAmount).visibility = View.VISIBLE
            }
        }
        imageUrl = giftCard?.extras?.imageUrl
        // The literal text "null" counts as no image, and the store logo is used instead.
        if (imageUrl.isNullOrEmpty() || imageUrl.equals("null")) {
            val store = CCAppManager.shared().selectedStore
            imageUrl = store?.extras?.general?.logo
        }

        // An image is loaded only when a non-empty URL remains; otherwise the image view keeps its
        // layout default.
        if (imageUrl != null && !CCUtils.isStringEmpty(imageUrl!!)) {
            ImageUtils.loadImage(
                requireContext(),
                imageUrl!!, requireView().findViewById<ImageView>(R.id.giftCardImageView)
            )

        }

    }

    /**
     * Validates the form and then chooses between a direct purchase, recipient verification, or a
     * purchase for someone else.
     */
    private fun onCheckOutAction(
        amount: String,
        email: String,
        firstName: String,
        lastName: String,
        notes: String,
        scNotify: Boolean
    ) {
        val valueInfo = giftCard?.extras?.valueInfo()
        // Indexes 0 and 2 of valueInfo hold the fixed-amount flag and the cent value, the same
        // layout destructured in showGiftCardInfo.
        val isFixedAmount = valueInfo?.get(0) as Boolean
        val value = valueInfo!![2] as Double
        // A fixed offer uses its own cent value as text. A variable offer converts the entered
        // dollars to cents, so entering 25 sends the cents for $25. An empty entry shows an alert
        // and stops checkout.
        val amountInCents = if (valueInfo != null) {
            if (isFixedAmount) {
                value.toString()
            } else {
                if (amount.isEmpty()) {
                    UIUtil.showOKAlert(
                        requireContext(), "Invalid Amount",
                        "Please enter valid gift card amount.", null
                    )
                    return
                } else {
                    CurrencyUtils.convertDollarsToCents(amount).toString()
                }
            }
        } else {
            ""
        }
        // In gift mode an email is required. A new email triggers verification, while the same
        // email as last time requires first and last name before purchasing.
        if (isPurchasingForSomeoneElse) {
            if (email.isEmpty()) {
                UIUtil.showOKAlert(
                    requireContext(), "Required", "Email is required",
                    null
                )
            } else if (lastVerifiedEmail == email) {
                if (firstName.isEmpty()) {
                    UIUtil.showOKAlert(
                        requireContext(), "Required", "First Name is required",
                        null
                    )
                } else if (lastName.isEmpty()) {
                    UIUtil.showOKAlert(
                        requireContext(), "Required", "Last  Name is required",
                        null
                    )
                } else {
                    giftCard?.let { giftCard ->
                        mViewModel.purchaseGiftCard(
                            giftCard, amountInCents, email,
                            firstName, lastName, notes, scNotify, isPurchasingForSomeoneElse
                        )
                    }
                }
            } else {
                // Recorded before verifying so that the next tap with this email skips
                // verification.
                lastVerifiedEmail = email
                mViewModel.verify(email, amountInCents)
            }
        } else {
            // A self purchase sends no recipient details and no notification, whatever the form
            // holds.
            giftCard?.let { giftCard ->
                mViewModel.purchaseGiftCard(
                    giftCard,
                    amountInCents,
                    null,
                    null,
                    null,
                    null,
                    false,
                    isPurchasingForSomeoneElse
                )
            }
        }
    }


    /**
     * Clears the names so the user enters fresh details for the unverified recipient.
     */
    private fun showGiftItExtras() {
        requireView().findViewById<LinearLayout>(R.id.llViewGiftItExtraInfo).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.etFirstName).setText("")
        requireView().findViewById<EditText>(R.id.etLastName).setText("")
    }

    /**
     * With no method, shows a prompt and hides the type label. With a card, shows the masked
     * ending and the label "Credit Card".
     */
    private fun showPaymentMethod(paymentMethod: PaymentMethod?) {
        requireView().findViewById<CardView>(R.id.cvPaymentMethod).visibility = View.VISIBLE
        var cardDescription = ""
        var cardType = ""
        if (paymentMethod != null) {
            // Falls back to "--" when the card's last digits are missing.
            cardDescription = if (paymentMethod.endingIn.isNullOrEmpty()) {
                "•••• --"
            } else {
                "•••• " + paymentMethod.endingIn
            }
            cardType = "Credit Card"
        } else {
            cardDescription = "Please select a payment method."
        }
        if (cardType.isNotEmpty()) {
            requireView().findViewById<CCTextView>(R.id.tvPaymentMethod).visibility = View.VISIBLE
            requireView().findViewById<CCTextView>(R.id.tvPaymentMethod).text = cardType
        } else {
            requireView().findViewById<CCTextView>(R.id.tvPaymentMethod).visibility = View.GONE
        }
        requireView().findViewById<CCTextView>(R.id.tvPaymentMethodInfo).text = cardDescription
    }


    override fun onResume() {
        super.onResume()
        // Rereads the card selected in the order manager, which covers returning from the payment
        // methods screen. This value replaces whatever the view model default set.
        paymentMethod = CCOrderManager.shared.getSelectCreditCard()
        showPaymentMethod(paymentMethod)
    }

    /**
     * Builds the view model with the store and application its constructor needs. It ignores
     * modelClass and always returns a CreateGiftCardViewModel.
     */
    class CreateGiftCardFragmentModelFactory(private val store: Account, private val application: Application) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CreateGiftCardViewModel(store, application) as T
        }
    }
}

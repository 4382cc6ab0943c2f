/*
 * Runs the screen for buying a gift card with a stored payment card, for the currently selected
 * store. onViewCreated reads the chosen offer, the amount and the optional buyer fields from the
 * fragment arguments. It then attaches the LiveData observers and click handlers, asks the view
 * model for the store's payment method integration, and shows the amount. The paymentMethods
 * observer fills the list and picks the default card into selectedPaymentMethod, which the pay
 * button later reads. Successful default changes trigger a reload, and a successful payment pops
 * the navigation stack twice.
 */
package com.dravoro.apiomniapps.modules.giftCards.buy

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.PaymentMethodActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class BuyGiftCardFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so every other method here assumes onCreateView has already run.
     */
    private lateinit var mViewModel: BuyGiftCardViewModel

    /**
     * Both values come from the fragment arguments in onViewCreated; amount holds cents, as
     * showGiftCardInfo converts it to dollars.
     */
    private var giftCard: Offer? = null
    private var amount: Double? = null

    /**
     * These three stay null unless the matching argument is present.
     */
    private var firstName: String? = null
    private var lastName: String? = null
    private var email: String? = null

    /**
     * Set by the paymentMethods observer to the first method flagged as default; the pay button
     * refuses to pay while it is null.
     */
    private var selectedPaymentMethod: PaymentMethod? = null


    companion object {
        /**
         * Creates the fragment with no arguments, but onViewCreated needs "selectedGiftcard" and
         * "amount", so the caller has to supply them before the view is created.
         */
        fun newInstance() = BuyGiftCardFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoping to this fragment keeps the same view model, and its LiveData, for as long as
        // this fragment lives.
        mViewModel = ViewModelProvider(this).get(BuyGiftCardViewModel::class.java)
        return inflater.inflate(R.layout.buy_gift_card_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These two casts are non-nullable, so a missing key or a value of another type throws
        // here. The three later keys are null-checked first and may be absent.
        giftCard = arguments?.get("selectedGiftcard") as Offer
        amount = arguments?.get("amount") as Double
        if (arguments?.get("email") != null) {
            email = arguments?.get("email") as String
        }
        if (arguments?.get("firstName") != null) {
            firstName = arguments?.get("firstName") as String
        }
        if (arguments?.get("lastName") != null) {
            lastName = arguments?.get("lastName") as String
        }

        initUi()
        initListeners()

        // A null shared manager throws here. With no store selected, nothing is requested, and the
        // list and loading state stay as the view model starts them.
        val selectedStoreId = CCAppManager.shared()!!.selectedStore?.id
        if (selectedStoreId != null) {
            mViewModel.getPaymentMethodIntegration(selectedStoreId)
        }

        showGiftCardInfo()
    }

    private fun setupMenuBar() {
        val menuItem = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_add_card)
        menuItem.isVisible = true
    }

    private fun showGiftCardInfo() {
        // The Double is passed as text, so an amount of 2500.0 reaches the converter as "2500.0";
        // a "$" is then prefixed to the result.
        val amountStr = CurrencyUtils.convertCentsToDollar(amount.toString())
        requireView().findViewById<CCTextView>(R.id.tvAmount).text = "$${amountStr}"
    }

    /**
     * Clears both card labels when nothing is selected, so text from an earlier selection is not
     * left on screen.
     */
    private fun showActiveCardInfo() {
        val paymentMethod = selectedPaymentMethod
        if (paymentMethod != null) {
            requireView().findViewById<CCTextView>(R.id.tvType).text = paymentMethod.cardInfo?.type?.capitalize()
            val lastDigits = paymentMethod.cardInfo?.displayLastDigits()
            requireView().findViewById<CCTextView>(R.id.tvCardNumber).text = "ending with ${lastDigits}"
        } else {
            requireView().findViewById<CCTextView>(R.id.tvType).text = ""
            requireView().findViewById<CCTextView>(R.id.tvCardNumber).text = ""
        }
    }

    /**
     * Checks eight fields in a fixed order, and the first null one gets an alert naming that
     * field. The request goes out only when integrationId is not -1 and a store is selected;
     * otherwise the call ends without any message.
     */
    fun makePaymentMethodDefault(paymentMethod: PaymentMethod) {
        val methodId = paymentMethod.id
        if (methodId == null) {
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

        if (mViewModel.integrationId != -1L) {
            val storeId = CCAppManager.shared()!!.selectedStore?.id
            if (storeId != null) {
                mViewModel.makePaymentMethodDefault(paymentMethod, storeId, mViewModel.integrationId)
            }
        }
    }

    /**
     * Uses the same field checks and guards as makePaymentMethodDefault, then asks the view model
     * to delete the method instead of marking it default.
     */
    fun deletePaymentMethod(paymentMethod: PaymentMethod) {
        val methodId = paymentMethod.id
        if (methodId == null) {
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

        if (mViewModel.integrationId != -1L) {
            val storeId = CCAppManager.shared()!!.selectedStore?.id
            if (storeId != null) {
                mViewModel.deletePaymentMethod(paymentMethod, storeId, mViewModel.integrationId)
            }
        }
    }

    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // The list may change length between emissions, so the RecyclerView is not told its size
        // is fixed.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)

        // While loading, the list and the empty-list message are hidden. When loading ends, only
        // the list is shown again, and tvError is made visible solely by the paymentMethods
        // observer on an empty list.
        mViewModel.isLoading().observe(viewLifecycleOwner, Observer {
            if (it == true) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        })

        mViewModel.isLoadingPayment.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        })

        // Each error emission shows a toast, while exceptions use a consume-once wrapper so an
        // alert is not repeated when the observer is attached again.
        mViewModel.getError().observe(viewLifecycleOwner, Observer {
            UIUtil.showToast(requireContext(), it)
        })

        mViewModel.getException().observe(viewLifecycleOwner, Observer {
            val exceptionMessage: String? = it.contentIfNotHandledOrReturnNull
            if (exceptionMessage != null) {
                UIUtil.showOKAlert(requireContext(), "Error", exceptionMessage, null)
            }
        })

        // An empty list shows the message but keeps the previous adapter. Each non-empty emission
        // builds a new adapter, and the first method flagged isDefault in list order becomes the
        // selection: for [A, B(default), C(default)] that is B. If no method is flagged, the
        // earlier selection, possibly null, is kept.
        mViewModel.paymentMethods.observe(viewLifecycleOwner, Observer {
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = RVBuyGiftCardAdapter(requireContext(), it, BuyGiftCardFragmentInitUiClosure5x1(this), BuyGiftCardFragmentInitUiClosure5x2(this))
                val defaultMethods = arrayListOf<PaymentMethod>()
                for (method in it) {
                    if (method.isDefault) {
                        defaultMethods.add(method)
                    }
                }
                if (defaultMethods.isNotEmpty()) {
                    val defaultMethod = defaultMethods.first()
                    selectedPaymentMethod = defaultMethod
                }

                // Show active card info
                showActiveCardInfo()
            }
        })

        // Two navigateUp calls remove this screen and the one beneath it from the back stack.
        mViewModel.isPaymentSuccessful.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                findNavController().navigateUp()
                findNavController().navigateUp()
            }
        })

        // After a method is made default, the integration is requested again, as in onViewCreated,
        // so the refreshed list can repeat the default pick.
        mViewModel.isMakePaymentMethodDefaultSuccessful.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                val storeId = CCAppManager.shared()!!.selectedStore?.id
                if (storeId != null) {
                    mViewModel.getPaymentMethodIntegration(storeId)
                }
            }
        })
    }

    override fun initListeners() {
        // Checks run in order: offer id, then selected method, then amount, and the first failure
        // shows an alert. With no store selected the tap does nothing, and the earlier branches
        // rule out null for the values forced with !!.
        requireView().findViewById<CCButton>(R.id.btnPayWithCreditCard).setOnClickListener {
            if (giftCard?.id == null) {
                UIUtil.showOKAlert(requireContext(), "Error", "Gift Card can't be null", null)
            } else if (selectedPaymentMethod == null) {
                UIUtil.showOKAlert(requireContext(), "Error", "Payment Method can't be null", null)
            } else if (amount == null) {
                UIUtil.showOKAlert(requireContext(), "Error", "Gift Card Amount can't be null", null)
            } else {
                val storeId = CCAppManager.shared()!!.selectedStore?.id
                if (storeId != null) {
                    val giftCardId = giftCard?.id
                    if (giftCardId != null) {
                        mViewModel.payWithCreditCard(storeId, giftCardId, amount!!, selectedPaymentMethod!!)
                    }
                }
            }
        }

        // Every menu item is handled the same way, opening PaymentMethodActivity with the add-card
        // URL. Nothing opens if the store or the URL is null.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            val storeId = CCAppManager.shared()!!.selectedStore?.id
            if (storeId != null) {
                val addPaymentCardUrl = mViewModel.getAddPaymentCardUrl(storeId)
                if (addPaymentCardUrl != null) {
                    val intent = Intent(requireContext(), PaymentMethodActivity::class.java)
                    intent.putExtra("url", addPaymentCardUrl)
                    startActivity(intent)
                    activity?.overridePendingTransition(R.anim.from_top, R.anim.to_bottom)
                }
            }
            // Returning false reports the click as not consumed.
            false
        }
    }

    override fun onStart() {
        super.onStart()

    }
}

/*
 * Runs the order payment screen: it shows the remaining balance, payments already made, the
 * default card and the saved payment methods, and offers credit card, gift card and flex account
 * payment. The view model is scoped to the order navigation graph, so the gift card and flex
 * account selection screens share its state with this one. onViewCreated inflates the toolbar
 * menu, then sets up views, observers and listeners, and only then loads payment methods. onResume
 * recomputes the remaining amount and reloads gift cards and account capabilities on every resume,
 * but reloads payment methods only after the add-card page was opened. Single-use events such as
 * errors, selections and navigation are read through contentIfNotHandledOrReturnNull so each one
 * acts at most once.
 */
package com.dravoro.apiomniapps.modules.order.makePayment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.navigation.navGraphViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class MakePaymentFragment : BaseFragment() {
    /**
     * Lives as long as order_nav_graph is on the back stack, so selections made on the sibling
     * screens reach the selectedGiftCard and selectedFlexAccount observers here.
     */
    internal val mViewModel: MakePaymentViewModel by navGraphViewModels(R.id.order_nav_graph)
    /**
     * Set just before the add-card page is opened in another activity; onResume clears it and
     * refetches, so the list is refreshed once on return and not on every resume.
     */
    private var mRefreshPaymentMethods = false
    private var mSelectedPaymentMethod: PaymentMethod? = null

    companion object {
        fun newInstance() = MakePaymentFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.make_payment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu must be inflated before setupMenuBar, which looks up menu_add_card inside it.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_toolbar)
        setupMenuBar()
        initUi()
        initObservers()
        initListeners()
        // Throws if no store is selected; onResume uses a null-safe let for the same store.
        mViewModel.getPaymentMethods(CCAppManager.shared().selectedStore!!.id)
    }

    override fun onResume() {
        super.onResume()
        // The flag starts false, so the first resume after onViewCreated does not fetch payment
        // methods a second time.
        if (this.mRefreshPaymentMethods) {
            this.mRefreshPaymentMethods = false
            mViewModel.getPaymentMethods(CCAppManager.shared().selectedStore!!.id)
        }
        // Runs on every resume, including the first one, so the balance is recomputed after
        // returning from a selection screen or the browser.
        mViewModel.calculateRemainingAmount()
        CCAppManager.shared().selectedStore?.let {
            mViewModel.getGiftCards(it.id)
            mViewModel.getAccountCapabilities(it.id)
        }
    }

    override fun initUi() {
        // With the default configuration the up arrow appears here unless this is the graph's
        // start destination; hideBackButton later replaces this setup.
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
    }

    // Once payments exist, this screen becomes top-level and back presses are swallowed.
    private fun hideBackButton() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // Marks this screen as a top-level destination, so the toolbar stops showing an up arrow.
        val appBarConfiguration = AppBarConfiguration(setOf(R.id.makePaymentFragment))
        toolbar.setupWithNavController(findNavController(), appBarConfiguration)
        // The empty callback is enabled and bound to the view lifecycle, so system back presses
        // are consumed and do nothing while the view exists.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true) {}
    }

    private fun initObservers() {
        // Any payment on the order shows the payments block and locks navigation; no payments or
        // null extras hide the block.
        mViewModel.onlineOrder.observe(viewLifecycleOwner, Observer {
            val payments = it.extras?.payments
            if (payments != null && payments.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.llPayments).visibility = View.VISIBLE
                hideBackButton()
                // Two text columns are built in parallel, one line per payment, so row n of the
                // type column matches row n of the amount column. For example, a payment with no
                // tender name and 500 cents paid adds "Unknown" to the type column and "$"
                // followed by convertCentsToDollar("500") to the amount column.
                var type = ""
                var amount = ""
                for (payment in payments) {
                    type += (payment.paymentMethod.tenderName ?: "Unknown") + "\n"
                    amount += "$" + CurrencyUtils.convertCentsToDollar(payment.amountPaid.toString()) + "\n"
                }
                requireView().findViewById<CCTextView>(R.id.tvPaymentsType).text = type
                requireView().findViewById<CCTextView>(R.id.tvPaymentsAmounts).text = amount
            } else {
                requireView().findViewById<LinearLayout>(R.id.llPayments).visibility = View.GONE
            }
        })
        mViewModel.remainingAmount.observe(viewLifecycleOwner, Observer {
            // The remaining amount arrives in cents and is shown with a "$" prefix.
            requireView().findViewById<CCTextView>(R.id.tvAmount).text = "$" + CurrencyUtils.convertCentsToDollar(
                it.toString()
            )
        })
        mViewModel.exception.observe(viewLifecycleOwner, Observer {
            // A handled event returns null, so an error that is delivered again, for example after
            // a configuration change, does not show a second alert.
            it.contentIfNotHandledOrReturnNull?.let { message ->
                UIUtil.showOKAlert(
                    requireContext(),
                    "Error",
                    message,
                    null
                )
            }
        })
        mViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                showProcessing()
            } else {
                hideProcessing()
            }
        })
        mViewModel.defaultPaymentMethod.observe(viewLifecycleOwner, Observer {
            // A null default method clears both the card type and the card ending text.
            requireView().findViewById<CCTextView>(R.id.tvCardType).text =
                it?.tenderName?.capitalize()
            requireView().findViewById<CCTextView>(R.id.tvCardEnding).text = it?.endingIn
        })
        mViewModel.paymentMethods.observe(viewLifecycleOwner, Observer {
            if (it.isEmpty()) {
                // INVISIBLE keeps the list's layout space while the error text takes its place.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No Payment Methods"
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
                // A new adapter is built on each emission; deleting an entry passes the current
                // store id to the view model.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    RVMakePaymentAdapter(requireContext(), it, { paymentMethod ->
                        mViewModel.deletePaymentMethod(paymentMethod, CCAppManager.shared().selectedStore!!.id)
                    }, MakePaymentFragmentInitObserversClosure6x2(this))
            }
        })
        mViewModel.selectedGiftCard.observe(viewLifecycleOwner, Observer {
            // The selected card itself is ignored here; each new event starts one payWithGiftCard
            // call.
            it.contentIfNotHandledOrReturnNull?. let {
                mViewModel.payWithGiftCard()
            }
        })
        mViewModel.selectedFlexAccount.observe(viewLifecycleOwner, Observer {
            it.contentIfNotHandledOrReturnNull?. let {
                mViewModel.payWithFlexAccount()
            }
        })
        mViewModel.navigateTo.observe(viewLifecycleOwner, Observer {
            // Only "receipt" navigates; any other value, or an event already handled, does
            // nothing.
            when(it.contentIfNotHandledOrReturnNull) {
                "receipt" -> {
                    findNavController().navigate(R.id.action_makePaymentFragment_to_receiptFragment)
                }
            }
        })
        mViewModel.giftCards.observe(viewLifecycleOwner, Observer {
            // The gift card button is shown only when at least one gift card exists; the flex
            // account button below follows the same rule.
            if (it.size > 0) {
                requireView().findViewById<CCButton>(R.id.btnPayWithGiftCard).visibility = View.VISIBLE
            } else {
                requireView().findViewById<CCButton>(R.id.btnPayWithGiftCard).visibility = View.GONE
            }
        })
        mViewModel.flexAccounts.observe(viewLifecycleOwner, Observer {
            if (it.size > 0) {
                requireView().findViewById<CCButton>(R.id.btnPayWithFlexAccount).visibility = View.VISIBLE
            } else {
                requireView().findViewById<CCButton>(R.id.btnPayWithFlexAccount).visibility = View.GONE
            }
        })


    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnPayWithCreditCard).setOnClickListener {
            mViewModel.payWithCreditCard()
        }
        requireView().findViewById<CCButton>(R.id.btnPayWithGiftCard).setOnClickListener {
            findNavController().navigate(R.id.action_makePaymentFragment_to_selectGiftCardFragment)
        }
        requireView().findViewById<CCButton>(R.id.btnPayWithFlexAccount).setOnClickListener {
            findNavController().navigate(R.id.action_makePaymentFragment_to_selectFlexAccountFragment)
        }
        // Returning false reports the click as not handled. If no store is selected or the view
        // model returns no URL, tapping does nothing.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            CCAppManager.shared().selectedStore?.let {
                val paymentCardUrl = mViewModel.getAddPaymentCardUrl(it.id)
                if(paymentCardUrl != null) {
                    // The flag is set before leaving the app, so the onResume that follows the
                    // return refetches payment methods.
                    mRefreshPaymentMethods = true
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentCardUrl)))
                }
            }
            return@setOnMenuItemClickListener false
        }
    }

    private fun setupMenuBar() {
        // Depends on R.menu.menu_toolbar having been inflated in onViewCreated before this runs.
        val menuItem = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_add_card)
        menuItem.isVisible = true
    }

    private fun showCancelOrderDialog() {
        UIUtil.showConfirmationAlert(
            requireContext(),
            "Cancel Order",
            "Do you want to cancel this order?", { dialog, which ->
                dialog.dismiss()
                mViewModel.cancelOrder()
            }, { dialog, which ->
                dialog.dismiss()
            })
    }


}

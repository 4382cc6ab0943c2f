/*
 * Shows the receipt for a placed order. onViewCreated sets up the toolbar, the store name and the
 * list layouts first, then observes the view model's order, then wires the Done button. Each order
 * emission rewrites the totals, discounts, fee rows, item list and payment columns from the
 * order's extras. Amounts stored in cents go through CurrencyUtils and get a "$" prefix here. Done
 * clears the current order in CCOrderManager, then either closes the activity or returns to the
 * screen before the cart.
 */
package com.dravoro.apiomniapps.modules.order.receipt

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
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
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.OrderLineItem
import com.dravoro.mobilesdk.models.payments.OrderPayment
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class ReceiptFragment : BaseFragment() {

    companion object {
        fun newInstance() = ReceiptFragment()
    }

    /**
     * Created lazily by viewModels() and scoped to this fragment, so it survives configuration
     * changes along with the fragment.
     */
    private val mViewModel: ReceiptViewModel by viewModels()
    /**
     * Assigned only inside the order observer, and replaced on every emission that has line items.
     * Reading it before the first such emission throws.
     */
    private lateinit var mAdapter: RVReceiptAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.receipt_fragment, container, false)
    }

    /**
     * initUi must run before initObservers so the RecyclerView already has its LayoutManager when
     * the observer attaches an adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservers()
        initListeners()
    }

    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val navController = findNavController()
        // Marking receiptFragment as a top-level destination keeps the toolbar from showing an Up
        // arrow here. There is no drawer, and the fallback returns false, so Up does nothing
        // extra.
        val appBarConfiguration = AppBarConfiguration.Builder(setOf(R.id.receiptFragment))
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        toolbar.setupWithNavController(navController, appBarConfiguration)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderDetails)
            .layoutManager = LinearLayoutManager(requireContext())

        // When no store is selected, the text is set to null.
        requireView().findViewById<CCTextView>(R.id.tvStoreName).text = CCAppManager.shared().selectedStore?.displayName

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = LinearLayoutManager(requireContext())

    }

    private fun initObservers() {
        // Bound to viewLifecycleOwner, so no updates arrive after the view is destroyed, and
        // requireView() is valid inside the callback.
        mViewModel.onlineOrder.observe(viewLifecycleOwner) { order ->
            // Update the UI with the received order details
            requireView().findViewById<CCTextView>(R.id.tvOrderId).text = order.externalId
            // In "$${...}" the first $ is a literal dollar sign because it is not followed by an
            // identifier. The template result comes after it, so the cents value is converted and
            // shown with a leading "$".
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.subTotal.toString())}"

            requireView().findViewById<CCTextView>(R.id.tvTip).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.tip.toString())}"

            requireView().findViewById<CCTextView>(R.id.tvTax).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.taxTotal.toString())}"

            requireView().findViewById<CCTextView>(R.id.tvTotal).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.total.toString())}"

            // The prices view is only written when the text is not blank, in which case it is
            // wrapped in parentheses. A blank value leaves whatever text the view already had.
            requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text = order?.discountsNames()
            order?.discountsPrices()?.let {
                if (it.isNotBlank()) {
                    requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text = "($it)"
                }
            }


            // The row is shown for any charge other than exactly 0L (for example 250 cents). This
            // block only makes it visible and never hides it.
            if (!(order?.extras?.orderAmount?.externalServiceCharge == 0L)) {
                requireView().findViewById<LinearLayout>(R.id.llExternalCharge).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvExternalChargeAmount).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.externalServiceCharge.toString())}"
            }

            // Surcharge items are left out of the item list because they are shown in their own
            // rows below. A new adapter is built for each emission.
            order?.extras?.lineItems?.let { lineItems ->

                val items = lineItems.filter { !it.isSurcharge }

                mAdapter = RVReceiptAdapter(items)
                requireView().findViewById<RecyclerView>(R.id.recyclerViewOrderDetails)
                    .setAdapter(mAdapter)

                // Only the first convenience-fee item is shown. Without one, the row is hidden.
                val convenienceFeeItem = lineItems.firstOrNull { it.isConvenienceFee }
                if (convenienceFeeItem != null) {
                    requireView().findViewById<LinearLayout>(R.id.llConvenienceFee)
                        .visibility = View.VISIBLE

                    requireView().findViewById<CCTextView>(R.id.tvConvenienceFee).text =
                        "${convenienceFeeItem.displayName()}"

                    requireView().findViewById<CCTextView>(R.id.tvConvenienceFeeAmount).text =
                        "$${convenienceFeeItem.displayTotal()}"
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llConvenienceFee).visibility =
                        View.GONE
                }

                // Service charge means the first surcharge that is not a convenience fee. For
                // example, with items [A: surcharge and convenience fee, B: surcharge], A fills
                // the convenience row, B fills the service row, and neither appears in the list.
                val serviceChargeItem =
                    lineItems.firstOrNull { !it.isConvenienceFee && it.isSurcharge }
                if (serviceChargeItem != null) {
                    requireView().findViewById<LinearLayout>(R.id.llServiceCharge).visibility =
                        View.VISIBLE

                    requireView().findViewById<CCTextView>(R.id.tvServiceCharge).text =
                        "${serviceChargeItem.displayName()}"

                    requireView().findViewById<CCTextView>(R.id.tvServiceChargeAmount).text =
                        "$${serviceChargeItem.displayTotal()}"
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llServiceCharge).visibility =
                        View.GONE
                }
            }

            // Two strings are built in parallel, one line per payment, so each tender name lines
            // up with its amount across the two text views. A missing tender name or an empty
            // amount becomes "N / A". A null payment list leaves both strings empty, which clears
            // the views.
            val payments: List<OrderPayment>? = order?.extras?.payments
            var paymentsName: String = ""
            var amount: String = ""
            payments?.forEachIndexed { index, orderPayment ->
                if (orderPayment.paymentMethod.tenderName != null) {
                    paymentsName += (" " + orderPayment.paymentMethod.tenderName + " \n")
                } else {
                    paymentsName += ("N / A \n")
                }

                if (orderPayment.displayAmount()?.isNotEmpty() == true) {
                    amount += (" $" + orderPayment.displayAmount() + " \n")
                } else {
                    amount += ("N / A \n")
                }
            }
            showPayments(paymentsName, amount)
        }
    }

    /**
     * For a scanned order, the order is reset and the hosting activity finishes. Otherwise the
     * back stack is popped up to and including cartFragment, then the order is reset and the
     * placed flag set.
     */
    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnDone).setOnClickListener {
            if (mViewModel.isScannedOrder()) {
                CCOrderManager.shared.resetOrder()
                activity?.finish()
            } else {
                findNavController().popBackStack(R.id.cartFragment, true)
                CCOrderManager.shared.resetOrder()
                CCAppManager.shared().isOrderPlaced = true
            }
        }
    }


    /**
     * Writes the two parallel columns built in the observer.
     */
    private fun showPayments(paymentsName: String, amount: String) {
        requireView().findViewById<CCTextView>(R.id.tvPaymentsName).text = paymentsName
        requireView().findViewById<CCTextView>(R.id.tvPayments).text = amount
    }

    // Builds one line per item title, with the discount name highlighted below it
    private fun showItemTitles(itemsList: List<OrderLineItem>): SpannableStringBuilder {
        // Each item becomes "quantity x name". When the item has a discount name, it goes on an
        // indented second line. The error color spans from where indexOf finds that name to the
        // end of the text.
        val products = itemsList.map { lineItem ->
            var productName = "${lineItem.displayQuantity()}x ${lineItem.displayName()}"

            if (lineItem.discountsName()?.isNotEmpty() == true) {
                val text = "$productName\n   ${lineItem.discountsName()}"
                SpannableString(text).apply {
                    val startingIndex = text.indexOf(lineItem.discountsName())
                    setSpan(ForegroundColorSpan(UIUtil.getColor(requireContext(), R.color.error)), startingIndex, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                SpannableString(productName)
            }

        }

        // A newline follows every entry, including the last. Appending SpannableStrings keeps
        // their color spans.
        return SpannableStringBuilder().apply {
            products.forEach { product ->
                append(product)
                append("\n")
            }
        }
    }

    // Builds one line per item price, with the discount amount highlighted below it
    private fun showItemPrices(itemsList: List<OrderLineItem>): SpannableStringBuilder {
        // A missing net total shows as "N/A". "$$netTotal" puts a literal "$" before it. For
        // example, "4.50" with discount "1.00" gives "$4.50\n (1.00)", and the span runs from
        // "1.00" to the end, so the closing parenthesis is colored too.
        val prices = itemsList.map { lineItem ->
            var netTotal = lineItem.displayNetTotal() ?: "N/A"
            netTotal = "$$netTotal"

            if (lineItem.discountsPrice()?.isNotEmpty() == true) {
                val text = "$netTotal\n (${lineItem.discountsPrice()})"
                SpannableString(text).apply {
                    val startingIndex = text.indexOf(lineItem.discountsPrice())
                    val endingIndex = text.length
                    setSpan(ForegroundColorSpan(UIUtil.getColor(requireContext(), R.color.error)), startingIndex, endingIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                SpannableString(netTotal)
            }
        }

        // Uses the same joining as the titles, so line k of the prices matches line k of the
        // titles only when both entries have the same number of lines.
        return SpannableStringBuilder().apply {
            prices.forEach { product ->
                append(product)
                append("\n")
            }
        }
    }

}

/*
 * Shows a summary of the SDK's online order: its line items in a list, then subtotal, tax, total
 * and discount text. The view model posts the order once when it is created. onViewCreated sets up
 * the toolbar and list layout before it subscribes, and each emitted order replaces the list
 * adapter and rewrites the amount fields. The view model's loading and error LiveData drive the
 * inherited processing indicator and an OK alert.
 */
package com.dravoro.apiomniapps.modules.order.yourOrder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.order.detail.RVOrderDetailAdapter
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class YourOrderFragment : BaseFragment() {

    companion object {
        fun newInstance() =
            YourOrderFragment()
    }

    /**
     * The view model is scoped to this fragment, so the order is read when the fragment first uses
     * mViewModel.
     */
    private val mViewModel: YourOrderViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.your_order_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi runs first so the list has its layout manager before the observer assigns an
        // adapter.
        initUi()
        initObserver()
    }

    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setupWithNavController(findNavController())

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
    }

    private fun initObserver() {

        mViewModel.onlineOrder.observe(viewLifecycleOwner) { onlineOrder ->
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            // A null order, extras or lineItems gives an empty list at this step.
            val lineItems = onlineOrder?.extras?.lineItems ?: emptyList()

            // A new adapter is built on each emission instead of updating the old one, so the list
            // always matches the latest order.
            recyclerView.adapter = RVOrderDetailAdapter(lineItems)

            // Each amount is treated as cents: it is turned into a string, for example 1250
            // becomes "1250", passed to CurrencyUtils, and prefixed with "$".
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text =
                "$"+CurrencyUtils.convertCentsToDollar(
                    onlineOrder.extras.orderAmount.subTotal.toString())
            requireView().findViewById<CCTextView>(R.id.tvTax).text="$"+CurrencyUtils.convertCentsToDollar(
                onlineOrder.extras.orderAmount.taxTotal.toString())
            requireView().findViewById<CCTextView>(R.id.tvTotal).text=
                "$"+CurrencyUtils.convertCentsToDollar(
                    onlineOrder.extras.orderAmount.orderTotal.toString())

            // The discount names and prices go into two separate views, filled by the order's own
            // helper methods.
            requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text=onlineOrder.discountsNames()
            requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text=onlineOrder.discountsPrices()
        }

        mViewModel.exception.observe(viewLifecycleOwner) {
            // An alert appears only when this call returns a non-null message.
            it.getContentIfNotHandledOrReturnNull()?.let { error ->
                UIUtil.showOKAlert(requireContext(), "Error", error, null)
            }
        }

        mViewModel.isLoading.observe(viewLifecycleOwner) {
            // true shows the processing indicator from BaseFragment, and false hides it.
            if (it) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }
    }


    override fun initListeners() {
        TODO("Not yet implemented")
    }

}

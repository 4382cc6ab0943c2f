/*
 * Shows one order's line items, subtotal, tax, total and discounts, and lets the user go on to
 * place the order or cancel it. onViewCreated sets up the toolbar, back handling and list layout
 * first, then subscribes to the view model's LiveData, then attaches the button listeners, so
 * every view is configured before data arrives. All observers and the back callback are tied to
 * viewLifecycleOwner, so they stop when the view is destroyed. Both the back button and the clear
 * button lead to one shared confirmation dialog before viewModel.cancelOrder is called.
 */
package com.dravoro.apiomniapps.modules.order.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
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
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class OrderDetailFragment : BaseFragment() {

    companion object {
        fun newInstance() = OrderDetailFragment()
    }

    private val viewModel by viewModels<OrderDetailViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.order_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObserver()
        initListeners()
    }

    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val navController = findNavController()
        // Listing this screen as a top-level destination means the toolbar shows no Up arrow here,
        // and the fallback returning false leaves an unhandled Up as not handled.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.orderDetailFragment
            )
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        toolbar.setupWithNavController(navController, appBarConfiguration)

        // Back press asks whether to cancel the order instead of leaving the screen
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            true
        ) {
            showCancelOrderDialog()
        }

        // The layout manager is set once here, while the adapter is replaced on every order
        // emission below.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
    }

    private fun initObserver() {
        // Each emission builds a fresh adapter, and a null order or extras gives an empty list
        // instead of failing.
        viewModel.onlineOrder.observe(viewLifecycleOwner){ order ->
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                RVOrderDetailAdapter(order?.extras?.lineItems ?: emptyList())

            // The cent amounts are converted to a dollar string, and the template's first "$" is a
            // literal sign placed before that result.
            requireView().findViewById<CCTextView>(R.id.tvSubTotal).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.subTotal.toString())}"
            requireView().findViewById<CCTextView>(R.id.tvTax).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.taxTotal.toString())}"
            requireView().findViewById<CCTextView>(R.id.tvTotal).text = "$${CurrencyUtils.convertCentsToDollar(order.extras.orderAmount.orderTotal.toString())}"

            requireView().findViewById<CCTextView>(R.id.tvDiscountsNames).text = order.discountsNames()

            // The discount amount is wrapped in parentheses. A blank value writes nothing, so the
            // view keeps whatever text it had before.
            order?.discountsPrices()?.let {
                if (it.isNotBlank())
                    requireView().findViewById<CCTextView>(R.id.tvDiscountsPrices).text = "($it)"
            }

        }

        // Only content that getContentIfNotHandledOrReturnNull returns non-null is shown, in an OK
        // alert titled "Error".
        viewModel.exception.observe(viewLifecycleOwner) { error ->
            error.getContentIfNotHandledOrReturnNull().let {
                it?.let {
                    UIUtil.showOKAlert(requireContext(), "Error", it, null)
                }
            }
        }

        // The loading flag drives the processing indicator that BaseFragment provides.
        viewModel.isLoading().observe(viewLifecycleOwner) {
            if (it) showProcessing() else hideProcessing()
        }

        // Navigation arrives as plain strings. "Home" pops the back stack down through
        // cartFragment inclusive, and any other string is ignored.
        viewModel.navigateTo.observe(viewLifecycleOwner) { nav ->
            nav.getContentIfNotHandledOrReturnNull()?.let {
                when (it) {
                    "PlaceOrder" -> findNavController().navigate(R.id.action_orderDetailFragment_to_placeOrderFragment)
                    "Home" -> findNavController().popBackStack(R.id.cartFragment, true)
                }
            }
        }
    }

    override fun initListeners() {
        // Next navigates directly without going through the view model.
        requireView().findViewById<CCButton>(R.id.btnNext).setOnClickListener {
            findNavController().navigate(R.id.action_orderDetailFragment_to_placeOrderFragment)
        }

        requireView().findViewById<CCButton>(R.id.btnClearOrder).setOnClickListener {
            showCancelOrderDialog()
        }
    }

    /**
     * The positive button dismisses the dialog before starting cancellation, while the negative
     * button only dismisses it.
     */
    private fun showCancelOrderDialog(){
        UIUtil.showConfirmationAlert(
            requireContext(),
            "Cancel Order",
            "Do you want to cancel this order?",
            btnPositiveListener = { dialog, id ->
                dialog.dismiss()
                viewModel.cancelOrder()
            }, btnNegativeListener = { dialog, id ->
                dialog.dismiss()
            })
    }

}

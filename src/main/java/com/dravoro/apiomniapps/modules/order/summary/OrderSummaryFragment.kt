/*
 * Shows the order summary screen. It sets up the toolbar and two lists, then observes view-model
 * LiveData to fill in the line items, subtotal, recommendation carousel, loading state, error
 * alerts and navigation. onResume asks the view model to reload the current order and, when a
 * store is selected, its recommendations; the results arrive through the observers attached in
 * onViewCreated. Proceed, cancel and back presses go to the view model or to a confirmation dialog
 * first. Event-wrapped streams are read through contentIfNotHandledOrReturnNull, so each event is
 * acted on at most once.
 */
package com.dravoro.apiomniapps.modules.order.summary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.order.cart.recommendation.RVRecommendationAdapter
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.google.android.material.textfield.TextInputEditText

class OrderSummaryFragment : BaseFragment() {

    /**
     * Scoped to this fragment through viewModels(), so it outlives configuration changes but not
     * the fragment itself.
     */
    private val mViewModel: OrderSummaryViewModel by viewModels()

    private var mAdapter: RVRecommendationAdapter? = null

    companion object {
        fun newInstance(): OrderSummaryFragment {
            return OrderSummaryFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.order_summary_fragment, container, false)
    }

    /**
     * Views are configured first, then observers and listeners are attached, all bound to
     * viewLifecycleOwner so they stop with the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObserver()
        initListeners()
    }

    override fun initUi() {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val navController = findNavController()

        // Making this screen a top-level destination means the toolbar shows no Up button here;
        // the fallback listener returns false, so a navigate-up that cannot be handled is left
        // unhandled.
        val mAppBarConfiguration: AppBarConfiguration = AppBarConfiguration.Builder(
            R.id.orderSummaryFragment
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }.build()

        toolbar.setupWithNavController(navController, mAppBarConfiguration)

        // While the view is alive and this callback is enabled, system back opens the cancel-order
        // confirmation instead of popping the screen.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true) {
            showCancelOrderDialog()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(
                requireContext()
            )

        // Recommendations scroll horizontally, while the line-item list above scrolls vertically.
        requireView().findViewById<RecyclerView>(
            R.id.recyclerViewRecommendations
        ).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
    }

    private fun initObserver() {
        // Each emission hides the title first. It is shown again only when the event is unhandled,
        // a store is selected and the list is non-empty, so a re-delivered, already-handled event
        // leaves the title hidden.
        mViewModel.recommendations.observe(viewLifecycleOwner,
            { event ->
                requireView().findViewById<CCTextView>(R.id.tvRecommendationTitle).visibility = View.GONE
                event.contentIfNotHandledOrReturnNull?.let {
                    CCAppManager.shared().selectedStore?.let { store ->
                        if (it.isNotEmpty()) {
                            requireView().findViewById<CCTextView>(R.id.tvRecommendationTitle).visibility =
                                View.VISIBLE

                            // A new adapter is built on every emission. Tapping an item opens the
                            // item screen with flags that mark it as a recommended item being
                            // added, not updated.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommendations).adapter =
                                RVRecommendationAdapter(requireContext(), it, store) { item ->
                                    val bundle = bundleOf(
                                        "orderItem" to item,
                                        "isUpdating" to false,
                                        "isRecommendedItem" to true
                                    )
                                    findNavController().navigate(R.id.action_orderSummaryFragment_to_itemFragment, bundle)
                                }
                        } else {
                            requireView().findViewById<CCTextView>(R.id.tvRecommendationTitle).visibility =
                                View.GONE
                        }
                    }
                }
            }
        )

        // On the alert, the second button dismisses it and also cancels the order, while the first
        // button only dismisses it.
        mViewModel.exception.observe(viewLifecycleOwner, { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                UIUtil.showOrderSummaryExceptionAlert(
                    requireContext(),
                    "Failed",
                    it,
                    { dialog, _ -> dialog.dismiss() },
                    { dialog, _ ->
                        dialog.dismiss()
                        mViewModel.cancelOrder()
                    }
                )
            }
        })

        mViewModel.isLoading.observe(viewLifecycleOwner, {
            if (it) showProcessing() else hideProcessing()
        })

        // "OrderDetail" moves forward to the detail screen, and "Home" pops the back stack up to
        // and including cartFragment; any other value is ignored.
        mViewModel.navigateTo.observe(viewLifecycleOwner, { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                if (it == "OrderDetail") {
                    findNavController().navigate(R.id.action_orderSummaryFragment_to_orderDetailFragment)
                } else if (it == "Home") {
                    findNavController().popBackStack(R.id.cartFragment, true)
                }
            }
        })

        // The subtotal gets a "$" prefix on displaySubtotal's text, and the line-item list gets a
        // fresh adapter each time the order changes.
        mViewModel.currentOrder.observe(
            viewLifecycleOwner,
            { order ->
                requireView().findViewById<CCTextView>(R.id.tvSubTotal).text =
                    "$" + order.displaySubtotal()

                val lineItems = order.onlineOrder.extras.lineItems

                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    RVOrderSummaryAdapter(lineItems)
            }
        )
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnApplyRewards).setOnClickListener {
        }

        // The instructions text is read when the button is tapped, not when it is typed.
        requireView().findViewById<CCButton>(R.id.btnProceed).setOnClickListener {
            mViewModel.proceed(
                requireView().findViewById<TextInputEditText>(R.id.etInstructions).text.toString()
            )
        }

        requireView().findViewById<CCButton>(R.id.btnCancelOrder).setOnClickListener {
            showCancelOrderDialog()
        }
    }

    /**
     * Shared by the back-press callback and the cancel button; only the first button cancels the
     * order.
     */
    private fun showCancelOrderDialog() {
        UIUtil.showConfirmationAlert(
            requireContext(),
            "Cancel Order",
            "Do you want to cancel this order?",
            { dialog, _ ->
                dialog.dismiss()
                mViewModel.cancelOrder()
            },
            { dialog, _ ->
                dialog.dismiss()
            }
        )
    }

    /**
     * Reloading here refreshes the data each time the screen returns to the foreground;
     * recommendations are not requested while no store is selected.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.currentOrder()

        CCAppManager.shared().selectedStore?.let { store ->
            mViewModel.getRecommendations(store.id)
        }
    }
}

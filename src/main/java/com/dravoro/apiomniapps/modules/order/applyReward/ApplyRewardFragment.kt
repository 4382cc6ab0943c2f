/*
 * Lets the user choose one reward for the current order: an issued offer, an eligible reward or an
 * amount of points, each confirmed first. The offers are requested once in onCreate. Observers
 * fill two lists and a points panel, and show the empty message only when all three are empty.
 * What a choice does depends on the previous back stack screen. From the cart, checkout or scanned
 * order screen, the choice is stored in the view model and the app goes back with a "contactInfo"
 * flag. From any other screen the order is placed at once, and a navigation event opens the order
 * detail.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

/**
 * Rewards the customer can use on the current order: issued offers, eligible rewards
 * and the points redeemer (points turned into a discount).
 */
class ApplyRewardFragment : BaseFragment() {

    companion object {
        fun newInstance() = ApplyRewardFragment()
    }

    private val mViewModel by viewModels<ApplyRewardViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order's own store comes first; the selected store is used only when the order has
        // none.
        val store = CCOrderManager.shared.currentOrder.store ?: CCAppManager.shared().selectedStore
        // Requested in onCreate rather than when the view is made, so a recreated view does not
        // fetch again while the fragment lives.
        mViewModel.getOrderOffers(store.id)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.apply_reward_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservers()
        initListeners()
    }

    override fun initUi() {
        // Ties the toolbar's up button and title to the navigation controller.
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())

        requireView().findViewById<RecyclerView>(R.id.recyclerViewMyOffers).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).layoutManager =
            LinearLayoutManager(requireContext())
    }

    override fun initListeners() {
        requireView().findViewById<EditText>(R.id.etPoints).doAfterTextChanged { text ->
            val points = text?.toString()?.toLongOrNull() ?: 0L
            requireView().findViewById<CCTextView>(R.id.tvPointsDiscount).text =
                "Discount: $" + mViewModel.calculatePointsRedeemerDiscount(points)
        }

        requireView().findViewById<CCButton>(R.id.btnRedeemPoints).setOnClickListener {
            redeemPoints()
        }
    }

    private fun initObservers() {
        // Loading shows BaseFragment's progress dialog, not a view in this layout.
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it) showProcessing() else hideProcessing()
        }

        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { message ->
                UIUtil.showOKAlert(requireContext(), "Error", message, null)
            }
        }

        mViewModel.pointsRedeemer.observe(viewLifecycleOwner) { pointsRedeemer ->
            showPointsRedeemer(pointsRedeemer)
            // Each of the three observers checks the empty message again, because any of them may
            // be the last to arrive.
            showEmptyMessage()
        }

        mViewModel.offers.observe(viewLifecycleOwner) { offers ->
            val visibility = if (offers.isEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<CCTextView>(R.id.tvMyOffers).visibility = visibility
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMyOffers).visibility = visibility
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMyOffers).adapter =
                RVIssuedOffersAdapter(requireContext(), offers, ApplyRewardFragmentInitObserversClosure4x1(this))
            showEmptyMessage()
        }

        mViewModel.eligibleOffers.observe(viewLifecycleOwner) { eligibleOffers ->
            val visibility = if (eligibleOffers.isEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<CCTextView>(R.id.tvRewards).visibility = visibility
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).visibility = visibility
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).adapter =
                RVEligibleOffersAdapter(requireContext(), eligibleOffers, ApplyRewardFragmentInitObserversClosure5x1(this))
            showEmptyMessage()
        }

        mViewModel.navigateTo.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                // Only the orderDetail value is acted on; any other value is consumed and ignored.
                if (it == ApplyRewardViewModel.orderDetail) {
                    findNavController().navigate(R.id.orderDetailFragment)
                }
            }
        }
    }

    private fun showPointsRedeemer(pointsRedeemer: Offer?) {
        // With no points redeemer the whole panel is hidden and no text is set.
        val llPointsRedeemer = requireView().findViewById<LinearLayout>(R.id.llPointsRedeemer)
        if (pointsRedeemer == null) {
            llPointsRedeemer.visibility = View.GONE
            return
        }
        llPointsRedeemer.visibility = View.VISIBLE
        requireView().findViewById<CCTextView>(R.id.tvPointsRedeemerName).text = pointsRedeemer.name

        // Built from up to three parts. For example, 500 points with a min of 100 and no max reads
        // "You have 500 points. Min 100 points." A limit of 0 or below is left out.
        var info = ""
        CCOrderManager.shared.walletResponse?.customerSummary?.let { summary ->
            info += "You have ${summary.points} points. "
        }
        pointsRedeemer.extras?.minPoints?.let { if (it > 0) info += "Min $it points. " }
        pointsRedeemer.extras?.maxPoints?.let { if (it > 0) info += "Max $it points." }
        requireView().findViewById<CCTextView>(R.id.tvPointsInfo).text = info.trim()
    }

    private fun showEmptyMessage() {
        // Reads the current LiveData values, so a source that has not emitted yet counts as empty.
        val isEmpty = mViewModel.offers.value.isNullOrEmpty()
                && mViewModel.eligibleOffers.value.isNullOrEmpty()
                && mViewModel.pointsRedeemer.value == null
        requireView().findViewById<CCTextView>(R.id.tvError).visibility =
            if (isEmpty) View.VISIBLE else View.GONE
    }

    internal fun showCanUseDialog(issuedOffer: Offer?, eligibleOffer: Offer?) {
        // The issued offer takes precedence for the dialog's name; with neither offer nothing is
        // shown.
        val offer = issuedOffer ?: eligibleOffer ?: return
        UIUtil.showConfirmationAlert(
            requireContext(),
            "Apply Reward",
            "Do you want to use \"${offer.name}\" on this order?",
            { dialog, _ ->
                dialog.dismiss()
                applyReward(issuedOffer, eligibleOffer)
            },
            { dialog, _ ->
                dialog.dismiss()
            }
        )
    }

    private fun redeemPoints() {
        val points = requireView().findViewById<EditText>(R.id.etPoints).text.toString().toLongOrNull()
        // Rejects empty, non-numeric, zero and negative input before the limits are checked.
        if (points == null || points <= 0L) {
            UIUtil.showToast(requireContext(), "Please enter the points to redeem.")
            return
        }

        val extras = mViewModel.pointsRedeemer.value?.extras
        // A missing redeemer or a missing limit reads as 0, which switches that limit off. For
        // example, min 100 with max 0 accepts 100 or more and rejects 99.
        val minPoints = extras?.minPoints ?: 0L
        val maxPoints = extras?.maxPoints ?: 0L
        if (minPoints > 0L && points < minPoints) {
            UIUtil.showToast(requireContext(), "You must redeem at least $minPoints points.")
            return
        }
        if (maxPoints > 0L && points > maxPoints) {
            UIUtil.showToast(requireContext(), "You cannot redeem more than $maxPoints points.")
            return
        }

        // Points are a discount of their own, so no offer goes with them
        if (isReturningToOrder()) {
            mViewModel.setOffer(null, null)
            mViewModel.setPointsToRedeem(points)
            // the checkout prices the order again when it gets this back (as after the time and type screen)
            findNavController().previousBackStackEntry?.savedStateHandle?.set("contactInfo", true)
            findNavController().navigateUp()
        } else {
            mViewModel.setPointsToRedeem(points)
            mViewModel.placeOrder(null, null)
        }
    }

    /**
     * From the cart and the checkout screens the reward is only attached to the order, which those
     * screens price again; otherwise the order is placed with it and the order detail follows.
     */
    private fun applyReward(offer: Offer?, reward: Offer?) {
        if (isReturningToOrder()) {
            mViewModel.setOffer(offer, reward)
            findNavController().previousBackStackEntry?.savedStateHandle?.set("contactInfo", true)
            findNavController().navigateUp()
        } else {
            mViewModel.placeOrder(offer, reward)
        }
    }

    /**
     * Only these three destinations count. With no previous entry, as when this screen is the
     * start destination, the result is false.
     */
    private fun isReturningToOrder(): Boolean {
        return when (findNavController().previousBackStackEntry?.destination?.id) {
            R.id.cartFragment, R.id.checkoutFragment, R.id.scannedOrderFragment -> true
            else -> false
        }
    }
}

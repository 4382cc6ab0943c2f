/*
 * Drives the item screen from an ItemViewModel built in onCreate from the fragment arguments. The
 * fragment renders and forwards: taps on the quantity buttons, modifier rows and the add button
 * call the view model, and its quantity and modifiers LiveData come back to update the quantity
 * text, the modifier list and the prices. Prices are worked out here from the item price, the
 * selected modifiers and the line's displayQuantity. The screen closes only when save returns
 * true; any titleAndMessage the view model posts is shown as an alert.
 */
package com.dravoro.apiomniapps.modules.order.item

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.catalog.ModifierGroup
import com.dravoro.mobilesdk.models.order.OrderItem
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.dialog.CCAlertItemTextFieldDialog
import com.dravoro.mobilesdk.omniui.views.dialog.CCDialogAction
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils

/**
 * Item detail: shows the item, lets the customer pick its modifiers (with the group min/max rules),
 * the quantity and instructions, and adds the item to the cart (or updates the cart line).
 *
 * Arguments: "orderItem" (OrderItem), "isUpdating" (Boolean, editing a cart line),
 * "isRecommendedItem" (Boolean, picked from the recommendations).
 */
class ItemFragment : BaseFragment() {

    companion object {
        fun newInstance() = ItemFragment()
    }

    private lateinit var mViewModel: ItemViewModel
    private lateinit var orderItem: OrderItem
    private var isUpdating = false
    private var isRecommendedItem = false
    /**
     * Built on the first modifiers emission for each view and reused afterwards; null means the
     * current view has no adapter yet.
     */
    private var mAdapter: RVItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must be present: requireArguments throws without a bundle, and a missing
        // orderItem fails the cast. The two flags default to false, which means a new line that
        // was not picked from the recommendations.
        orderItem = requireArguments().getSerializable("orderItem") as OrderItem
        isUpdating = requireArguments().getBoolean("isUpdating", false)
        isRecommendedItem = requireArguments().getBoolean("isRecommendedItem", false)

        // The factory is used only when this fragment has no ItemViewModel yet, so a recreated
        // view keeps the same model and its selections.
        val factory = ItemViewModelFactory(orderItem, isUpdating, requireActivity().application)
        mViewModel = ViewModelProvider(this, factory).get(ItemViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.item_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment can outlive its view on the back stack, so an adapter left from an earlier
        // view is dropped; the modifiers observer then builds a new one and attaches it to this
        // view's RecyclerView.
        mAdapter = null
        initUi()
        initObservers()
        initListeners()
    }

    override fun initUi() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setupWithNavController(findNavController())

        val item = orderItem.item
        // Only the first channel entry is used; its name, description and image take precedence
        // over the item's own.
        val channelMod = item.channelModList?.firstOrNull()
        val name = channelMod?.name ?: item.name
        toolbar.title = name
        requireView().findViewById<CCTextView>(R.id.tvName).text = name

        // An empty channel description falls back to the item's; if both are empty the text view
        // is hidden.
        val description = if (!CCUtils.isStringEmpty(channelMod?.description)) channelMod?.description else item.description
        val tvDescription = requireView().findViewById<CCTextView>(R.id.tvDescription)
        if (CCUtils.isStringEmpty(description)) {
            tvDescription.visibility = View.GONE
        } else {
            tvDescription.visibility = View.VISIBLE
            tvDescription.text = description
        }

        // Channel image first, then the store's item image, then the store logo
        val imageView = requireView().findViewById<ImageView>(R.id.imageView)
        val store = CCAppManager.shared().selectedStore
        val channelImage = channelMod?.image
        if (!CCUtils.isStringEmpty(channelImage)) {
            ImageUtils.loadImage(requireContext(), channelImage!!, imageView)
        } else if (store != null && !CCUtils.isStringEmpty(store.setup?.itemImageUrl)) {
            ImageUtils.loadImage(requireContext(), store.setup?.itemImageUrl!!, imageView)
        } else if (store != null) {
            ImageUtils.loadImage(requireContext(), store.extras.general.logo, imageView)
        } else {
            imageView.visibility = View.GONE
        }

        val tvDiscount = requireView().findViewById<CCTextView>(R.id.tvDiscount)
        // Shown only for an item opened from the recommendations with a non-zero discount; for
        // example 15 shows "15% off".
        if (isRecommendedItem && item.recommendedDiscount != 0) {
            tvDiscount.visibility = View.VISIBLE
            tvDiscount.text = "${item.recommendedDiscount}% off"
        } else {
            tvDiscount.visibility = View.GONE
        }

        val tvQuantityLabel = requireView().findViewById<CCTextView>(R.id.tvQuantityLabel)
        val quantityLabel = item.extras?.quantityLabel
        if (quantityLabel.isNullOrEmpty()) {
            tvQuantityLabel.visibility = View.GONE
        } else {
            tvQuantityLabel.visibility = View.VISIBLE
            tvQuantityLabel.text = quantityLabel
        }

        // A new line starts with empty instructions; an edited line shows the ones already saved.
        if (isUpdating && !orderItem.instruction.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.etInstructions).setText(orderItem.instruction)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The list does not take part in nested scrolling, and it is hidden when the item has no
        // modifier groups.
        recyclerView.isNestedScrollingEnabled = false
        if (getModifierGroups().isEmpty()) {
            recyclerView.visibility = View.GONE
        }
    }

    override fun initListeners() {
        // Quantity changes go to the view model; the new value comes back through the quantity
        // observer, which also redraws the prices.
        requireView().findViewById<View>(R.id.btnIncrement).setOnClickListener {
            mViewModel.incrementQuantity()
        }

        requireView().findViewById<View>(R.id.btnDecrement).setOnClickListener {
            mViewModel.decrementQuantity()
        }

        // Items sold per unit (weight, length...) take a typed quantity
        requireView().findViewById<CCTextView>(R.id.tvQuantity).setOnClickListener {
            if (orderItem.item.pricingType == "per_unit") {
                showQuantityDialog()
            }
        }

        requireView().findViewById<CCButton>(R.id.btnAdd).setOnClickListener {
            val instructions = requireView().findViewById<EditText>(R.id.etInstructions).text.toString()
            // The discount is sent as text, so 15 becomes "15", and as an empty string when the
            // item was not recommended.
            val recommendedDiscount = if (isRecommendedItem) orderItem.item.recommendedDiscount.toString() else ""
            // When save returns false the screen stays open.
            if (mViewModel.save(instructions, recommendedDiscount)) {
                hideKeyboard()
                findNavController().navigateUp()
            }
        }
    }

    private fun initObservers() {
        // Each alert is a pair posted by the view model: the title first, the message second.
        mViewModel.titleAndMessage.observe(viewLifecycleOwner) { titleAndMessage ->
            UIUtil.showOKAlert(requireContext(), titleAndMessage.first, titleAndMessage.second, null)
        }

        mViewModel.quantity.observe(viewLifecycleOwner) { quantity ->
            requireView().findViewById<CCTextView>(R.id.tvQuantity).text = quantity
            showPrice()
        }

        mViewModel.modifiers.observe(viewLifecycleOwner) { selectedModifiers ->
            if (mAdapter == null) {
                // The adapter gets the groups from the item and the selection map from the view
                // model; each row tap is passed to onModifierSelected with the group, the modifier
                // and its new checked state.
                mAdapter = RVItemAdapter(requireContext(), getModifierGroups(), selectedModifiers) { group, modifier, isSelected ->
                    mViewModel.onModifierSelected(group, modifier, isSelected)
                }
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
            } else {
                // A group allowing one modifier (or reaching its max) drops an earlier choice, so redraw the checks
                mAdapter?.notifyDataSetChanged()
            }
            showPrice()
        }
    }

    private fun getModifierGroups(): List<ModifierGroup> = orderItem.item.modifierGroups ?: emptyList()

    /** Unit price including the selected modifiers, and the line total on the add button. */
    private fun showPrice() {
        // Selected modifier prices from every group are summed, and a missing price counts as 0.
        // Example: an item at 500 with modifiers at 150 and 50 gives a unit price of 700; with
        // displayQuantity 2 the button shows 1400, each value passed through
        // CurrencyUtils.convertCentsToDollar.
        val selectedModifiers = mViewModel.modifiers.value?.values?.flatten() ?: emptyList()
        val modifiersPrice = selectedModifiers.sumOf { it.price ?: 0L }
        val unitPrice = (orderItem.item.price ?: 0L) + modifiersPrice
        val total = unitPrice * orderItem.displayQuantity()

        requireView().findViewById<CCTextView>(R.id.tvPrice).text =
            "$" + CurrencyUtils.convertCentsToDollar(unitPrice.toString())

        val action = if (isUpdating) "UPDATE ITEM" else "ADD TO CART"
        requireView().findViewById<CCButton>(R.id.btnAdd).text =
            "$action  $" + CurrencyUtils.convertCentsToDollar(total.toString())
    }

    /**
     * Lets per-unit items take a typed quantity that may be a decimal; the field is prefilled with
     * the current displayQuantity and labelled with the item's quantity label.
     */
    private fun showQuantityDialog() {
        val quantityDialog = CCAlertItemTextFieldDialog(
            requireContext(),
            "Quantity",
            orderItem.item.extras?.quantityLabel ?: "Quantity",
            orderItem.displayQuantity().toString(),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            CCDialogAction("SET") { dialog: AlertDialog, value: String ->
                val quantity = value.toDoubleOrNull()
                // Only a number above zero is applied, and it is passed on as the typed text:
                // "1.5" is set, while "0" or "abc" just closes the dialog.
                if (quantity != null && quantity > 0) mViewModel.onSetQuantity(value)
                dialog.dismiss()
            },
            CCDialogAction("Cancel", CCDialogAction.Type.cancel) { it: AlertDialog ->
                it.dismiss()
            }
        )
        quantityDialog.show()
        // Clearing these window flags lets the dialog's text field take keyboard focus, and the
        // soft input mode opens the keyboard as soon as the dialog shows.
        quantityDialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        quantityDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}

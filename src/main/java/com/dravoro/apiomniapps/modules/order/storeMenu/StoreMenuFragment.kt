/*
 * Shows the selected store's catalog as a list of expandable categories, with an optional
 * horizontal department row, item search and a cart summary bar. The view model loads the catalog,
 * category items and search results, and the observers in initObservers rebuild tableData and the
 * adapters whenever those values change. tableData holds one CellData per visible category and is
 * shared by the menu adapter, lazy item loading and search-result navigation. Call order matters:
 * initUi sets the theme flags before initObservers registers observers that build adapters, and
 * onResume refetches the catalog after an order is placed.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.order.storeMenu.searchItem.RVFilterItemsAdapter
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Theme
import com.dravoro.mobilesdk.models.catalog.Catalog
import com.dravoro.mobilesdk.models.catalog.Category
import com.dravoro.mobilesdk.models.catalog.Item

class StoreMenuFragment : BaseFragment() {

    /**
     * opened marks an expanded category row; category is held by reference, so assigning its items
     * updates the row's data in place.
     */
    data class CellData(var opened: Boolean, val category: Category)

    private val mViewModel: StoreMenuViewModel by viewModels()
    private var mDepartmentAdapter: RVDepartmentsAdapter? = null
    private var mAdapter: RVStoreMenuAdapter? = null
    /**
     * Positions in this list match adapter positions, which onSearchItemSelected relies on when it
     * notifies and scrolls by index.
     */
    private val tableData = ArrayList<CellData>()
    /**
     * Assigned only when the catalog observer runs with no selected section, so reading it earlier
     * throws.
     */
    private lateinit var mCatalog: Catalog
    /**
     * Assigned only when a non-empty search result arrives.
     */
    private lateinit var mFilterItemsAdapter: RVFilterItemsAdapter
    /**
     * True only for the simple theme, and read only when RVStoreMenuAdapter is built, so a theme
     * change takes effect only after the adapter is rebuilt.
     */
    private var isSimpleTheme = false

    // views of store_menu_fragment
    private val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
    /**
     * Each getter looks the view up again on every access and throws when the fragment has no
     * view, so use them only while the view exists.
     */
    private val recyclerViewDepartments: RecyclerView get() = requireView().findViewById(R.id.recyclerViewDepartments)
    private val recyclerViewSearchItems: RecyclerView get() = requireView().findViewById(R.id.recyclerViewSearchItems)
    private val tvDepartmentName: TextView get() = requireView().findViewById(R.id.tvDepartmentName)
    private val tvCartQuantity: TextView get() = requireView().findViewById(R.id.tvCartQuantity)
    private val llCartLayout: View get() = requireView().findViewById(R.id.llCartLayout)
    private val llSearchBar: View get() = requireView().findViewById(R.id.llSearchBar)
    private val etSearchItems: EditText get() = requireView().findViewById(R.id.etSearchItems)

    companion object {
        fun newInstance() = StoreMenuFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.store_menu_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi runs first so visibility and isSimpleTheme are set before observers build
        // adapters from already cached values.
        initUi()
        initListeners()
        initObservers()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so items added on other screens show in the bar.
        setupCartLayout()
        // The flag is reset after the refetch so later resumes do not reload; a null flag counts
        // as false.
        if (CCAppManager.shared().orderPlaced == true) {
            CCAppManager.shared().selectedStore?.let {
                mViewModel.setStore(it)
                mViewModel.fetchCatalog(it.id, requireContext())
            }
            CCAppManager.shared().orderPlaced = false
        }
    }

    override fun initUi() {
        CCAppManager.shared().selectedStore?.apply {
            changeTheme(settings.themeName)
            showDepartmentsSectionName(settings?.themeSettings?.sectionLabel)
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(false)
        recyclerViewDepartments.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerViewDepartments.setHasFixedSize(false)

        recyclerViewSearchItems.layoutManager = LinearLayoutManager(context)
        recyclerViewSearchItems.setHasFixedSize(false)

        CCAppManager.shared().selectedStore?.let {
            mViewModel.setStore(it)
            // An already loaded catalog is reused when the view is recreated; a reload after an
            // order goes through onResume instead.
            if (mViewModel.catalog.value == null) {
                mViewModel.fetchCatalog(it.id, requireContext())
            }
        }
    }

    private fun showDepartmentsSectionName(sectionName: String?) {
        // This only hides or sets text and never makes the label visible, so changeTheme decides
        // visibility: a restaurant store with a label gets the text but stays hidden.
        if (sectionName.isNullOrEmpty()) {
            tvDepartmentName.visibility = View.GONE
        } else {
            tvDepartmentName.text = sectionName
        }
    }

    private fun changeTheme(themeName: String?) {
        // A theme name matching none of these branches leaves the layout's visibility and
        // isSimpleTheme unchanged.
        if (themeName.isNullOrEmpty() || themeName == Theme.restaurant) {
            recyclerViewDepartments.visibility = View.GONE
            tvDepartmentName.visibility = View.GONE
            isSimpleTheme = false
        } else if (themeName == Theme.retail) {
            recyclerViewDepartments.visibility = View.VISIBLE
            tvDepartmentName.visibility = View.VISIBLE
            isSimpleTheme = false
        } else if (themeName == Theme.simple) {
            recyclerViewDepartments.visibility = View.GONE
            tvDepartmentName.visibility = View.GONE
            isSimpleTheme = true
        }
    }

    private fun initObservers() {
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }
        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.exception.observe(viewLifecycleOwner) {
            // The alert appears only when contentIfNotHandledOrReturnNull returns a message.
            it.contentIfNotHandledOrReturnNull?.let { message ->
                UIUtil.showOKAlert(requireContext(), "Error", message, null)
            }
        }
        mViewModel.searchItems.observe(viewLifecycleOwner) {
            // An empty list hides the results, which is how cancelSearch closes them.
            if (it.isNotEmpty()) {
                recyclerViewSearchItems.visibility = View.VISIBLE
                mFilterItemsAdapter = RVFilterItemsAdapter(requireContext(), it, StoreMenuFragmentInitObserversClosure4x1(this))
                recyclerViewSearchItems.adapter = mFilterItemsAdapter
            } else {
                recyclerViewSearchItems.visibility = View.GONE
            }
        }
        mViewModel.refreshCategoryItems.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.let { pair ->
                tableData.find { c -> c.category.id == pair.first.id }?.category?.items = pair.second
                mAdapter?.notifyDataSetChanged()
            }
        }
        // For a retail store the first section is selected and only its categories are shown; any
        // other theme clears the section and shows all categories. Example: retail with sections A
        // and B shows the categories whose sectionId equals A's id.
        mViewModel.catalog.observe(viewLifecycleOwner) {
            CCAppManager.shared().selectedStore?.let { store ->

                if (Theme.retail == store.settings.themeName) {
                    // This resets the selection to the first section on every catalog emission,
                    // including the refetch after an order.
                    mViewModel.section = it.sections.firstOrNull()
                } else {
                    mViewModel.section = null
                }
            }
            showDepartments(it)
            if (mViewModel.section != null) {
                // The highlight must be set after showDepartments has created the new department
                // adapter.
                mDepartmentAdapter?.setSelected(mViewModel.section!!)
                val categories = it.categories?.filter {
                    it.sectionId == mViewModel.section!!.id
                }
                if (categories != null) {
                    showCategories(categories)
                }
            } else {
                mCatalog = it
                val categories = it.categories
                if (categories != null) {
                    showCategories(categories)
                }
            }
        }
        mViewModel.selectedItem.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.let { item ->
                val bundle = bundleOf(
                    "orderItem" to item, "isUpdating" to false, "isRecommendedItem" to false
                )
                // Both routes open the item screen with the same bundle; which navigation action
                // is valid depends on the login state.
                if (CCAuthManager.shared().isLoggedIn) {
                    findNavController().navigate(
                        R.id.action_storeMenuTabFragment_to_itemFragment, bundle
                    )
                } else {
                    findNavController().navigate(
                        R.id.action_storeMenuFragment_to_itemFragment, bundle
                    )
                }
            }
        }
    }

    private fun showCategories(categories: List<Category>) {
        // The list is cleared and refilled rather than replaced, and every category starts
        // collapsed.
        tableData.clear()
        for (category in categories) {
            tableData.add(CellData(false, category))
        }
        // Without a selected store no adapter is built, although tableData has already been
        // refilled.
        CCAppManager.shared().selectedStore?.let {
            // The first callback passes a tapped item to fetchModifiersForItem; the second
            // receives a category, fetches its items only while its list is empty, and otherwise
            // just redraws.
            mAdapter = RVStoreMenuAdapter(requireContext(), tableData, it, { item ->
                mViewModel.fetchModifiersForItem(item)
            }, isSimpleTheme, {
                if (it.items.isEmpty()) {
                    mViewModel.fetchItemsForCategory(it)
                } else {
                    mAdapter?.notifyDataSetChanged()
                }
            })
            recyclerView.adapter = mAdapter
        }
    }

    private fun showDepartments(catalog: Catalog) {
        CCAppManager.shared().selectedStore?.let {
            // A department tap stores the section in the view model and filters the catalog
            // captured here, not a later one.
            mDepartmentAdapter = RVDepartmentsAdapter(requireContext(), catalog.sections, it) { department, position ->
                mViewModel.section = department
                recyclerViewDepartments.scrollToPosition(position)
                val categories = catalog.categories?.filter {
                    it.sectionId == department.id
                }
                if (categories != null) {
                    showCategories(categories)
                }
            }
            recyclerViewDepartments.adapter = mDepartmentAdapter
        }
    }

    override fun initListeners() {
        llCartLayout.setOnClickListener {
            findNavController().navigate(R.id.action_storeMenuTabFragment_to_cartFragment)
        }
        // Every editor action, including a hardware Enter key event, searches the current text;
        // returning true consumes it.
        etSearchItems.setOnEditorActionListener { v, actionId, event ->
            mViewModel.searchItem(etSearchItems.text.toString())
            true
        }
        etSearchItems.onRightDrawableClicked {
            cancelSearch()
        }
    }

    // Treats a touch on the trailing compound drawable as a click on it.
    private fun EditText.onRightDrawableClicked(onClicked: (EditText) -> Unit) {
        this.setOnTouchListener { v, event ->
            var hasConsumed = false
            if (v is EditText) {
                // Touches at or right of width minus totalPaddingRight fall on the trailing
                // drawable: width 600 and totalPaddingRight 80 gives x of 520 or more. The whole
                // gesture is consumed, but the callback fires only on ACTION_UP.
                if (event.x >= v.width - v.totalPaddingRight) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        onClicked(this)
                    }
                    hasConsumed = true
                }
            }
            hasConsumed
        }
    }

    private fun cancelSearch() {
        hideKeyboard()
        etSearchItems.text.clear()
        llSearchBar.visibility = View.GONE
        // postValue delivers asynchronously; the searchItems observer then hides the results list.
        mViewModel.searchItems.postValue(emptyList())
    }

    private fun setupCartLayout() {
        // Exceptions from the order manager become a toast instead of a crash; an exception with
        // no message is ignored.
        try {
            // One item gives "1 Item", three give "3 Items", and an empty order hides the bar.
            when {
                CCOrderManager.shared.currentOrder.items.size == 1 -> {
                    tvCartQuantity.text = CCOrderManager.shared.currentOrder.items.size.toString() + " Item"
                    llCartLayout.visibility = View.VISIBLE
                }
                CCOrderManager.shared.currentOrder.items.size > 1 -> {
                    tvCartQuantity.text = CCOrderManager.shared.currentOrder.items.size.toString() + " Items"
                    llCartLayout.visibility = View.VISIBLE
                }
                else -> {
                    llCartLayout.visibility = View.GONE
                }
            }

        } catch (e: Exception) {
            e.message?.let {
                UIUtil.showToast(requireContext(), it)
                UIUtil.showToast(requireContext(), it)
            }
        }
    }

    /**
     * Finds the search result's row by its first category's id, then its index among that
     * category's loaded items; -1 means not found.
     */
    internal fun onSearchItemSelected(searchItem: Item) {
        var firstLevelIndex = -1
        var secondLevelIndex = -1
        tableData.forEachIndexed { index, parent ->
            if (parent.category.id == searchItem.categories.firstOrNull()?.id) {
                parent.category.items.forEachIndexed { i, child -> if (child.id == searchItem.id) secondLevelIndex = i }
                firstLevelIndex = index
            }
        }
        // The search is closed before the list is expanded and scrolled.
        cancelSearch()
        if (firstLevelIndex != -1) {
            tableData[firstLevelIndex].opened = true
            // Items are fetched here only if they were not loaded before; they arrive later
            // through refreshCategoryItems.
            if (tableData[firstLevelIndex].category.items.isEmpty()) {
                mViewModel.fetchItemsForCategory(tableData[firstLevelIndex].category)
            }
            recyclerView.adapter?.notifyItemChanged(firstLevelIndex)
            // When the item is not among the loaded items, the list scrolls to the row after the
            // category: a category at index 2 of 5 scrolls to 3, while the last category scrolls
            // to itself.
            if (secondLevelIndex == -1 && firstLevelIndex + 1 < tableData.size)
                recyclerView.smoothScrollToPosition(firstLevelIndex + 1) else recyclerView.smoothScrollToPosition(firstLevelIndex)
        }
    }
}

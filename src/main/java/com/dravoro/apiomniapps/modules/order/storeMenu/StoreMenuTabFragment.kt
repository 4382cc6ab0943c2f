/*
 * Shows a three-tab pager (store menu, previous orders, favorites) under a toolbar driven by the
 * navigation controller. onCreate reads the isFromNewOrder argument before any view exists, so the
 * pager adapter can hand it to the two history tabs it creates. onViewCreated runs initUi and then
 * initListeners. initUi builds the toolbar, title, pager and tab labels. initListeners sends back
 * presses and the toolbar's navigation click to the activity's cancel-order dialog, and makes the
 * search bar visible when the search item is tapped.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.OrderActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.modules.myOrders.HistoryFavouriteFragment
import com.dravoro.apiomniapps.modules.myOrders.HistoryUnFavouriteFragment
import com.dravoro.mobilesdk.CCAppManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class StoreMenuTabFragment : BaseFragment() {
    private var mIsFromNewOrder = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key gives false, which replaces the field's initial true.
        mIsFromNewOrder = arguments?.getBoolean("isFromNewOrder", false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.store_menu_tab_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    private fun setupMenuBar() {
        // Runs after inflateMenu in initUi, so menu_search exists when it is looked up.
        val itemSearch = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        itemSearch.isVisible = true
    }

    override fun initUi() {
        val appBarConfiguration = AppBarConfiguration.Builder().build()
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController(), appBarConfiguration)
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_toolbar)
        setupMenuBar()

        val selectedStore = CCAppManager.shared().selectedStore
        // With no selected store, the toolbar keeps whatever title it already had.
        if (selectedStore != null) {
            requireView().findViewById<Toolbar>(R.id.toolbar).title = selectedStore.displayName
        }

        requireView().findViewById<TabLayout>(R.id.tabLayout).elevation = 0f

        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = MyOrdersPagerAdapter(this)
        // Swiping is turned off, so pages change only through tab taps.
        requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false

        // Labels are indexed by position and must stay in the same order as createFragment, with
        // as many entries as getItemCount.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.viewPager)
        ) { tab, position ->
            tab.text = listOf("Menu", "Previous", "Favorites")[position]
        }.attach()
    }

    override fun initListeners() {
        // Bound to viewLifecycleOwner, so it is removed when the view is destroyed. It is enabled
        // at once and consumes every back press; if the host is not an OrderActivity, back does
        // nothing.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true) {
            (requireActivity() as? OrderActivity)?.showCancelOrderDialog()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            (requireActivity() as? OrderActivity)?.showCancelOrderDialog()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_search -> requireView().findViewById<LinearLayout>(R.id.llSearchBar)?.visibility = View.VISIBLE
            }
            // Returning false reports the menu click as not handled.
            false
        }
    }

    inner class MyOrdersPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Must equal the number of tab labels in initUi.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> StoreMenuFragment()
                // Both history tabs receive the flag read in onCreate.
                1 -> HistoryUnFavouriteFragment(mIsFromNewOrder)
                2 -> HistoryFavouriteFragment(mIsFromNewOrder)
                else -> Fragment()
            }
        }
    }


    companion object {
        fun newInstance() =
            StoreMenuTabFragment()
    }
}

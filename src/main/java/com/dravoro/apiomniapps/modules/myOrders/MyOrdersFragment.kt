/*
 * Shows the order history in two tabs, Previous and Favorites, paged by a ViewPager2. Swiping is
 * turned off, so only tab taps change the page. The isFromNewOrder argument is read once in
 * onCreate and handed to both tab fragments.
 */
package com.dravoro.apiomniapps.modules.myOrders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class MyOrdersFragment : BaseFragment() {
    private var mIsFromNewOrder = false

    companion object {
        fun newInstance() = MyOrdersFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments and a missing key both give false.
        mIsFromNewOrder = arguments?.getBoolean("isFromNewOrder", false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.my_orders_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    override fun initUi() {
        requireView().findViewById<TabLayout>(R.id.tabLayout).elevation = 0f

        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = MyOrdersPagerAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false

        // Titles are picked by position and must follow the same order as createFragment, where 0
        // is Previous and 1 is Favorites.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.viewPager)
        ) { tab, position ->
            tab.text = listOf("Previous", "Favorites")[position]
        }.attach()
    }

    override fun initListeners() {
    }

    inner class MyOrdersPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Must match the two titles above; a larger count would index past the title list and
         * throw.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                // Both tabs receive mIsFromNewOrder through their constructors; any other position
                // gets an empty Fragment.
                0 -> HistoryUnFavouriteFragment(mIsFromNewOrder)
                1 -> HistoryFavouriteFragment(mIsFromNewOrder)
                else -> Fragment()
            }
        }
    }
}

/*
 * Builds a two-tab screen by inflating its layout and attaching a ViewPager2 to a TabLayout. The
 * pager adapter creates the alerts fragment at position 0 and the promotions fragment at position
 * 1. TabLayoutMediator labels each tab from a fixed two-entry list indexed by position, so the
 * labels and the adapter's item count must stay in step.
 */
package com.dravoro.apiomniapps.modules.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class NotificationsTabFragment : BaseFragment() {

    companion object {
        fun newInstance() = NotificationsTabFragment()
    }

    private val mainViewModel: NotificationsTabViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notifications_tab_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, which the requireView calls in initUi depend on.
        initUi()
    }

    override fun initUi() {
        val tabs: TabLayout = requireView().findViewById(R.id.tabLayout)
        tabs.elevation = 0f
        val viewPager: ViewPager2 = requireView().findViewById(R.id.viewPager)
        viewPager.adapter = NotificationsPagerAdapter(this)
        // A position past the end of the label list would throw, so adding a page also needs a new
        // label.
        TabLayoutMediator(requireView().findViewById(R.id.tabLayout), requireView().findViewById(R.id.viewPager)) {tab, position ->
            tab.text = listOf("Alerts", "Promotions")[position]
        }.attach()
    }

    override fun initListeners() {
        TODO("Not yet implemented")
    }

    /**
     * Takes the hosting fragment, so the pages are managed under that fragment's lifecycle.
     */
    inner class NotificationsPagerAdapter(fa: Fragment) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = 2
        override fun createFragment(position: Int): Fragment {
            // Any position other than 0 or 1 gets a blank Fragment, though the item count keeps
            // positions to those two.
            return when (position) {
                0 -> NotificationAlertFragment()
                1 -> NotificationPromotionFragment()
                else -> Fragment()
            }
        }
    }
}

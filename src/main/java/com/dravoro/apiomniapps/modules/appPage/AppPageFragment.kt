/*
 * Shows the selected store's home page as HTML in a WebView and handles scanned-order results
 * passed back through the navigation back stack. When the view is created, it asks
 * AppPageViewModel for the content of the store held by CCAppManager. The view model's LiveData
 * then drives the loading indicator, the WebView and the error alerts. A store and order external
 * id pair left under "scannedOrderInfo" is sent to StoresViewModel, whose showScannedOrder event
 * hands the pair to UserActivity. The back button walks the WebView history, and swipe-to-refresh
 * requests the content again.
 */
package com.dravoro.apiomniapps.modules.appPage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.UserActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.kikkle.modules.stores.StoresViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton

class AppPageFragment : BaseFragment() {
    companion object {
        fun newInstance() = AppPageFragment()
    }

    /**
     * Both view models are scoped to this fragment through viewModels(), so they outlive
     * configuration changes but are not shared with other fragments.
     */
    private val mViewModel: AppPageViewModel by viewModels()
    private val mStoresViewModel: StoresViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_page_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Content is requested only when a store is selected; with none, no request is made and
        // the WebView stays empty.
        CCAppManager.shared().selectedStore?.let {
            mViewModel.getHomePageContent(it.id)
        }

        initUi()
        initObservers()
        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // Observing in onResume lets a result that a popped destination placed on this entry's
        // saved state be picked up when this fragment returns to the screen.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<String, String>>("scannedOrderInfo")
            ?.observe(viewLifecycleOwner) {
                // The key is removed before handling, so the same pair is not delivered again on a
                // later resume.
                findNavController().currentBackStackEntry?.savedStateHandle?.remove<Pair<String, String>>("scannedOrderInfo")

                onSaleScan(it.first, it.second)
            }
    }

    private fun onSaleScan(storeExternalId: String, orderExternalId: String) {
        // Both ids must be non-empty; a pair with either id empty is dropped without any message.
        if (storeExternalId != "" && orderExternalId != "") {
            mStoresViewModel.getAccountByExternalId(storeExternalId, orderExternalId)
        }
    }

    override fun initUi() {}

    private fun initObservers() {
        // Any value other than true, including null, hides the processing indicator.
        mViewModel.isLoading().observe(viewLifecycleOwner) {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        mViewModel.homePageHtml.observe(viewLifecycleOwner) {
            showContent(it)
        }

        // The event is consumed once, so replaying the LiveData after a configuration change does
        // not reopen the order.
        mStoresViewModel.showScannedOrder.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                (activity as? UserActivity)?.moveToScannedOrder(it.first, it.second)
            }
        }

        // As with the scan event, each error message is shown in an alert only once.
        mViewModel.exception.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { exception ->
                UIUtil.showOKAlert(requireContext(), "Error", exception, null)
            }
        }
        mStoresViewModel.exception.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.let { exception ->
                UIUtil.showOKAlert(requireContext(), "Error", exception, null)
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnBack).setOnClickListener {
            // A currentIndex above 0 means an earlier page exists. At index 0, pressing the button
            // hides it instead of navigating.
            if (requireView().findViewById<WebView>(R.id.webView).copyBackForwardList().currentIndex > 0) {
                requireView().findViewById<WebView>(R.id.webView).goBack()
            } else {
                requireView().findViewById<CCButton>(R.id.btnBack).visibility = View.GONE
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            CCAppManager.shared().selectedStore?.let {
                mViewModel.getHomePageContent(it.id)
            }

            // The spinner is cleared at once because the request runs asynchronously; its progress
            // is shown through the isLoading observer instead.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        }
    }

    /**
     * This is called for every homePageHtml value and sets the WebView's settings and client again
     * before each load.
     */
    private fun showContent(html: String) {
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The page can finish loading after the fragment's view is gone; this null check
                // keeps requireView from throwing in that case.
                if (this@AppPageFragment.view?.findViewById<WebView>(R.id.webView) != null) {
                    // For example, the loaded HTML alone gives index 0 and hides the button, and
                    // after one followed link the index is 1, so the button is shown.
                    if (requireView().findViewById<WebView>(R.id.webView).copyBackForwardList().currentIndex > 0) {
                        requireView().findViewById<CCButton>(R.id.btnBack).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<CCButton>(R.id.btnBack).visibility = View.GONE
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false
            }
        }

        requireView().findViewById<WebView>(R.id.webView).settings.setLoadWithOverviewMode(true)
        requireView().findViewById<WebView>(R.id.webView).settings.setUseWideViewPort(true)

        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL("", html, "text/html", "UTF-8", "")
    }
}

/*
 * Shows the about screen: the layout is inflated in onCreateView, then onViewCreated fills in the
 * app's name and version text. initListeners is empty, so the screen has nothing to tap.
 */
package com.dravoro.kikkle.modules.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils

class AboutFragment : BaseFragment() {

    private val mViewModel: AboutViewModel by viewModels()

    companion object {
        fun newInstance() = AboutFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi reads views through requireView, which only succeeds once onCreateView has
        // returned the inflated layout.
        initUi()
        initListeners()
    }

    override fun initUi() {
        // Falls back to the app_name string resource when the name lookup returns an empty string.
        requireView().findViewById<CCTextView>(R.id.tvName).text = CCUtils.getAppName(requireContext()).ifEmpty { getString(R.string.app_name) }
        // A null version info gives just "Version " instead of "Version null".
        requireView().findViewById<CCTextView>(R.id.tvVersion).text =
            "Version ${CCUtils.getApplicationVersionInfo(requireContext()) ?: ""}"
    }

    override fun initListeners() {
    }
}

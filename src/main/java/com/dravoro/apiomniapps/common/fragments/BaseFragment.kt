package com.dravoro.apiomniapps.common.fragments

import androidx.fragment.app.Fragment
import com.dravoro.apiomniapps.common.utils.DialogUtils
import com.dravoro.apiomniapps.common.utils.UIUtil

// Base of every screen: subclasses set up their views and listeners themselves (initUi / initListeners)
abstract class BaseFragment : Fragment() {

    abstract fun initUi()

    abstract fun initListeners()

    fun showProcessing() {
        // The host activity is null once the fragment is detached.
        DialogUtils.startProgressDialog(activity, "Please wait...")
    }

    fun hideProcessing() {
        DialogUtils.stopProgressDialog()
    }

    fun hideKeyboard() {
        // requireContext and requireView throw if the fragment has no context or view.
        UIUtil.hideKeyboard(requireContext(), requireView())
    }
}

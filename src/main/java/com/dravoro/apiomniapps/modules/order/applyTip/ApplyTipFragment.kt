/*
 * Lets the user pick a tip for the current order and sends it back to the opening screen as a
 * fragment result. The view model's tip list drives a fresh suggestions adapter, and a tap in that
 * adapter writes the choice back into the view model's selectedTip. Both buttons put a string
 * under "tip", post it with key "request_key" and then navigate up. That key and field name must
 * match what the listener on the calling screen reads.
 */
package com.dravoro.apiomniapps.modules.order.applyTip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText

class ApplyTipFragment : BaseFragment() {

    companion object {
        fun newInstance() = ApplyTipFragment()
    }

    private val mViewModel: ApplyTipViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.apply_tip_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservers()
        initListeners()
    }

    override fun initUi() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setupWithNavController(findNavController())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
    }

    fun initObservers() {
        mViewModel.tips.observe(viewLifecycleOwner) { tips ->
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = RVTipSuggestionsAdapter(tips, selectedTip = mViewModel.selectedTip.value) {
                mViewModel.selectedTip.postValue(it)
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnApplyTip).setOnClickListener {
            val result = Bundle().also {
                val customTip = requireView().findViewById<TextInputEditText>(R.id.etCustomTip).text.toString()
                // Typed text that parses as a number wins over any tapped suggestion. For example,
                // with 18% tapped and "4" typed, the result is the cents value of 4 dollars. Blank
                // or non-numeric text falls back to the selected suggestion's amount.
                if (customTip.toDoubleOrNull() == null) {
                    it.putString("tip", mViewModel.selectedTip.value?.amount.toString())
                } else {
                    it.putString("tip", CurrencyUtils.convertDollarsToCents(customTip).toString())
                }
            }
            // The result is posted before navigating up so that it is already waiting when the
            // calling screen comes back.
            parentFragmentManager.setFragmentResult("request_key", result)
            findNavController().navigateUp()
        }

        requireView().findViewById<CCButton>(R.id.btnSkip).setOnClickListener {
            val result = Bundle().also {
                // Skipping sends a zero tip under the same key, so the caller handles both buttons
                // through one path.
                it.putString("tip", "0")
            }
            parentFragmentManager.setFragmentResult("request_key", result)
            findNavController().navigateUp()
        }
    }

}

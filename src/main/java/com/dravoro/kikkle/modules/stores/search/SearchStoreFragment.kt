/*
 * Lets the user search stores by name and pick one to hand back to the previous screen. A keyboard
 * action sends the search to the view model, and each stores result rebuilds the list adapter. Its
 * row callbacks open maps, dial the store, or request the tapped store's capabilities. When those
 * arrive, the fragment attaches them to the remembered store and writes it to the previous
 * back-stack entry's saved state under "selectedStore". It then navigates up.
 */
package com.dravoro.kikkle.modules.stores.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.IntentUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.accountStores.RVAccountStoresAdapter
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView

class SearchStoreFragment : BaseFragment() {

    private val mViewModel: SearchStoreViewModel by viewModels()
    /**
     * Set when a row is picked and read when its capabilities arrive, pairing that async result
     * with the store it was requested for.
     */
    private var mSelectedStore: Account? = null

    companion object {
        fun newInstance() = SearchStoreFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.search_store_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservers()
        initListeners()
    }

    override fun initUi() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
    }

    private fun initObservers() {
        mViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }

        // An event already handled yields null, so each error message shows one alert.
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { errorMessage ->
                UIUtil.showOKAlert(requireContext(), "Error", errorMessage, null)
            }
        }

        // A new adapter is built for every result list; the old one is not updated.
        mViewModel.stores.observe(viewLifecycleOwner) { stores ->
            if (stores.isEmpty()) {
                // An empty result shows "No stores found"; any non-empty result hides the text
                // again.
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvError).text = "No stores found"
            } else {
                requireView().findViewById<CCTextView>(R.id.tvError).visibility = View.GONE
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                RVAccountStoresAdapter(stores, { store ->
                    if (store.latitude != 0.0 && store.longitude != 0.0) {
                        // Maps open only when both coordinates are nonzero; a store with latitude
                        // or longitude of exactly 0.0 counts as having no location.
                        IntentUtils.openMaps(requireContext(), store.latitude, store.longitude)
                    }
                }, { store ->
                    val phoneNumber = store.phoneNumber
                    // A null or empty phone number makes the tap do nothing.
                    if (phoneNumber?.isNotEmpty() == true) {
                        IntentUtils.initiateCall(requireContext(), phoneNumber)
                    }
                }, { store ->
                    mSelectedStore = store
                    // The answer arrives through accountCapabilities below, where mSelectedStore
                    // links it back to this store.
                    mViewModel.getAccountCapabilities(store.id)
                })
        }

        // The chosen store goes back to the stores screen, which selects it
        mViewModel.accountCapabilities.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { capabilities ->
                mSelectedStore?.let { store ->
                    store.capabilities = capabilities
                    // The previous screen reads the store from its saved state under this key;
                    // navigateUp then pops back to it.
                    findNavController().previousBackStackEntry?.savedStateHandle?.set("selectedStore", store)
                    findNavController().navigateUp()
                }
            }
        }
    }

    override fun initListeners() {
        val etSearch = requireView().findViewById<EditText>(R.id.etSearch)
        // Any editor action triggers the search; a blank entry is ignored, yet returning true
        // still consumes the action.
        etSearch.setOnEditorActionListener { _, _, _ ->
            val name = etSearch.text.toString().trim()
            if (name.isNotEmpty()) {
                hideKeyboard()
                mViewModel.performSearch(name)
            }
            true
        }
    }
}

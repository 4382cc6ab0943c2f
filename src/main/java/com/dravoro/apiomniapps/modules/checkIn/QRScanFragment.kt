/*
 * Runs a camera QR scanner behind a runtime camera permission and routes each decoded code through
 * QRScanViewModel. Codes with an order part are handed back to the previous screen. Other codes
 * trigger a check-in, whose success either just closes the screen or, when opened with
 * isFromStore, loads the account and returns it as the selected store. Results travel back through
 * the previous back-stack entry's savedStateHandle before popBackStack. initUi runs only after the
 * permission is granted, so observers and the decode callback exist only then.
 */
package com.dravoro.apiomniapps.modules.checkIn

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.account.Account
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class QRScanFragment : BaseFragment() {
    private lateinit var mSelectedStore: Account
    private lateinit var codeScanner: CodeScanner
    /**
     * Set from the "isFromStore" argument in onViewCreated and stays false when that argument is
     * absent.
     */
    var isFromStore = false
    internal val mViewModel: QRScanViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        return inflater.inflate(R.layout.qr_scan_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var scannerView = view.findViewById<CodeScannerView>(R.id.scannerView)
        // Created before requestCamera so that initUi, onResume and onPause can use it.
        codeScanner = CodeScanner(requireActivity(), scannerView)
        if (arguments?.get("isFromStore") != null) {
            isFromStore = (arguments?.get("isFromStore") as Boolean)
        }
        requestCamera()
    }

    private fun requestCamera() {
        Dexter.withContext(requireActivity())
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    initUi()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    // Without the camera there is nothing to scan, so the screen closes at once.
                    findNavController().popBackStack()
                }

                // Continuing lets the system permission dialog appear without a custom rationale.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) { token?.continuePermissionRequest() }
            }).check()
    }

    /**
     * getQRData splits the code's query into m and o values, with "" for a missing one. For a
     * query "m=5&o=12" the pair ("5","12") is handed back. For a query "m=5" the second value is
     * "", so the full code text goes to check-in instead.
     */
    private fun onQRScanned(qrCode: String) {
        var scannedOrderInfo = mViewModel.getQRData(qrCode)
        if (scannedOrderInfo.second == "") {
            // A store's code (no order in it): check in there
            mViewModel.qrCodeCheckin(qrCode)
            return
        }
        // The previous screen reads this pair under the key "scannedOrderInfo".
        findNavController().previousBackStackEntry?.savedStateHandle?.set("scannedOrderInfo", scannedOrderInfo)
        findNavController().popBackStack()
    }

    override fun initUi() {
        codeScanner.decodeCallback = DecodeCallback {
            // Scan handling moves onto the UI thread because it navigates and starts ViewModel
            // work.
            activity?.runOnUiThread {
                onQRScanned(it.text)
            }
        }
        codeScanner.startPreview()
        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it == true) {
                showProcessing()
            } else {
                hideProcessing()
            }
        }
        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.exception.observe(viewLifecycleOwner) {
            // The Event wrapper lets each error alert appear only once, even when the observer is
            // re-delivered.
            it.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showOKAlert(requireContext(), "Try Again.", it) {
                    findNavController().popBackStack()
                }
            }
        }
        // The pair holds the message to show and the account id returned by the check-in.
        mViewModel.isCheckInSuccessful.observe(viewLifecycleOwner) {
            UIUtil.showOKAlert(requireContext(), "Successful.", it.first) {
                if (isFromStore) {
                    // The store screen needs the full account, so it is fetched before returning;
                    // the store observer then closes the screen.
                    mViewModel.getAccountById(it.second)
                } else {
                    findNavController().popBackStack()
                }
            }
        }
        mViewModel.store.observe(viewLifecycleOwner) {
            var store = it.getContentIfNotHandledOrReturnNull()
            store?.let {
                mSelectedStore = it
                // The account is stored app-wide and also handed to the previous screen under
                // "selectedStore".
                CCAppManager.shared().setSelectedStore(mSelectedStore)
                findNavController().previousBackStackEntry?.savedStateHandle?.set("selectedStore", mSelectedStore)
                findNavController().popBackStack()
            }
        }
    }

    override fun initListeners() {
        TODO("Not yet implemented")
    }

    override fun onResume() {
        super.onResume()
        // the preview runs again once the camera was granted (initUi set the callback)
        if (codeScanner.decodeCallback != null) codeScanner.startPreview()
    }

    override fun onPause() {
        // Releasing the camera while paused frees it for other apps; onResume starts the preview
        // again.
        codeScanner.releaseResources()
        super.onPause()
    }
}

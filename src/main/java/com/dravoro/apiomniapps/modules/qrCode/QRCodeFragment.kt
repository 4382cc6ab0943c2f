/*
 * Shows the signed-in customer's QR code with their name and profile photo. Once the view exists,
 * initUi draws a QR bitmap built from the customer's email or phone. It then subscribes to
 * QRCodeViewModel's LiveData to fill in name and photo, toggle the processing indicator, and show
 * toasts and alerts.
 */
package com.dravoro.apiomniapps.modules.qrCode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.viewModels
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

class QRCodeFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so the view model and its posted user survive configuration
     * changes.
     */
    private val mViewModel: QRCodeViewModel by viewModels()

    companion object {
        fun newInstance() = QRCodeFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.q_r_code_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here rather than in onCreateView because initUi reads view and
        // viewLifecycleOwner, which exist only after the view is created.
        initUi()
    }

    override fun initUi() {
        // Built synchronously from the auth manager, independent of the view model's user value.
        val qrBitmap = buildQrImage()
        val qrDrawable = BitmapDrawable(this.resources, qrBitmap)
        view!!.findViewById<ImageView>(R.id.imgQRCode).setImageDrawable(qrDrawable)

        // Tied to viewLifecycleOwner so updates stop when the view is destroyed; a null customer
        // leaves name and photo untouched.
        mViewModel.user.observe(viewLifecycleOwner) {
            it?.let { customer ->
                view!!.findViewById<CCTextView>(R.id.tvName).text = "${customer.firstName} ${customer.lastName}".capitalize()
                if (!CCUtils.isStringEmpty(customer.profileImage)) {
                    ImageUtils.loadImage(
                        requireContext(),
                        customer.profileImage, view!!.findViewById<ImageView>(R.id.imgPerson)
                    )
                }
            }
        }

        mViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it == true) showProcessing() else hideProcessing()
        }
        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.exception.observe(viewLifecycleOwner) {
            // The alert appears only when this call returns a non-null message.
            it.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        }
    }

    /**
     * Encodes the current user's identifier as a 200x200 QR bitmap, falling back to the bundled
     * qr_code drawable when encoding throws.
     */
    private fun buildQrImage(): Bitmap {
        val multiFormatWriter = MultiFormatWriter()
        try {
            val emailAddress = CCAuthManager.shared().currentUser.emailAddress
            val phoneNumber = CCAuthManager.shared().currentUser.phoneNumber
            var text = ""
            if (emailAddress.isNotEmpty())
                text = "{\"cc_cust_email\":\"$emailAddress\"}"
            else if (phoneNumber.isNotEmpty())
                text = "{\"cc_cust_phone\":\"$phoneNumber\"}"
            val bitMatrix = multiFormatWriter.encode(
                text,
                BarcodeFormat.QR_CODE, 200, 200
            )
            val barcodeEncoder = BarcodeEncoder()
            return barcodeEncoder.createBitmap(bitMatrix)
        } catch (e: WriterException) {
            e.printStackTrace()
            return BitmapFactory.decodeResource(requireActivity().resources, R.drawable.qr_code)
        } catch (e: IllegalArgumentException) {
            // no email address nor phone number: nothing to encode
            return BitmapFactory.decodeResource(requireActivity().resources, R.drawable.qr_code)
        }
    }

    override fun initListeners() {
    }

}

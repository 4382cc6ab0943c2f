/*
 * Shows and edits the signed-in customer's profile. A ProfileViewModel loads the customer, and its
 * LiveData results fill the form. mUser, mDob and mImageUrl hold the values that updateProfile
 * sends back. A newly picked photo is first kept as Base64. On Update it is uploaded, and the
 * returned URL triggers the profile update. mIsSaving marks that an update is in flight. The next
 * userResult then shows a success toast, and an error or exception clears the flag instead.
 * Unverified email or phone addresses get a button that sends a code, and a verified code reloads
 * the customer.
 */
package com.dravoro.apiomniapps.modules.profile

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.google.android.material.textfield.TextInputEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Calendar
import java.util.Date

class ProfileFragment : BaseFragment() {

    companion object {
        fun newInstance() = ProfileFragment()
    }

    private val mViewModel: ProfileViewModel by viewModels()
    private var mUser: Customer? = null
    private var mImageBase64: String? = null
    private var mImageUrl: String? = null
    private var mDob: Date? = null
    private var mIsSaving = false
    /**
     * Request code for the gallery pick; onActivityResult ignores results that carry any other
     * code.
     */
    private val IMAGE_PICK_CODE = 1000

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
        // The customer is fetched only after the observers in initUi are registered and the
        // listeners are attached.
        mViewModel.fetchUser()
    }

    override fun initUi() {
        mViewModel.isLoading.observe(viewLifecycleOwner) {
            // A null value counts as not loading.
            if (it == true) showProcessing() else hideProcessing()
        }
        mViewModel.error.observe(viewLifecycleOwner) {
            // Clears the saving flag so a later userResult, such as a reload, is not reported as a
            // successful update.
            mIsSaving = false
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            mIsSaving = false
            event.getContentIfNotHandledOrReturnNull()?.let { message ->
                UIUtil.showOKAlert(requireContext(), "Error", message, null)
            }
        }
        mViewModel.userResult.observe(viewLifecycleOwner) { user ->
            mUser = user
            showUser(user)
            // Only a userResult that follows updateProfile shows the "Profile updated" toast; the
            // initial fetch does not.
            if (mIsSaving) {
                mIsSaving = false
                UIUtil.showToast(requireContext(), "Profile updated")
            }
        }
        mViewModel.imageUploadedUrl.observe(viewLifecycleOwner) { url ->
            mImageUrl = url
            // The Base64 image is dropped once uploaded, so a second tap on Update sends only the
            // profile and does not upload again.
            mImageBase64 = null
            updateProfile()
        }
        mViewModel.isVerificationCodeSent.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandledOrReturnNull() == true) {
                requireView().findViewById<LinearLayout>(R.id.llVerificatonCodeVisibility).visibility = View.VISIBLE
            }
        }
        mViewModel.isVerificationTokenVerified.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandledOrReturnNull() == true) {
                // After a verified code, the code row is hidden and emptied, the view-model values
                // are reset, and the customer is fetched again. The refreshed status then decides
                // whether the verify buttons stay visible.
                requireView().findViewById<LinearLayout>(R.id.llVerificatonCodeVisibility).visibility = View.GONE
                requireView().findViewById<TextInputEditText>(R.id.etVerifyCode).text?.clear()
                mViewModel.resetValues()
                mViewModel.fetchUser()
            }
        }
    }

    private fun showUser(user: Customer) {
        requireView().findViewById<TextInputEditText>(R.id.etFirstName).setText(user.firstName)
        requireView().findViewById<TextInputEditText>(R.id.etLastName).setText(user.lastName)
        requireView().findViewById<TextInputEditText>(R.id.etEmail).setText(user.emailAddress)
        requireView().findViewById<TextInputEditText>(R.id.etPhone).setText(user.phoneNumber)
        requireView().findViewById<TextInputEditText>(R.id.etGender).setText(user.gender)
        // The birth date is kept as a Date for updateProfile and the picker, while the text field
        // only shows its display form.
        mDob = user.dob
        requireView().findViewById<TextInputEditText>(R.id.etDob).setText(user.displayDob())

        mImageUrl = user.profileImage
        // With no image URL the image view is left as it is.
        if (!mImageUrl.isNullOrEmpty()) {
            ImageUtils.loadImage(requireContext(), mImageUrl!!, requireView().findViewById<CircleImageView>(R.id.imgProfile))
        }

        // Unverified email / phone can be verified with a code
        requireView().findViewById<CCButton>(R.id.btnEmail).visibility =
            if (!user.emailAddress.isNullOrEmpty() && !user.emailStatus.equals("Verified", true)) View.VISIBLE else View.GONE
        // A verify button shows only when the address exists and its status is not "Verified",
        // ignoring case. A null status counts as unverified.
        requireView().findViewById<CCButton>(R.id.btnPhone).visibility =
            if (!user.phoneNumber.isNullOrEmpty() && !user.phoneStatus.equals("Verified", true)) View.VISIBLE else View.GONE
    }

    override fun initListeners() {
        requireView().findViewById<CircleImageView>(R.id.imgProfile).setOnClickListener {
            pickImageFromGallery()
        }
        requireView().findViewById<TextInputEditText>(R.id.etDob).setOnClickListener {
            showDatePickerDialog()
        }
        requireView().findViewById<CCButton>(R.id.btnEmail).setOnClickListener {
            // Nothing happens while no customer has been loaded or the address is null.
            mUser?.emailAddress?.let { mViewModel.verifyUserName(it, "email") }
        }
        requireView().findViewById<CCButton>(R.id.btnPhone).setOnClickListener {
            mUser?.phoneNumber?.let { mViewModel.verifyUserName(it, "phone") }
        }
        requireView().findViewById<CCButton>(R.id.btnVerifyCode).setOnClickListener {
            val verificationToken = requireView().findViewById<TextInputEditText>(R.id.etVerifyCode).text.toString()
            mViewModel.verifyCode(verificationToken)
        }
        requireView().findViewById<CCButton>(R.id.btnUpdate).setOnClickListener {
            hideKeyboard()
            // A pending picked image goes through uploadImage first. The imageUploadedUrl observer
            // then calls updateProfile with the new URL; otherwise the profile is saved at once.
            if (mImageBase64 != null) {
                mViewModel.uploadImage(CCAppManager.shared().accountId, mImageBase64!!)
            } else {
                updateProfile()
            }
        }
    }

    /**
     * First name, last name and email are sent exactly as typed, even when empty. An empty phone
     * or gender becomes null. The id is null if no customer has loaded yet.
     */
    private fun updateProfile() {
        mIsSaving = true
        mViewModel.updateProfile(
            requireView().findViewById<TextInputEditText>(R.id.etFirstName).text.toString(),
            requireView().findViewById<TextInputEditText>(R.id.etLastName).text.toString(),
            requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString(),
            requireView().findViewById<TextInputEditText>(R.id.etPhone).text.toString().ifEmpty { null },
            mDob,
            mImageUrl,
            mUser?.id?.toString(),
            requireView().findViewById<TextInputEditText>(R.id.etGender).text.toString().ifEmpty { null }
        )
    }

    private fun showDatePickerDialog() {
        // The picker opens on the stored birth date, or on today when there is none.
        val calendar = Calendar.getInstance()
        mDob?.let { calendar.time = it }
        val datePickerDialog = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                val dob = Calendar.getInstance()
                // Hours, minutes and seconds are set to zero so only the picked day matters. The
                // picked month is passed to Calendar.set unchanged.
                dob.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                mDob = dob.time
                requireView().findViewById<TextInputEditText>(R.id.etDob).setText(
                    DateUtil.formatted(dob.time, "MMM dd, yyyy")
                )
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        // Today is the latest selectable date, so a birth date in the future cannot be picked.
        datePickerDialog.maxDate = Calendar.getInstance()
        datePickerDialog.show(parentFragmentManager, "date picker")
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            // A result without a URI is ignored.
            val uri = data?.data ?: return
            requireView().findViewById<CircleImageView>(R.id.imgProfile).setImageURI(uri)
            // The whole image is read into memory and encoded without line breaks. If the stream
            // cannot be opened, the previous Base64 value stays.
            val bytes = requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                mImageBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
        }
    }
}

/*
 * Shows a selected gift card and lets the user send it to someone by email. The Gift It button
 * validates the email, then asks GiftItViewModel to verify the recipient. A positive verification
 * event starts the transfer directly. A negative one reveals the name fields and sets
 * isEmailVerificationFailed, so the next tap checks the first and last name and transfers without
 * verifying again. The view model's loading, error, exception and success LiveData drive the
 * progress indicator, toasts, an alert, and navigating back once the transfer succeeds.
 */
package com.dravoro.apiomniapps.modules.giftCards.giftIt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils
import com.google.android.material.textfield.TextInputEditText

class GiftItFragment : BaseFragment() {

    companion object {
        fun newInstance() = GiftItFragment()
    }

    /**
     * Set once the recipient lookup reports no account; from then on every valid Gift It tap skips
     * verification and transfers with the entered names. Nothing in this fragment sets it back to
     * false.
     */
    private var isEmailVerificationFailed = false


    /**
     * Created on first access and scoped to this fragment, so the observers and the button
     * handlers share one instance.
     */
    private val mViewModel: GiftItViewModel by lazy {
        ViewModelProvider(this).get(GiftItViewModel::class.java)
    }

    private var giftCard: GiftCard? = null

    private var imageUrl: String? = null
    private var videoUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gift_it_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    override fun initUi() {
        // The "selectedGiftCard" argument must be present and be a GiftCard, because the non-null
        // cast fails otherwise; showGiftCardInfo and transferGiftCard both depend on this field.
        giftCard = arguments?.get("selectedGiftCard") as GiftCard
        showGiftCardInfo()

        // Any value other than true, including null, hides the progress indicator.
        mViewModel.isLoading().observe(viewLifecycleOwner, { isLoading ->
            if (isLoading == true) {
                showProcessing()
            } else
                hideProcessing()
        })

        mViewModel.getError().observe(viewLifecycleOwner, { error ->
            UIUtil.showToast(requireContext(), error)
        })

        // The alert appears only when the event yields content; a null result shows nothing.
        mViewModel.getException().observe(viewLifecycleOwner, { exception ->
            exception.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        })

        // Only a true result leaves the screen; false or null keeps the form open.
        mViewModel.isSuccessful.observe(viewLifecycleOwner, {
            if (it == true)
                findNavController().navigateUp()
        })

        mViewModel.isUsernameVerified.observe(viewLifecycleOwner, { event ->
            val isAvailable = event.getContentIfNotHandledOrReturnNull() ?: return@observe
            if (isAvailable)
                transferGiftCard()
            else {
                // No matching account: show the not-found message and the name inputs, and switch
                // the button to the name-based path.
                requireView().findViewById<CCTextView>(R.id.tvAccontNotFound).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llInputFieldsVisibility).visibility = View.VISIBLE
                isEmailVerificationFailed = true
            }
        })
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnCancel).setOnClickListener {
            findNavController().navigateUp()
        }

        requireView().findViewById<CCButton>(R.id.btnGiftIt).setOnClickListener {
            val emailLen = requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString().length
            if (emailLen > 0 && isEmailValid(requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString())) {
                // The first tap, and every tap until a lookup fails, only requests verification;
                // the transfer then starts from the isUsernameVerified observer.
                if(!isEmailVerificationFailed)
                    mViewModel.verify(requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString())
                else{
                    // After a failed lookup, both names are required before transferring.
                    val firstName = requireView().findViewById<TextInputEditText>(R.id.etFirstName).text
                    if(firstName.isNullOrEmpty()) {
                        UIUtil.showToast(requireContext(), "First Name is required");
                        return@setOnClickListener
                    }
                    val lastName = requireView().findViewById<TextInputEditText>(R.id.etLastName).text
                    if(lastName.isNullOrEmpty()) {
                        UIUtil.showToast(requireContext(), "Last Name is required");
                        return@setOnClickListener
                    }
                    transferGiftCard()
                }
            } else
                UIUtil.showToast(requireContext(), "Email is Invalid")
        }
    }

    /**
     * Reads the field values at call time. Nothing is sent, and no message is shown, when no store
     * is selected or the gift card has no id. The store id is passed as the view model's
     * accountId.
     */
    private fun transferGiftCard() {
        val storeId = CCAppManager.shared().selectedStore?.id
        val giftCardId = giftCard?.id
        val email = requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString()
        val firstName = requireView().findViewById<TextInputEditText>(R.id.etFirstName).text.toString()
        val lastName = requireView().findViewById<TextInputEditText>(R.id.etLastName).text.toString()
        if (storeId != null && giftCardId != null)
            mViewModel.transferGiftCard(storeId, giftCardId, email, firstName, lastName)
    }




    /**
     * A video link, when present, takes precedence over the image. The image view is made visible
     * even when the image URL is empty; it is simply not loaded.
     */
    private fun showGiftCardInfo() {
        imageUrl = giftCard?.extras?.imageUrl
        videoUrl = giftCard?.extras?.videoUrl

        // Treats the literal text "null" like a missing value, so it never reaches the WebView or
        // the image loader.
        if (videoUrl.isNullOrEmpty() || videoUrl == "null")
            videoUrl = ""

        if (imageUrl.isNullOrEmpty() || imageUrl == "null")
            imageUrl = ""

        if (videoUrl.isNullOrEmpty() == false) {
            requireView().findViewById<WebView>(R.id.giftCardDisplayVideo).visibility = View.VISIBLE
            val webSettings =
                requireView().findViewById<WebView>(R.id.giftCardDisplayVideo).getSettings()
            // The WebView loads the link produced by AppUtils.getEmbeddedVideoLink with JavaScript
            // enabled. The plain WebViewClient set below makes page navigation load inside this
            // view instead of opening a browser.
            webSettings.setJavaScriptEnabled(true);
            requireView().findViewById<WebView>(R.id.giftCardDisplayVideo).loadUrl(
                AppUtils.getEmbeddedVideoLink(
                    videoUrl!!
                )
            )
            requireView().findViewById<WebView>(R.id.giftCardDisplayVideo).webViewClient = WebViewClient()
            WebView.setWebContentsDebuggingEnabled(false)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.giftCardImageView).visibility = View.VISIBLE
            imageUrl?.let {
                if (!CCUtils.isStringEmpty(it)) {
                    ImageUtils.loadImage(
                        requireContext(),
                        it,
                        requireView().findViewById<ImageView>(R.id.giftCardImageView)
                    )

                }
            }
        }
    }

    private fun isEmailValid(email: String): Boolean {
        val expression =
            "^(.+)([@]{1})(.{1,})(\\.)(.{1,})"
        return Regex(expression).matches(email)
    }
}

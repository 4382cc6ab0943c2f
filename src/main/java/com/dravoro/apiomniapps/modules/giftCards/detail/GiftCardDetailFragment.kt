/*
 * Shows the gift card passed in the fragment arguments under "selectedGiftCard" and lets the user
 * transfer it to another account by email. onViewCreated wires the listeners, then initUi reads
 * the card, fills the media and text views, and subscribes to the view model's LiveData. A
 * transfer takes two steps. The first tap asks the view model to verify the email, and a negative
 * answer reveals the name fields and sets _isEmailVerificationFailed. After that, the button needs
 * a first and last name and calls transferGiftCard directly. A successful transfer pops back with
 * navigateUp, and the toolbar's edit item opens the edit screen with the same card.
 */
package com.dravoro.apiomniapps.modules.giftCards.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.UserActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CCUtils
import com.google.android.material.textfield.TextInputEditText

class GiftCardDetailFragment : BaseFragment() {
    private val mViewModel: GiftCardDetailViewModel by viewModels()

    /**
     * Set in initUi from the arguments, then read by showGiftCardInfo, by transferGiftCard and by
     * the edit menu action.
     */
    private var giftCard: GiftCard? = null
    /**
     * After showGiftCardInfo runs, an empty string here and in videoUrl means there is no media of
     * that kind.
     */
    private var imageUrl: String? = null
    private var videoUrl: String? = null
    /**
     * Set to true when verification reports no matching account, and nothing in this class sets it
     * back to false. It switches the transfer button from verifying the email to transferring with
     * the entered names.
     */
    private var _isEmailVerificationFailed = false

    companion object {

        fun newInstance() = GiftCardDetailFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_toolbar, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Shows the edit item on the activity's shared toolbar. onViewCreated calls it after
     * setHasOptionsMenu.
     */
    private fun setupMenuBar() {
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        val menuItem = toolbar.menu.findItem(R.id.menu_edit_card)
        menuItem.apply {
            isVisible = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gift_card_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
        // initUi runs here rather than in onCreateView because showGiftCardInfo looks its views up
        // through requireView.
        initUi()
        setHasOptionsMenu(true)
        setupMenuBar()
    }

    override fun initUi() {
        // This key must match the one the edit action puts in its bundle, so the edit screen gets
        // the same argument shape.
        giftCard = arguments?.get("selectedGiftCard") as GiftCard
        showGiftCardInfo()
        mViewModel.isLoading().observe(viewLifecycleOwner) {
            if (it == true) showProcessing() else hideProcessing()
        }
        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.exception.observe(viewLifecycleOwner) {
            // The alert appears only when this returns a message, so a null result shows nothing.
            val message = it.contentIfNotHandledOrReturnNull
            if (message != null)
                UIUtil.showOKAlert(requireContext(), "Error", message, null)
        }
        mViewModel.isSuccessful.observe(viewLifecycleOwner) {
            if (it == true)
                findNavController().navigateUp()
        }
        mViewModel.isUsernameVerified.observe(viewLifecycleOwner) { event ->
            val verified = event.getContentIfNotHandledOrReturnNull() ?: return@observe
            if (verified) {
                //Verified username
                transferGiftCard()
            } else {
                //Unable to find user
                requireView().findViewById<CCTextView>(R.id.tvAccontNotFound).visibility = View.VISIBLE
                // Reveals the first and last name inputs that the second step of the button
                // handler checks.
                requireView().findViewById<LinearLayout>(R.id.llInputFieldsVisibility).visibility = View.VISIBLE
                _isEmailVerificationFailed = true
            }
        }
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnTransfer).setOnClickListener {
            // An empty email and an email that fails the regex both give the same "Email is
            // Invalid" toast.
            if (requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString().isNotEmpty()) {
                if (isEmailValid(requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString())) {
                    // This is the first step: the result comes back through isUsernameVerified,
                    // and a positive answer calls transferGiftCard.
                    if (!_isEmailVerificationFailed) {
                        //Call API to check id exists
                        mViewModel.verify(requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString())
                    } else {
                        //Check name entered first and Last Name
                        if (requireView().findViewById<TextInputEditText>(R.id.etFirstName).text.isNullOrEmpty()) {
                            UIUtil.showToast(requireContext(), "First Name is required")
                            return@setOnClickListener
                        }
                        if (requireView().findViewById<TextInputEditText>(R.id.etLastName).text.isNullOrEmpty()) {
                            UIUtil.showToast(requireContext(), "Last Name is required")
                            return@setOnClickListener
                        }
                        //Call API to transfer gift card to user.
                        transferGiftCard()
                    }
                } else {
                    UIUtil.showToast(requireContext(), "Email is Invalid")
                }
            } else {
                UIUtil.showToast(requireContext(), "Email is Invalid")
            }

        }

        (requireActivity() as? UserActivity)?.run {
            findViewById<Toolbar>(R.id.toolbar)?.let {
                it.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.menu_edit_card -> {
                            val bundle = bundleOf("selectedGiftCard" to giftCard)
                            findNavController().navigate(
                                R.id.action_giftCardDetailFragment_to_editGiftCardFragment,
                                bundle
                            )
                        }
                    }
                    // The listener returns true for every item id, so it reports every click on
                    // this toolbar as handled.
                    true
                }
            }
        }
    }

    private fun showGiftCardInfo() {
        imageUrl = giftCard?.extras?.imageUrl
        videoUrl = giftCard?.extras?.videoUrl

        // The literal text "null" counts as missing too. Because `or` is the non-short-circuit
        // Boolean operator, both checks are evaluated.
        if (videoUrl.isNullOrEmpty() or (videoUrl == "null")) {
            videoUrl = ""
        }
        if (imageUrl.isNullOrEmpty() or (imageUrl == "null")) {
            imageUrl = ""
        }
        // A video takes precedence, so the image view is shown only when there is no video URL.
        if (videoUrl.isNullOrEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.giftCardImageView).visibility = View.VISIBLE
            imageUrl?.run {
                if (!CCUtils.isStringEmpty(this)) {
                    ImageUtils.loadImage(
                        requireContext(),
                        this,
                        requireView().findViewById<ImageView>(R.id.giftCardImageView)
                    )
                }
            }
        } else {
            val giftCardDisplayVideo = requireView().findViewById<WebView>(R.id.giftCardDisplayVideo)
            giftCardDisplayVideo.visibility = View.VISIBLE
            giftCardDisplayVideo.settings.javaScriptEnabled = true
            // AppUtils turns the stored video URL into the link that the WebView loads.
            var url = AppUtils.getEmbeddedVideoLink(videoUrl!!)
            giftCardDisplayVideo.loadUrl(url)
            giftCardDisplayVideo.webViewClient = WebViewClient()
            WebView.setWebContentsDebuggingEnabled(false)
        }

        requireView().findViewById<CCTextView>(R.id.tvName).text = giftCard?.offerName?.capitalize()
        // A missing card number shows "N/A", while a missing expiration date leaves tvExpireDate
        // unchanged.
        requireView().findViewById<CCTextView>(R.id.tvCardNo).text = giftCard?.cardNumber ?: "N/A"
        giftCard?.expirationDate?.let {
            requireView().findViewById<CCTextView>(R.id.tvExpireDate).text =
                DateUtil.formatted(it, "MMM dd, yyyy")
        }
        // A dollar sign is joined in front of the balance after CurrencyUtils formats it.
        requireView().findViewById<CCTextView>(R.id.tvBalance).text =
            "$" + (giftCard?.balance?.let { CurrencyUtils.formatLongToDecimals(it) })
    }

    private fun transferGiftCard() {
        // The transfer needs both a selected store and a card, and if either is null nothing is
        // sent. On the first step the name fields may still be empty, so empty strings are passed
        // for the names.
        CCAppManager.shared().selectedStore?.let { selectedStore ->
            giftCard?.let { giftCard ->
                mViewModel.transferGiftCard(selectedStore.id, giftCard.id, requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString(), requireView().findViewById<TextInputEditText>(R.id.etFirstName).text.toString(), requireView().findViewById<TextInputEditText>(R.id.etLastName).text.toString())
            }
        }
    }

    private fun isEmailValid(email: String): Boolean {
        val expression = "^(.+)([@]{1})(.{1,})(\\.)(.{1,})"
        return Regex(expression).matches(email)
    }
}

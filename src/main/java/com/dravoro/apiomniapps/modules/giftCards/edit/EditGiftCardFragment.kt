/*
 * Lets the user change a gift card's image and YouTube video link, then sends the edit through
 * EditGiftCardViewModel. initUi reads the card passed in the arguments, shows its media and
 * subscribes to the view model's LiveData for loading, errors, the uploaded image URL and success.
 * Pressing Update runs in one of two ways. If a new image was picked and encoded, it is uploaded
 * first, and the imageUploadedUrl observer then calls updateGiftCard. Otherwise updateGiftCard is
 * called directly, validates the link and calls editGiftCard with the current image URL, video URL
 * and removal flag.
 */
package com.dravoro.apiomniapps.modules.giftCards.edit

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.ImageUtils
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton
import com.dravoro.mobilesdk.utilities.CCUtils
import com.google.android.material.textfield.TextInputEditText
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.util.Base64
import java.util.regex.Pattern

class EditGiftCardFragment : BaseFragment() {


    companion object {
        fun newInstance() = EditGiftCardFragment()
    }
    private val mViewModel: EditGiftCardViewModel by viewModels()
    /**
     * Set only in onActivityResult and cleared by Remove. While it is non-null, Update uploads the
     * image before editing.
     */
    private var _imageBase64: String? = null
    /**
     * Once Remove sets this to true, it stays true for the rest of this fragment and is sent with
     * every later edit.
     */
    private var _shouldRemoveImage: Boolean = false
    private var giftCard: GiftCard? = null
    /**
     * Starts from the card's extras, set to "" when missing, and is replaced by the upload result.
     * updateGiftCard force-unwraps it.
     */
    private var imageUrl: String? = null
    private var videoUrl: String? = null
    /**
     * The request code for the gallery pick. onActivityResult ignores results that carry any other
     * code.
     */
    private val IMAGE_PICK_CODE = 1000

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.edit_giftcard_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    override fun initUi() {
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_close);
        // The argument must be present, because casting a missing value with "as GiftCard" throws.
        giftCard = arguments?.get("selectedGiftCard") as GiftCard
        showGiftCardInfo()
        mViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            // Any value other than true, including null, hides the processing indicator.
            if(it == true) showProcessing() else hideProcessing()
        })
        mViewModel.error.observe(viewLifecycleOwner, Observer {
            UIUtil.showToast(requireContext(), it)
        })
        mViewModel.exception.observe(viewLifecycleOwner, Observer {
            // An alert appears only when the call returns a message. A null result shows nothing.
            it.getContentIfNotHandledOrReturnNull()?.let { message -> UIUtil.showOKAlert(requireContext(),
                "Error",
                message,
                null
            ) }
        })
        // This is the second half of the upload path: the new URL replaces imageUrl before the
        // edit is sent.
        mViewModel.imageUploadedUrl.observe(viewLifecycleOwner, Observer {
            imageUrl = it
            updateGiftCard()
        })
        mViewModel.isSuccessful.observe(viewLifecycleOwner, Observer {
            if(it== true)  findNavController().navigateUp()
        })
    }

    /**
     * Null, empty and the literal text "null" all become "". For example, extras.imageUrl "null"
     * gives "", so the store logo is used as the preview instead.
     */
    private fun showGiftCardInfo() {
        imageUrl = giftCard?.extras?.imageUrl
        if(imageUrl.isNullOrEmpty() || imageUrl.equals("null")) imageUrl  = ""
        videoUrl = giftCard?.extras?.videoUrl
        if(videoUrl.isNullOrEmpty() || videoUrl.equals("null")) videoUrl = ""
        var logo: String? = null
        logo = CCAppManager.shared().selectedStore?.extras?.general?.logo
        // With a video, the link field is filled, the WebView is shown and the image loads only
        // into giftCardImage. Without a video, the giftCardImageView preview is shown instead.
        if(!videoUrl.isNullOrEmpty()){
            requireView().findViewById<TextInputEditText>(R.id.etUrl).setText(videoUrl)
            val myWebView: WebView =
                requireView().findViewById(R.id.giftCardDisplayVideo)
            myWebView.visibility = View.VISIBLE
            val webSettings: WebSettings = myWebView.settings
            webSettings.javaScriptEnabled = true
            // AppUtils converts the share link before the WebView loads it.
            myWebView.loadUrl(AppUtils.getEmbeddedVideoLink(videoUrl!!))
            if (imageUrl != null) {
                if(!CCUtils.isStringEmpty(imageUrl!!)){
                    ImageUtils.loadImage(requireContext(), imageUrl!!, requireView().findViewById<ImageView>(R.id.giftCardImage))
                }
            }
            // A plain WebViewClient keeps later page navigations inside this WebView instead of
            // handing them to another app.
            requireView().findViewById<WebView>(R.id.giftCardDisplayVideo).webViewClient = WebViewClient()
            WebView.setWebContentsDebuggingEnabled(false)

        } else {
            requireView().findViewById<AppCompatImageView>(R.id.giftCardImageView).visibility = View.VISIBLE
            imageUrl?.let {
                if (!CCUtils.isStringEmpty(it)) {
                    ImageUtils.loadImage(requireContext(),it,requireView().findViewById<ImageView>(R.id.giftCardImageView))
                    ImageUtils.loadImage(requireContext(),it,requireView().findViewById<ImageView>(R.id.giftCardImage))
                } else {
                    // The logo fallback fills only the preview view, not giftCardImage.
                    if (!CCUtils.isStringEmpty(logo)) {
                        ImageUtils.loadImage(requireContext(),logo!!,requireView().findViewById<ImageView>(R.id.giftCardImageView))
                    }
                }
            }

        }
    }

    private fun updateGiftCard() {
        val etUrl = requireView().findViewById<TextInputEditText>(R.id.etUrl)
            if(validateUrl(etUrl.text.toString()) || requireView().findViewById<TextInputEditText>(R.id.etUrl).text.isNullOrEmpty()) {
                videoUrl = requireView().findViewById<TextInputEditText>(R.id.etUrl).text.toString()
                CCAppManager.shared().selectedStore?.let {
                    mViewModel.editGiftCard(it.id, giftCard?.id!!, imageUrl!!, videoUrl!!, _shouldRemoveImage)
                }
            } else {
                UIUtil.showToast(requireContext(), "Enter a valid youtube share link")
            }
    }

    override fun initListeners() {
        requireView().findViewById<CCButton>(R.id.btnUpdate).setOnClickListener {
          // A pending picked image means the image must be uploaded first; the edit follows from
          // the imageUploadedUrl observer.
          if(_imageBase64 != null) {
              CCAppManager.shared().selectedStore?.let {
                  mViewModel.uploadImage(it.id, giftCard?.id!!, _imageBase64!!)
              }
          } else { updateGiftCard() }
        }
        requireView().findViewById<CCButton>(R.id.btnCancel).setOnClickListener {
            findNavController().navigateUp()
        }
        requireView().findViewById<LinearLayout>(R.id.btnPaste).setOnClickListener {
            var clipBoard: ClipboardManager  = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Takes the text of the first item on the clipboard and writes it into the link field.
            val pastedText = clipBoard.primaryClip?.getItemAt(0)?.text.toString()
            requireView().findViewById<TextInputEditText>(R.id.etUrl).setText(pastedText)
        }
        requireView().findViewById<LinearLayout>(R.id.btnRemove).setOnClickListener {
            // Clearing _imageBase64 stops Update from uploading an earlier pick, and blanking
            // giftCardImage reflects the removal.
            _shouldRemoveImage = true
            _imageBase64 = null
            requireView().findViewById<AppCompatImageView>(R.id.giftCardImage).setImageDrawable(null)
        }
        requireView().findViewById<LinearLayout>(R.id.btnChange).setOnClickListener {
            // Asks for storage read permission before opening the gallery. The rationale callback
            // continues the request without explaining it, and a denial shows a toast.
            Dexter.withContext(requireContext())
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        pickImageFromGallery()

                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest,token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        UIUtil.showToast(requireContext(), "Permission Denied.")

                    }

                    }).check()
        }
    }

    /**
     * Uses ACTION_PICK limited to image MIME types. The result comes back in onActivityResult
     * under IMAGE_PICK_CODE.
     */
    fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The preview is set from the returned URI before it is encoded.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == IMAGE_PICK_CODE){
            requireView().findViewById<AppCompatImageView>(R.id.giftCardImage).setImageURI(data?.data)
            if (data?.data != null) {
                //convert image into base64
                val imageBase64String = encoder(data.data!!)
                // drop everything up to and including the first comma (data URI prefix)
                val convertedImageString = imageBase64String.replaceRange(0, imageBase64String.indexOf(",") + 1, "")
                try {
                    _imageBase64 = convertedImageString
                } catch (ex: Exception) {
                    UIUtil.showToast(requireContext(),ex.toString())
                }
            }
        }
    }

    /**
     * Reads the whole stream into memory and throws if the resolver returns no stream. From API 26
     * java.util.Base64 gives one unbroken line. Earlier versions use android Base64 DEFAULT, which
     * wraps lines every 76 characters.
     */
    private fun encoder(uri: Uri): String {
        val bytes: ByteArray  = requireActivity().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val base64 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getEncoder().encodeToString(bytes)
        } else {
            android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT)
        }
        return base64
    }

    private fun validateUrl(url: String): Boolean {
        val ytregex = "http(?:s)?:\\/\\/(?:m.)?(?:www\\.)?youtu(?:\\.be\\/|be\\.com\\/(?:watch\\?(?:feature=youtu.be\\&)?v=|v\\/|embed\\/|user\\/(?:[\\w#]+\\/)+))([^&#?\\n]+)"
        return isMatch(url, ytregex);

    }

    private fun isMatch(s: String, pattern: String): Boolean {
        // The pattern is compiled again on each call. A PatternSyntaxException is a
        // RuntimeException, so a bad pattern returns false instead of crashing.
        return try {
            val patt: Pattern = Pattern.compile(pattern)
            val matcher = patt.matcher(s)
            matcher.matches()
        } catch (e: RuntimeException) {
            false
        }
    }
    
}

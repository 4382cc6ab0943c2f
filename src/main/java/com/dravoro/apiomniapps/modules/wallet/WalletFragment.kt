/*
 * Shows the user's wallet for the selected store: gift cards, club cards, issued offers,
 * promotions and rewards, each in its own horizontal RecyclerView. onViewCreated sets up the
 * layout managers, the scroll-based paging, the LiveData observers and the purchase buttons.
 * onResume then picks the account id and asks the view models to load the sections, and each
 * observer swaps in a new adapter or hides the section when its list is empty. Scan results come
 * back through the back-stack entry's saved state and go to StoresViewModel, whose
 * showScannedOrder event is handed to UserActivity.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.UserActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.apiomniapps.common.utils.DateUtil
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.apiomniapps.modules.clubCards.owned.RVClubCardsAdapter
import com.dravoro.apiomniapps.modules.promos.PromotionsViewModel
import com.dravoro.apiomniapps.modules.promos.RVPromotionsAdapter
import com.dravoro.kikkle.modules.stores.StoresViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.omniui.views.textviews.CCTextView
import com.dravoro.mobilesdk.utilities.CryptoHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

class WalletFragment : BaseFragment() {
    /**
     * Supplies offers, club cards, gift cards, loading state and errors; viewModels() scopes it to
     * this fragment, so its state outlives view recreation.
     */
    private val mViewModel: WalletViewModel by viewModels()

    private val mStoresViewModel: StoresViewModel by viewModels()
    private val mRewardsViewModel: RewardsViewModel by viewModels()
    private val mPromotionsViewModel: PromotionsViewModel by viewModels()
    /**
     * Account whose data was last requested. getApiData sets it, and the paging scroll listeners
     * read it; while it is null they request nothing.
     */
    private var mAccountId: Long? = null

    /**
     * These lists are replaced by fresh copies whenever their LiveData emits, then handed to a new
     * adapter. The promotions pagination observer instead refills promotionsList in place, so the
     * existing adapter sees the new items.
     */
    private var myOffersList: MutableList<Offer> = ArrayList()
    private var clubCardsList: MutableList<Offer> = ArrayList()
    private var giftCardsList: MutableList<GiftCard> = ArrayList()
    private var promotionsList: MutableList<Offer> = ArrayList()
    private var rewardsList: MutableList<Offer> = ArrayList()
    /**
     * Neither counter is changed in this fragment, so each load started by getApiData asks for
     * page 0; later pages are counted by the view models themselves.
     */
    private var lvCurrentPagePromotions = 0
    private var lvCurrentPageReward = 0

    /**
     * Kept so the pagination observer can notify it; it stays null until promotions first arrive
     * non-empty, and until then the notify call is skipped.
     */
    private var mAdapterPromotions: RVPromotionsAdapter? = null

    /**
     * First assigned in getApiData, which runs from onResume; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mStore: Account
    /**
     * Held as fields because the paging listeners read their positions and the rewards observer
     * saves and restores their scroll state.
     */
    lateinit var layoutManagerPromotions: LinearLayoutManager
    lateinit var layoutManagerRewards: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    /**
     * initUi must run before initObservers, because the rewards observer uses
     * layoutManagerRewards, which initUi creates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUi()

        initObservers()

        initListeners()
    }

    override fun onResume() {
        super.onResume()

        // The scan screen returns a (store external id, order external id) pair under
        // "scannedOrderInfo" in this back-stack entry's saved state.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<String, String>>("scannedOrderInfo")?.observe(viewLifecycleOwner) { scanData ->
            findNavController().currentBackStackEntry?.savedStateHandle?.remove<Pair<String, String>>("scannedOrderInfo")
            onSaleScan(scanData.first, scanData.second)
        }

        // Runs on every resume, so all sections reload after returning from the purchase or scan
        // screens.
        getApiData()
    }

    private fun onSaleScan(storeExternalId: String, orderExternalId: String) {
        // Both ids must be non-empty; if either is empty, nothing is requested.
        if (storeExternalId == "" || orderExternalId == "") return

        // The outcome comes back through showScannedOrder or exception, both observed in
        // initObservers.
        mStoresViewModel.getAccountByExternalId(storeExternalId, orderExternalId)
    }

    private fun getApiData() {
        mStore = CCAppManager.shared().selectedStore

        // Account apps load the parent account's data when the store has a parent
        val accountId = CCAppManager.shared().selectedStore?.let {
            // For example, in an account app a store with id 12 and parentAccountId 5 loads
            // account 5, and with parentAccountId 0 it loads 12; other apps always use the store's
            // own id.
            if (CCAppManager.shared().appConfiguration.isAccountApp) {
                if (it.parentAccountId > 0) {
                    it.parentAccountId
                } else {
                    it.id
                }
            } else {
                it.id
            }
        }
        mAccountId = accountId
        // With no selected store, nothing loads and mAccountId stays null.
        if (accountId != null) {
            mViewModel.getOffers(accountId)
            // Rewards paging state is reset and the promotions view model's list is emptied before
            // their first-page requests.
            mRewardsViewModel.reset()
            mRewardsViewModel.getRewards(lvCurrentPageReward, accountId)
            mPromotionsViewModel.promotionsList.clear()
            mPromotionsViewModel.getPromotions(lvCurrentPagePromotions, accountId)
            mViewModel.getActiveClubCards(accountId)
            mViewModel.getGiftCards(accountId)
        }
    }

    /**
     * Empties the five fragment-side lists in place without notifying any adapter.
     */
    private fun clearAdapters() {
        myOffersList.clear()
        clubCardsList.clear()
        giftCardsList.clear()
        promotionsList.clear()
        rewardsList.clear()
    }

    override fun initUi() {
        // Club and gift cards use unnamed horizontal managers; only promotions and rewards keep
        // theirs in fields, because paging needs them.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewClubCards).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewClubCards).setHasFixedSize(false)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).setHasFixedSize(false)

        layoutManagerPromotions = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPromotions).layoutManager = this.layoutManagerPromotions
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPromotions).setHasFixedSize(false)

        layoutManagerRewards = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).layoutManager = this.layoutManagerRewards
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).setHasFixedSize(false)

        // Each list asks for its next page once its end is shown
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPromotions).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is requested once the last item is visible. For example, with 10
                // items it fires when position 9 shows, unless the view model reports the last
                // page.
                if (!mPromotionsViewModel.isLastPage() && layoutManagerPromotions.findLastVisibleItemPosition() == layoutManagerPromotions.itemCount - 1) {
                    // The page counter is bumped before the request; the rewards call passes the
                    // counter explicitly, while the promotions call takes only the account id.
                    mPromotionsViewModel.incrementPage()
                    mAccountId?.let { mPromotionsViewModel.getPromotionsPagination(it) }
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!mRewardsViewModel.isLastPage() && layoutManagerRewards.findLastVisibleItemPosition() == layoutManagerRewards.itemCount - 1) {
                    mRewardsViewModel.incrementPage()
                    mAccountId?.let { mRewardsViewModel.getRewardsPagination(mRewardsViewModel.lvCurrentPage, it) }
                }
            }
        })
    }

    fun initObservers() {
        mViewModel.isLoading().observe(viewLifecycleOwner) {
            // Only mViewModel's loading state drives the progress indicator; null counts as not
            // loading.
            if (it == true) showProcessing() else hideProcessing()
        }

        mStoresViewModel.showScannedOrder.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                (activity as? UserActivity)?.moveToScannedOrder(it.first, it.second)
            }
        }

        mStoresViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showOKAlert(requireContext(), "Error", it, null)
            }
        }

        // Errors from mViewModel are shown twice, as a toast and as an alert.
        mViewModel.exception.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                UIUtil.showToast(requireContext(), it)
                UIUtil.showOKAlert(requireContext(), "Something went wrong", it, null)
            }
        }

        // Plain error strings need no unwrapping and only produce a toast on each emission.
        mViewModel.error.observe(viewLifecycleOwner) {
            UIUtil.showToast(requireContext(), it)
        }
        mViewModel.giftCards.observe(viewLifecycleOwner) {
            // An empty list shows the empty-state text and hides the list. A non-empty one builds
            // a new adapter and also shows the tvGiftCards title, which this observer never hides.
            giftCardsList = it.toMutableList()
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvGiftCardsEmptyError).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).visibility = View.GONE
            } else {
                requireView().findViewById<CCTextView>(R.id.tvGiftCardsEmptyError).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).visibility = View.VISIBLE
                requireView().findViewById<CCTextView>(R.id.tvGiftCards).visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.recyclerViewGiftCards).adapter = RVGiftCardsAdapter(requireContext(), giftCardsList,
                    WalletFragmentInitObserversClosure6x1(this),
                    WalletFragmentInitObserversClosure6x2(this))
            }
        }
        mViewModel.issuedOffers.observe(viewLifecycleOwner) {
            myOffersList = it.toMutableList()
            // An empty list hides only the header; the RecyclerView keeps whatever adapter it had.
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvMyOffers).visibility = View.GONE
            } else {
                requireView().findViewById<CCTextView>(R.id.tvMyOffers).visibility = View.VISIBLE
                // A horizontal grid with span count 1 lays the offers out in a single row.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewMyOffers).layoutManager = GridLayoutManager(requireContext(), 1, LinearLayoutManager.HORIZONTAL, false)
                requireView().findViewById<RecyclerView>(R.id.recyclerViewMyOffers).adapter = RVMyOffersAdapter(requireContext(), myOffersList,
                    WalletFragmentInitObserversClosure7x1(this))
            }
        }
        mPromotionsViewModel.getPromotionsPagination().observe(viewLifecycleOwner) {
            // The emitted list replaces the contents of promotionsList, which is the same list
            // object given to mAdapterPromotions at its last creation.
            promotionsList.clear()
            promotionsList.addAll(it)
            mAdapterPromotions?.notifyDataSetChanged()
        }
        mPromotionsViewModel.getPromotions().observe(viewLifecycleOwner) {
            promotionsList = it.toMutableList()
            // When promotions are empty, only the header is hidden.
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvPromotions).visibility = View.GONE
            } else {
                requireView().findViewById<CCTextView>(R.id.tvPromotions).visibility = View.VISIBLE
                mAdapterPromotions = RVPromotionsAdapter(requireContext(), promotionsList, mStore,
                    WalletFragmentInitObserversClosure8x1(this))
                requireView().findViewById<RecyclerView>(R.id.recyclerViewPromotions).adapter = mAdapterPromotions
            }
        }
        mRewardsViewModel.eligibleRewards.observe(viewLifecycleOwner) {
            // The scroll position is saved before the adapter is replaced and restored after it.
            // For example, if page 2 arrives while the user is at item 15, the list stays there
            // instead of jumping back to item 0.
            val scrollState = layoutManagerRewards.onSaveInstanceState()
            rewardsList = it.toMutableList()
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvRewards).visibility = View.GONE
            } else {
                requireView().findViewById<CCTextView>(R.id.tvRewards).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewRewards).adapter = RVRewardsAdapter(requireContext(), rewardsList, mStore,
                    WalletFragmentInitObserversClosure9x1(this))
                layoutManagerRewards.onRestoreInstanceState(scrollState)
            }
        }
        mViewModel.clubCards.observe(viewLifecycleOwner) {
            clubCardsList = it.toMutableList()
            // Same empty-state switching as gift cards, using the club card views.
            if (it.isEmpty()) {
                requireView().findViewById<CCTextView>(R.id.tvClubCardsEmptyError).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewClubCards).visibility = View.GONE
            } else {
                requireView().findViewById<CCTextView>(R.id.tvClubCardsEmptyError).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewClubCards).visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.recyclerViewClubCards).adapter = RVClubCardsAdapter(requireContext(), clubCardsList,
                    WalletFragmentInitObserversClosure10x1(this))
            }
        }
    }

    internal fun showGiftCardQrDialog(giftcard: GiftCard) {
        // The dialog's only handled action dismisses it.
        UIUtil.showQRDialog(requireContext(), getGiftCardQrImage(giftcard)) { dialog, _ ->
            dialog.dismiss()
        }
    }

    override fun initListeners() {
        requireView().findViewById<ImageButton>(R.id.btnPurchaseNewGiftCard).setOnClickListener {
            // Both buttons open purchase graphs; on return, onResume reloads the wallet.
            findNavController().navigate(R.id.action_walletFragment_to_gift_cards_nav_graph)
        }
        requireView().findViewById<ImageButton>(R.id.btnPurchaseNewClubCard).setOnClickListener {
            findNavController().navigate(R.id.action_walletFragment_to_club_cards_nav_graph)
        }
    }

    internal fun showClubCardAlertDialog(clubCard: Offer) {
        // A null end date is shown as empty text.
        val date = clubCard.displayAvailableTill() ?: ""

        UIUtil.showClubCardAlert(
            requireContext(),
            resources,
            mStore.extras?.general?.logo,
            date,
            getQrImage(clubCard),
            clubCard
        ) { dialog, _ ->

            UIUtil.showConfirmationAlert(requireContext(), "Cancel Subscription",
            "Do you want to cancel your subscription for ${clubCard.name}", {
                    _, _ ->

                CCAppManager.shared().selectedStore?.let {
                    mViewModel.cancelSubscription(clubCard, it.id)
                }
                }, null)

            dialog.dismiss()
        }
    }

    internal fun showRewardAlertDialog(reward: Offer) {
        UIUtil.showRewardAlert(
            requireContext(),
            reward.extras.imageUrl,
            mStore?.extras?.general?.logo,
            reward.name,
            reward.extras.pointsToRedeem.toString(),
            reward.description
        ) { dialog, _ ->
            dialog.dismiss()
        }
    }

    internal fun showPromotionAlertDialog(promo: Offer) {
        UIUtil.showPromotionAlert(
            requireContext(),
            promo.extras.imageUrl,
            mStore?.extras?.general?.logo,
            promo.name,
            promo.description
        ) { dialog, _ ->
            dialog.dismiss()
        }
    }

    internal fun showMyOfferAlertDialog(myOffer: Offer) {
        var date = ""
        // The date stays empty when availableTill is null.
        myOffer.availableTill?.let {
            date = DateUtil.formatted(it, "MMM dd, yyyy")
        }

        UIUtil.showOfferDetailAlert(
            requireContext(),
            date,
            mStore?.extras?.general?.logo,
            getQrImage(myOffer),
            myOffer
        ) { dialog, _ ->
            dialog.dismiss()
        }
    }

    /**
     * Encrypts the offer code, wraps it in a JSON object under cc_offer_code and encodes that as a
     * 200 by 200 QR bitmap. Only a WriterException falls back to the bundled qr_code drawable;
     * anything thrown by encrypt propagates.
     */
    private fun getQrImage(offer: Offer): Bitmap {
        val multiFormatWriter = MultiFormatWriter()
        return try {
            val cryptoHelper = CryptoHelper("YOUR_QR_ENCRYPTION_KEY")
            val encryptedCode = cryptoHelper.encrypt(offer.offerCode)
            val bitMatrix = multiFormatWriter.encode("{\"cc_offer_code\":\"${encryptedCode}\"}", BarcodeFormat.QR_CODE, 200, 200)
            val barcodeEncoder = BarcodeEncoder()
            barcodeEncoder.createBitmap(bitMatrix)
        } catch (e: WriterException) {
            e.printStackTrace()
            BitmapFactory.decodeResource(requireActivity().resources, R.drawable.qr_code)
        }
    }

    /**
     * Works like getQrImage but writes the encrypted card number under cc_gift_card_number; a null
     * encryption result becomes an empty JSON value.
     */
    private fun getGiftCardQrImage(giftcard: GiftCard): Bitmap {
        val multiFormatWriter = MultiFormatWriter()
        return try {
            val cryptoHelper = CryptoHelper("YOUR_QR_ENCRYPTION_KEY")
            val encryptedCode = cryptoHelper.encrypt(giftcard.cardNumber)
            val bitMatrix = multiFormatWriter.encode("{\"cc_gift_card_number\":\"${encryptedCode ?: ""}\"}", BarcodeFormat.QR_CODE, 200, 200)
            val barcodeEncoder = BarcodeEncoder()
            barcodeEncoder.createBitmap(bitMatrix)
        } catch (e: WriterException) {
            e.printStackTrace()
            BitmapFactory.decodeResource(requireActivity().resources, R.drawable.qr_code)
        }
    }
}

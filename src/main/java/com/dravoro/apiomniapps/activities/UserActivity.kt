/*
 * UserActivity hosts the signed-in screens: a toolbar, a bottom navigation bar and a navigation
 * host. Flags from CCAppManager's app configuration (privileged, partner, branded, account) and
 * whether there is a single store decide several things: which bottom menu is inflated, which
 * destinations count as top level, where the graph starts, and on which destinations the bottom
 * bar and toolbar items appear. onCreate builds the UI before adding listeners, so the graph
 * already exists when the destination listener is attached. Every resume re-checks the minimum app
 * version and any pending notification store id, and onNewIntent can set that id.
 */
package com.dravoro.apiomniapps.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.onNavDestinationSelected
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.apiomniapps.modules.clubCards.buy.BuyClubCardViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.interfaces.IAppVersionCheck
import com.dravoro.mobilesdk.models.SaleStatus
import com.dravoro.mobilesdk.models.account.Account
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.jetbrains.anko.itemsSequence

class UserActivity : BaseActivity() {

    /**
     * Destinations where the bottom bar and check-in item show for single-store account apps.
     */
    private val mSingleAccountAppTopFragments = listOf<Int>(
        R.id.appPageFragment,
        R.id.walletFragment,
        R.id.notificationsTabFragment,
        R.id.settingsFragment
    )

    /**
     * Used for branded account apps with more than one store; it holds the same ids as the
     * privileged/partner list but is kept separately.
     */
    private val mBrandedAccountAppTopFragments = listOf<Int>(
        R.id.appPageFragment,
        R.id.walletFragment,
        R.id.settingsFragment
    )

    /**
     * Used for multi-store, non-branded account apps, whose top level begins at the logged-in
     * store list.
     */
    private val mAccountAppTopFragments = listOf<Int>(
        R.id.accountStoresFragmentLogged,
        R.id.walletFragment,
        R.id.notificationsTabFragment,
        R.id.settingsFragment
    )

    private val mPrivilegeAndPartnerTopFragments = listOf<Int>(
        R.id.appPageFragment,
        R.id.walletFragment,
        R.id.settingsFragment
    )

    /**
     * Created lazily on first use and scoped to this activity; here it only supplies the add-card
     * URL.
     */
    private val mBuyClubCardViewModel: BuyClubCardViewModel by viewModels()

    // views of activity_user
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    /**
     * Both getters call findViewById on every access, so they only work after setContentView.
     */
    private val bottomNav: BottomNavigationView get() = findViewById(R.id.bottomNav)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first because the view getters and the nav host lookup depend on
        // it.
        setContentView(R.layout.activity_user)
        initUi()
        initListeners()
        registerForPasswordChangedReceiver()
    }

    override fun onResume() {
        super.onResume()
        checkMinAppVersion()
        checkNotificationStoreIdSelected()
    }

    /**
     * -1 means no notification store is pending; the id is reset before navigating so a later
     * resume does not open notifications again.
     */
    private fun checkNotificationStoreIdSelected() {
        if (CCAppManager.shared().notificationStoreId != -1){
            CCAppManager.shared().notificationStoreId = -1
            getNavController().navigate(R.id.notificationsTabFragment)
        }
    }

    override fun initUi() {
        setupToolBar()
        setupBottomBar()
        setInitialNavGraph(R.navigation.main_nav_graph)
    }

    override fun initListeners() {
        addDestinationChangedListener()
        addMenuItemClickListener()
        addBottomNavigationItemSelectedListener()
    }

    /**
     * Looked up fresh on each call; every caller gets the controller of the same navHostFragment.
     */
    private fun getNavController(): NavController {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        return navHostFragment.navController
    }

    /**
     * The checks run in order: privileged, then partner or branded, then account, so an app that
     * is both branded and account gets the partner menu. If no flag matches, no menu is inflated.
     */
    private fun setupBottomBar() {
        if (CCAppManager.shared().appConfiguration.isPrivilegedApp)
            bottomNav.inflateMenu(R.menu.menu_bottom_nav)
        else if (CCAppManager.shared().appConfiguration.isPartnerApp || CCAppManager.shared().appConfiguration.isBrandedApp)
            bottomNav.inflateMenu(R.menu.menu_bottom_nav_partner)
        else if (CCAppManager.shared().appConfiguration.isAccountApp) {
            if (CCAppManager.shared().hasSingleStore())
                bottomNav.inflateMenu(R.menu.menu_bottom_nav_single_account)
            else
                bottomNav.inflateMenu(R.menu.menu_bottom_nav_with_account_stores)
        }

        // Hide the order tab when the selected store does not support ordering
        val selectedStore = CCAppManager.shared().selectedStore
        val capabilities = selectedStore.capabilities
        // A null capabilities gives null == false, which is false, so only an explicit false
        // removes the tab. For example, mobileOrdering true with online ordering disabled still
        // removes it.
        if ((capabilities?.mobileOrdering == false || selectedStore.extras.orderSettings.isOnlineOrderingEnabled == false)
            && bottomNav.menu.findItem(R.id.menu_order) != null
        ) {
            bottomNav.menu.removeItem(R.id.menu_order)
        }

        // Bound only after the menu is final, so the remaining item ids are matched to
        // destinations.
        bottomNav.setupWithNavController(getNavController())
    }


    private fun setupToolBar() {
        // Destinations listed here show no Up arrow in the toolbar.
        val topLevelDestinations = mutableSetOf(
            R.id.walletFragment,
            R.id.settingsFragment
        )

        toolbar.inflateMenu(R.menu.menu_toolbar)

        // Single-store apps get both the app page and the notifications tab as top level.
        // Multi-store account apps get the store list instead.
        if (CCAppManager.shared().appConfiguration.isPrivilegedApp || CCAppManager.shared().appConfiguration.isPartnerApp || CCAppManager.shared().appConfiguration.isBrandedApp) {
            topLevelDestinations.add(R.id.appPageFragment)
        } else if (CCAppManager.shared().hasSingleStore()) {
            topLevelDestinations.add(R.id.appPageFragment)
            topLevelDestinations.add(R.id.notificationsTabFragment)
        } else {
            topLevelDestinations.add(R.id.accountStoresFragmentLogged)
        }

        // There is no drawer, and the fallback returns false, so Up does nothing beyond what the
        // controller itself can pop.
        val appBarConfig = AppBarConfiguration
            .Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }
            .build()

        toolbar.setupWithNavController(getNavController(), appBarConfig)
    }

    private fun setInitialNavGraph(graphResId: Int) {
        val navGraph = getNavController().navInflater.inflate(graphResId)
        // Branded account apps start on the app page even with several stores. Every non-account
        // app starts there too.
        if (CCAppManager.shared().appConfiguration.isAccountApp) {
            if (CCAppManager.shared().hasSingleStore() || CCAppManager.shared().appConfiguration.isBrandedApp) {
                navGraph.setStartDestination(R.id.appPageFragment)
            } else {
                navGraph.setStartDestination(R.id.accountStoresFragmentLogged)
            }
        } else {
            navGraph.setStartDestination(R.id.appPageFragment)
        }
        // Assigning the graph navigates to its start destination.
        getNavController().graph = navGraph
    }

    private fun addDestinationChangedListener() {
        // The controller also calls this at once for the current destination when it is added, so
        // the bars match the start screen.
        getNavController().addOnDestinationChangedListener { _, destination, _ ->
            updateBottomBarVisibility(destination.id)
            updateToolbarShadow(destination.id)
            updateMenuItemsVisibility(destination.id)
        }
    }

    private fun updateBottomBarVisibility(destinationId: Int) {
        // When none of the privileged, partner or account flags is set, the list is empty and the
        // bar is hidden on every destination.
        val topBarFragments =
            if (CCAppManager.shared().appConfiguration.isPrivilegedApp || CCAppManager.shared().appConfiguration.isPartnerApp)
                mPrivilegeAndPartnerTopFragments
            else if (CCAppManager.shared().appConfiguration.isAccountApp) {
                if (CCAppManager.shared().hasSingleStore())
                    mSingleAccountAppTopFragments
                else {
                    if (CCAppManager.shared().appConfiguration.isBrandedApp)
                        mBrandedAccountAppTopFragments
                    else
                        mAccountAppTopFragments
                }
            } else emptyList()

        if (topBarFragments.contains(destinationId))
            bottomNav.visibility = View.VISIBLE
        else
            bottomNav.visibility = View.GONE
    }

    private fun updateMenuItemsVisibility(destinationId: Int) {
        // Every item is hidden first, so only the branches below decide what shows. Multi-store,
        // non-branded account apps show no check-in or notifications item.
        toolbar.menu.itemsSequence().forEach { it.isVisible = false }
        if (CCAppManager.shared().appConfiguration.isAccountApp)
            if (CCAppManager.shared().hasSingleStore()) {
                if (mSingleAccountAppTopFragments.contains(destinationId))
                    toolbar.menu.findItem(R.id.menu_check_in).isVisible = true
            } else {
                if (CCAppManager.shared().appConfiguration.isBrandedApp){
                    if (mBrandedAccountAppTopFragments.contains(destinationId)) {
                        toolbar.menu.findItem(R.id.menu_check_in).isVisible = true
                        toolbar.menu.findItem(R.id.menu_notifications).isVisible = true
                    }
                }
            }
        else {
            if (mPrivilegeAndPartnerTopFragments.contains(destinationId)) {
                val checkInItem = toolbar.menu.findItem(R.id.menu_check_in)
                val notificationsItem = toolbar.menu.findItem(R.id.menu_notifications)
                checkInItem.isVisible = true
                notificationsItem.isVisible = true
            }
        }
        // The add-card item shows on these two destinations whatever the app type.
        if (destinationId == R.id.buyClubCard || destinationId == R.id.paymentMethodsFragment) {
            val addCardItem = toolbar.menu.findItem(R.id.menu_add_card)
            addCardItem.isVisible = true
        }
    }

    private fun updateToolbarShadow(destinationId: Int) {
        // Elevation is in pixels: flat on the stores and notifications screens, 4 elsewhere.
        if (destinationId == R.id.storesFragment || destinationId == R.id.notificationsTabFragment) toolbar.elevation =
            0f
        else
            toolbar.elevation = 4f
    }

    private fun addMenuItemClickListener() {
        toolbar.setOnMenuItemClickListener {

            when (it.itemId) {
                R.id.menu_check_in -> getNavController().navigate(R.id.QRScanFragment)
                R.id.menu_notifications -> getNavController().navigate(R.id.notificationsTabFragment)
                // This action belongs to storesFragment, so it only succeeds when that is the
                // current destination.
                R.id.menu_search -> getNavController().navigate(R.id.action_storesFragment_to_searchStoreFragment)
                R.id.menu_add_card -> {
                    val selectedStore = CCAppManager.shared().selectedStore
                    // If there is no store or the view model returns no URL, the click does
                    // nothing.
                    selectedStore?.let {
                        val url = mBuyClubCardViewModel.getAddPaymentCardUrl(selectedStore.id)
                        url?.let { addCardUrl ->
                            val addCardIntent =
                                Intent(this, PaymentMethodActivity::class.java).apply {
                                    putExtra("url", addCardUrl)
                                }
                            startActivity(addCardIntent)
                            overridePendingTransition(R.anim.from_top, R.anim.to_bottom)
                        }
                    }
                }
            }
            // Every click is reported as handled, including ids not matched above.
            true
        }
    }

    private fun addBottomNavigationItemSelectedListener() {
        // This replaces the listener installed by setupWithNavController, so ordinary items are
        // routed by hand through onNavDestinationSelected. Its result decides whether the tab is
        // shown as selected.
        bottomNav.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.menu_stores -> {
                    // Returning false keeps the current tab highlighted while this activity
                    // closes.
                    this.finish()
                    return@setOnNavigationItemSelectedListener false
                }

                R.id.menu_order -> {
                    val intent = Intent(this, OrderActivity::class.java)
                    startActivity(intent)
                    // OrderActivity opens on top; false leaves the selected tab unchanged.
                    return@setOnNavigationItemSelectedListener false
                }
            }
            it.onNavDestinationSelected(getNavController())
        }
    }

    private fun checkMinAppVersion() {
        CCAppManager.shared().checkAppMinVersion(this, object : IAppVersionCheck {
            // Only an unsupported version acts; a failed check leaves the user where they are.
            override fun onMinAppVersionCheckSuccess(isSupported: Boolean, appLink: String?) {
                if (!isSupported) {
                    val forceUpdateIntent = Intent(this@UserActivity, ForceUpdateActivity::class.java).apply { putExtra("appLink", appLink) }
                    forceUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(forceUpdateIntent)
                    // finishAffinity removes this task's activities so Back cannot return past the
                    // update screen.
                    finishAffinity()
                }
            }

            override fun onMinAppVersionCheckFailure(message: String?) {
            }
        })
    }

    /**
     * Privileged apps return to authentication; all others return to the guest flow.
     */
    fun logout() {
        if (CCAppManager.shared().appConfiguration.isPrivilegedApp) {
            moveToAuthentication()
        } else {
            moveToGuest()
        }
    }

    private fun moveToAuthentication() {
        val authenticationIntent = Intent(this, AuthenticationActivity::class.java)
        authenticationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(authenticationIntent)
        finishAffinity()
    }

    private fun moveToGuest() {
        val guestIntent = Intent(this, GuestActivity::class.java)
        guestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(guestIntent)
        finishAffinity()
    }

    /**
     * Account and SaleStatus go into extras, which requires them to be Parcelable or Serializable.
     * The selected store is also set globally before OrderActivity starts.
     */
    fun moveToScannedOrder(store: Account, saleStatus: SaleStatus) {
        val intent = Intent(this@UserActivity, OrderActivity::class.java)
        intent.putExtra("store", store)
        intent.putExtra("saleStatus", saleStatus)
        CCAppManager.shared().selectedStore = store
        startActivity(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing account id falls back to -1 (no store selected)
        intent?.extras?.let {
            CCAppManager.shared().notificationStoreId = (it["account_id"] ?: -1).toString().toInt()
        }
        // The id is cleared here, so the onResume that follows does not navigate a second time.
        if (CCAppManager.shared().notificationStoreId != -1){
            CCAppManager.shared().notificationStoreId = -1
            getNavController().navigate(R.id.notificationsTabFragment)
        }
    }

}

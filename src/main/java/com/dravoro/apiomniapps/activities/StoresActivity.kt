/*
 * Hosts the store screens in a navigation host: it picks a navigation graph from the shared app
 * configuration and keeps the toolbar's up arrow, elevation and menu items in step with the
 * current destination. onCreate sets the layout, then initUi wires the toolbar to the
 * NavController and may swap the graph, and initListeners then registers the destination and menu
 * click listeners. The NavController is looked up from the host fragment on every access. Menu
 * clicks navigate within the graph, moveToScannedOrder opens the order screen, and onNewIntent
 * records a notification store id on the shared manager before handing off to the stores fragment.
 */
package com.dravoro.apiomniapps.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.apiomniapps.modules.stores.StoresFragment
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.SaleStatus
import com.dravoro.mobilesdk.models.account.Account
import org.jetbrains.anko.itemsSequence

class StoresActivity : BaseActivity() {

    // views of activity_stores
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)


    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stores)
        initUi()
        initListeners()
        registerForPasswordChangedReceiver()
    }
    //endregion

    //region Functions
    override fun initUi() {
        // Both store list destinations are top level, so the toolbar shows no up arrow on either,
        // and the fallback reports an unhandled up navigation by returning false.
        val appBarConfiguration =
            AppBarConfiguration.Builder(setOf(R.id.storesFragment, R.id.accountStoresFragment))
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        toolbar.setupWithNavController(navController, appBarConfiguration)
        toolbar.inflateMenu(R.menu.menu_toolbar)

        // Partner or branded apps are checked before privileged ones. When no flag is true, the
        // host's existing graph is left as it is.
        if(CCAppManager.shared().appConfiguration?.isPartnerApp == true || CCAppManager.shared().appConfiguration?.isBrandedApp == true){
            setInitialNavGraph(R.navigation.partner_app_nav_graph)
        }else if(CCAppManager.shared().appConfiguration?.isPrivilegedApp == true){
            setInitialNavGraph(R.navigation.previliged_app_nav_graph)
        }
    }

    override fun initListeners() {
        addDestinationChangedListener()
        addMenuItemClickListener()
    }
    //endregion

    //region Helpers
    private val navController: NavController
        get() {
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
            return navHostFragment.navController
        }

    private fun setInitialNavGraph(navGraphId: Int) {
        val graph = navController.navInflater.inflate(navGraphId)
        // Assigning a graph makes the controller navigate to that graph's start destination.
        navController.graph = graph
    }

    private fun addDestinationChangedListener() {
        navController.addOnDestinationChangedListener { _, destination, _ ->
            updateToolbarShadow(destination.id)
            updateMenuItemsVisibility(destination.id)
        }
    }

    private fun updateMenuItemsVisibility(destination: Int) {
        // Every item is hidden first, so only the items listed for the current destination show,
        // and any other destination shows none.
        toolbar.menu.itemsSequence().forEach { menuItem ->
            menuItem.isVisible = false
        }

        when {
            destination == R.id.storesFragment -> {
                toolbar.menu.findItem(R.id.menu_search).isVisible = true
                toolbar.menu.findItem(R.id.menu_check_in).isVisible = true
            }
            destination == R.id.accountStoresFragment -> {
                toolbar.menu.findItem(R.id.menu_check_in).isVisible = true
            }
        }
    }

    /**
     * The stores list gets a flat toolbar and every other destination a 4-pixel elevation, since
     * the value is in pixels, not dp.
     */
    private fun updateToolbarShadow(destination: Int) {
        when {
            destination == R.id.storesFragment -> {
                toolbar.elevation = 0f
            }
            else -> {
                toolbar.elevation = 4f
            }
        }
    }

    private fun addMenuItemClickListener() {
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_search -> {
                    navController.navigate(R.id.action_storesFragment_to_searchStoreFragment)
                }
                R.id.menu_check_in -> {
                    // The scanner receives the flag under the key isFromStore.
                    val bundle = bundleOf("isFromStore" to  true)
                    navController.navigate(R.id.action_storesFragment_to_QRScanFragment, bundle)
                }

            }
            // Returning true marks every click as handled, including item ids that have no branch.
            true
        }
    }
    fun moveToScannedOrder(store: Account, saleStatus: SaleStatus) {
        val intent = Intent(this, OrderActivity::class.java)
        intent.putExtra("store", store)
        intent.putExtra("saleStatus", saleStatus)
        // The chosen store is stored on the shared manager as well as passed in the intent extras.
        CCAppManager.shared().setSelectedStore(store)
        startActivity(intent)
    }
    //endregion

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent?.extras != null) {
            // A missing account_id becomes -1. The value goes through its string form, so an Int
            // 42 or a String "42" both give 42, while non-numeric text throws
            // NumberFormatException.
            CCAppManager.shared().setNotificationStoreId((intent.extras?.get("account_id") ?: -1).toString().toInt())
        }

        // A pending notification store id opens the notifications of the first hosted fragment
        if(CCAppManager.shared().getNotificationStoreId() != -1){
            // Only the first child of the host is checked, and goToNotifications runs only if that
            // child is a StoresFragment.
            val fragment = supportFragmentManager.findFragmentById(R.id.navHostFragment)?.childFragmentManager?.fragments?.get(0)
            (fragment as? StoresFragment)?.goToNotifications()
        }
    }
}

/*
 * Runs the guest flow: a toolbar tied to the navigation host, the guest navigation graph, and a
 * toolbar menu whose items are reset on every destination change. initUi sets up the toolbar and
 * graph, then initListeners registers the destination and menu-click listeners. Menu visibility is
 * first applied when the listener reports the current destination. Choosing the login item leaves
 * the guest flow for AuthenticationActivity.
 */
package com.dravoro.apiomniapps.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.mobilesdk.CCAuthManager
import org.jetbrains.anko.itemsSequence

class GuestActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guest)

        initUi()
        initListeners()
    }

    // MARK: - Initialise UI Elements
    override fun initUi() {
        // accountStoresFragment is the only top-level destination, so the toolbar shows no up
        // arrow there. There is no openable layout, and if up navigation cannot pop anything the
        // fallback returns false, so nothing else happens.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(R.id.accountStoresFragment)
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setupWithNavController(getNavController(), appBarConfiguration)
        val toolbarLayout = findViewById<Toolbar>(R.id.toolbar)
        // The menu is inflated once here; later code only toggles the visibility of its items.
        toolbarLayout.inflateMenu(R.menu.menu_toolbar)
        setInitialNavGraph(R.navigation.guest_nav_graph)


    }

    // MARK: - Initialise Event Handeller
    override fun initListeners() {
        addDestinationChangedListener()
        addMenuItemClickListener()
    }

    // MARK: - Class Functionality
    private fun getNavController(): NavController {
        val host: NavHostFragment = supportFragmentManager
            .findFragmentById(R.id.navHostFragment) as NavHostFragment
        return host.navController
    }

    private fun setInitialNavGraph(navGraphId: Int) {
        val graph = getNavController().navInflater.inflate(navGraphId)
        getNavController().setGraph(graph)
    }

    private fun addDestinationChangedListener() {
        getNavController().addOnDestinationChangedListener { _, destination, _ ->
            updateToolbarShadow(destination.id)
            // setup menu bar
            updateMenuItemsVisibility(destination.id)
        }
    }

    private fun updateMenuItemsVisibility(destinationId: Int) {
        val toolbarLayout = findViewById<Toolbar>(R.id.toolbar)
        val menu = toolbarLayout.menu
        // Every item is hidden first so that only the item chosen below stays visible. That choice
        // depends on the login state alone, not on the destination.
        menu.itemsSequence().forEach {
            it.isVisible = false
        }
        if (!CCAuthManager.shared().isLoggedIn) {
            showLoginOption()
        } else
            setupMenuBar()
    }

    private fun updateToolbarShadow(destinationId: Int) {
        // The toolbar is flat on storesFragment and has 4 pixels of elevation on every other
        // destination.
        if (destinationId == R.id.storesFragment) {
            findViewById<Toolbar>(R.id.toolbar).elevation = 0f
        } else {
            findViewById<Toolbar>(R.id.toolbar).elevation = 4f
        }
    }

    private fun addMenuItemClickListener() {
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_login -> {
                    startActivity(Intent(this, AuthenticationActivity::class.java))
                    finish()
                }
            }
            // Returning true marks every click as handled, including items other than login.
            true
        }
    }

    private fun showLoginOption() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val menuItem = toolbar.menu.findItem(R.id.menu_login)
        menuItem.isVisible = true
    }

    private fun setupMenuBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val menuItem = toolbar.menu.findItem(R.id.menu_check_in)
        menuItem.isVisible = true
        toolbar.title = "Stores"
    }
}

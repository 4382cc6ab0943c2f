/*
 * Hosts the order flow in a navigation host and picks its start screen from the intent. When both
 * a store and a sale status arrive as extras, the order counts as scanned and the graph starts at
 * scannedOrderFragment with both values as arguments. Otherwise the graph's own start destination
 * is used. showCancelOrderDialog asks for confirmation before cancelling the current order and
 * closing the activity.
 */
package com.dravoro.apiomniapps.activities

import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.SaleStatus
import com.dravoro.mobilesdk.models.account.Account

// MARK: - Class (Activity)
class OrderActivity : BaseActivity() {

    // MARK: - Variables
    var store: Account? = null
    var saleStatus: SaleStatus? = null
    var isScannedOrder: Boolean = false

    // MARK: - Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        // Both extras are cast as nullable, so a missing key leaves the field null. For example, a
        // store without a saleStatus keeps isScannedOrder false.
        saleStatus = intent.extras?.get("saleStatus") as SaleStatus?
        store = intent.extras?.get("store") as Account?
        if (store != null && saleStatus != null)
            isScannedOrder = true

        initUi()
        initListeners()
        registerForPasswordChangedReceiver() // Base
    }

    // MARK: - Initialise UI Elements
    override fun initUi() {
        // The graph set here is replaced right after by setupNavGraph, which inflates the same
        // graph again.
        setInitialNavGraph(R.navigation.order_nav_graph)
        setupNavGraph()
    }

    private fun setupNavGraph() {
        val graph =
            getNavController().navInflater.inflate(R.navigation.order_nav_graph)

        if (isScannedOrder) {

            // The start destination must change before setGraph, because setGraph navigates to the
            // start destination straight away with the given bundle.
            graph.setStartDestination(R.id.scannedOrderFragment)
            getNavController().setGraph(
                graph,
                bundleOf(
                    "store" to store,
                    "saleStatus" to saleStatus
                )
            )

        } else {
            getNavController().setGraph(graph)
        }
    }

    // MARK: - Initialise Event Handeller
    override fun initListeners() {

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

    fun showCancelOrderDialog() {
        UIUtil.showConfirmationAlert(
            this,
            "Cancel Order",
            "Do you want to cancel this order?",
            {
                    // Only the confirm button cancels the order through the SDK and closes the
                    // activity; the other button just dismisses the dialog.
                    dialog: DialogInterface, _: Int ->
                CCOrderManager.shared.cancelOrder()
                dialog.dismiss()
                finish()
            },
            {
                    dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
        )
    }
}

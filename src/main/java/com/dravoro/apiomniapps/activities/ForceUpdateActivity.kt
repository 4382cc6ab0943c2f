/*
 * Shows the force-update screen and opens the link passed in the "appLink" extra when the update
 * button is tapped.
 */
package com.dravoro.apiomniapps.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.mobilesdk.omniui.views.buttons.CCButton

// MARK: - Class (Activity)
class ForceUpdateActivity : BaseActivity() {

    // MARK: - Variables
    lateinit var mAppLink: String

    // MARK: - Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)

        // A missing extra becomes an empty string, so the lateinit field is always set before the
        // click handler reads it.
        mAppLink = intent.getStringExtra("appLink") ?: ""

        initUi()
        initListeners()
    }

    // MARK: - Initialise UI Elements
    override fun initUi() {}

    // MARK: - Initialise Event Handeller
    override fun initListeners() {
        findViewById<CCButton>(R.id.btnUpdate).setOnClickListener {
            // With an empty link the tap does nothing; otherwise an ACTION_VIEW intent hands the
            // URI to whatever app handles it.
            if (mAppLink.isNotEmpty()) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(mAppLink)
                startActivity(i)
            }
        }
    }
}

/*
 * Entry screen that stores a notification store id from the launch extras and then loads the SDK
 * configuration. On success it opens SplashActivity; on failure it shows an alert and retries.
 */
package com.dravoro.dhrr

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dravoro.apiomniapps.activities.SplashActivity
import com.dravoro.apiomniapps.common.utils.UIUtil
import com.dravoro.mobilesdk.BuildConfiguration
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.interfaces.IAppConfigurationLoaded

class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        //retrieve account id
        if(intent.extras!=null){
            // A missing account_id makes the chain yield null, so -1 is stored; a value of "42" is
            // stored as 42.
            CCAppManager.shared().notificationStoreId = intent?.extras?.get("account_id")?.toString()?.toInt() ?: -1
        }

        //Configuration for CC4Mobile. The last param is called after configuration is loaded
        val buildConfiguration = BuildConfiguration(false,"com.dravoro.dhrr", "release", 35, "1.0.31")
        CCAppManager.shared().loadConfigurations(this@LaunchActivity, buildConfiguration, object :
            IAppConfigurationLoaded {
            override fun onConfigurationLoadFailure(error: String) {
                // Pressing OK calls recreate(), which runs onCreate again and so retries the whole
                // configuration load.
                UIUtil.showOKAlert(this@LaunchActivity, "Error", error) { recreate() }
            }
            override fun onConfigurationLoadSuccess() {
                val intent = Intent(this@LaunchActivity, SplashActivity::class.java)
                this@LaunchActivity.startActivity(intent)
                // Finishing takes this screen off the back stack, so Back from the splash flow
                // does not return here.
                finish()
            }
        })

    }

}

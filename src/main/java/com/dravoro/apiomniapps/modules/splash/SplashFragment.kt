/*
 * Shows the splash layout and, once its view exists, sends the host activity to the
 * authentication, guest or main screen based on what SplashViewModel reports. onCreateView gets
 * the view model before onViewCreated subscribes, so initObservables always finds mViewModel set.
 * Two streams drive navigation: a wrapped login flag that only matters when false, and an
 * authentication result posted after a background re-login. Navigation happens only when the host
 * is a SplashActivity; any other activity leaves the screen as it is.
 */
package com.dravoro.apiomniapps.modules.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.SplashActivity
import com.dravoro.apiomniapps.common.fragments.BaseFragment
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.account.Account

class SplashFragment : BaseFragment() {

    companion object {
        fun newInstance() = SplashFragment()
    }

    private lateinit var mViewModel: SplashViewModel
    lateinit var mSelectedStore: Account

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProvider(this) scopes the model to this fragment, so its init block (SDK start
        // and login check) runs when the model is first created here, not on every view creation.
        mViewModel = ViewModelProvider(this).get(SplashViewModel::class.java)
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initObservables()
        initListeners()
    }

    private fun initObservables() {
        // The flag is read through getContentIfNotHandledOrReturnNull, and a null result skips
        // navigation; a true value is ignored here because the authentication observer below
        // covers that path.
        mViewModel.isUserLoggedIn().observe(viewLifecycleOwner, { event ->
            event.getContentIfNotHandledOrReturnNull()?.let { isUserLoggedIn ->
                if (isUserLoggedIn.not()) {
                    // Not logged in: privileged apps go to authentication, all others to the guest
                    // flow.
                    val isPrivilegedApp =
                        CCAppManager.shared().getAppConfiguration().isPrivilegedApp()
                    if (isPrivilegedApp)
                        when (activity) {
                            is SplashActivity -> {
                                (activity as SplashActivity).moveToAuthentication()
                            }
                        }
                    else {
                        when (activity) {
                            is SplashActivity -> {
                                (activity as SplashActivity).moveToGuest()
                            }
                        }
                    }
                }
            }
        })

        mViewModel.getUserAuthenticated().observe(viewLifecycleOwner, {
            // True means reauthentication, plus store setup for account apps, finished; false
            // covers a null user or any exception.
            if (it) {
                when (activity) {
                    is SplashActivity -> {
                        (activity as SplashActivity).moveToMain()
                    }
                }
            } else {
                when (activity) {
                    is SplashActivity -> {
                        (activity as SplashActivity).moveToGuest()
                    }
                }
            }
        })
    }

    override fun initUi() {
    }

    override fun initListeners() {
    }

}

/*
 * Runs the login, password-recovery and store-selection steps on background coroutines and reports
 * each outcome through LiveData that the screens observe. Each public method sets the loading flag
 * and calls CCDataService or CCAuthManager. It then posts a result, or posts an error message to
 * loginException, and its finally block or catch clears the loading flag. verify records whether
 * the account has a password, and verifyUser records the user id and channel, for later steps to
 * reuse. For account apps, login hands off to fetchStores, which picks the selected store and may
 * create a customer before reporting success.
 */
package com.dravoro.apiomniapps.modules.authentication.login

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : BaseViewModel(application) {
    var channel        : String? = null
    var userId         : String? = null
    /**
     * Starts true and is set only by verify; verifyCode passes the current value on, so it reports
     * true if verify never ran.
     */
    var isPasswordSet  : Boolean = true

    val userLoggedIn                = MutableLiveData<Boolean>()
    val isUsernameVerified          = MutableLiveData<Boolean>()
    val isVerificationCodeSent      = MutableLiveData<Boolean>()
    val isUserForPasswordVerified   = MutableLiveData<Pair<String,String>>()
    /**
     * Only ever receives Event(false), posted when the verified username has no password set.
     */
    val isUserPasswordSet           = MutableLiveData<Event<Boolean>>()
    /**
     * First element is true once a code is accepted; the second copies isPasswordSet at that
     * moment, e.g. (true, false) for an account with no password.
     */
    val isVerificationTokenVerified = MutableLiveData<Pair<Boolean, Boolean>>()
    val isPasswordUpdated           = MutableLiveData<Boolean>()
    var loginException              = MutableLiveData<Event<String>>()

    /**
     * Seeds starting values; userLoggedIn and isUserPasswordSet get none, so observers see nothing
     * until a result is posted.
     */
    init {
        isUsernameVerified.postValue(false)
        isVerificationCodeSent.postValue(false)
        isUserForPasswordVerified.postValue(null)
        isVerificationTokenVerified.postValue(Pair(false, false))
        isPasswordUpdated.postValue(false)
    }


    fun verify(username : String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Cleared first so a true left from an earlier attempt is replaced before the new
            // check.
            isUsernameVerified.postValue(false)
            isLoading().postValue(true)

            try {
                val user = CCDataService.shared().verifyUsername(username)
                // passwordSet true posts true here; false instead posts Event(false) to
                // isUserPasswordSet and leaves isUsernameVerified false.
                if (user.passwordSet) {
                    isUsernameVerified.postValue(true)
                    isPasswordSet = true
                } else {
                    isUserPasswordSet.postValue(Event(false))
                    isPasswordSet = false
                }
                isLoading().postValue(false)
            }
            catch (ex : Exception) {
                // Unlike the other methods, the error here is posted without calling
                // AppUtils.logClientException.
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                CCAuthManager.shared().login(username, password)
                CCAppManager.shared().uploadDeviceToken()

                // Account apps keep the loading state until the stores are fetched
                if (CCAppManager.shared().appConfiguration.isAccountApp) {
                    // fetchStores starts its own coroutine, so this returns at once and loading
                    // stays true until fetchStores' finally block clears it.
                    fetchStores()
                } else {
                    userLoggedIn.postValue(true)
                    isLoading().postValue(false)
                }
            }
            catch (ex : Exception) {
                isLoading().postValue(false)
                // Takes the method name from the top frame of a freshly created stack trace, or
                // "Unknown" when the trace is empty.
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName?:"Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Resolves the username to an id and stores userId and channel before the code is sent; if
     * verifyUsername throws, both keep their earlier values.
     */
    fun verifyUser(username : String, verifyChannel : String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                val user = CCDataService.shared().verifyUsername(username)
                userId = user.id.toString()
                channel = verifyChannel

                val response = CCDataService.shared().sendVerificationCode(userId, channel)

                isVerificationCodeSent.postValue(response)
                isLoading().postValue(false)
            } catch (ex : Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName?:"Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Unlike verifyUser, uses the id and channel the caller passes and leaves the stored
     * properties unchanged.
     */
    fun sendVerificationCode(userId : String, channel : String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                val response = CCDataService.shared().sendVerificationCode(userId, channel)
                isVerificationCodeSent.postValue(response)
                isLoading().postValue(false)
            } catch (ex : Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName?:"Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun verifyCode(userId : String, verificationToken : String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                // The call's return value is ignored; completing without an exception is what
                // counts as a verified code.
                CCDataService.shared().verifyCode(userId, verificationToken)

                isVerificationTokenVerified.postValue(Pair(true, isPasswordSet))
                isLoading().postValue(false)
            } catch (ex : Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName?:"Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun changePassword(userId: String, newPassword: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                // The Boolean result is posted as is, so false reaches observers as a normal
                // outcome rather than as an error.
                val response = CCDataService.shared().changePasswordWithUserName(userId, newPassword)
                isPasswordUpdated.postValue(response)
                isLoading().postValue(false)
            } catch (ex : Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName?:"Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Called only from login, inside that method's try block; its own coroutine ends the loading
     * state that login left set.
     */
    private fun fetchStores() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val accounts = CCDataService.shared().getAccountChildStores(0, 100).data

                // Exactly one store selects it automatically; zero or several stores take the else
                // branch, e.g. 0 stores sets hasSingleStore false and still reports the user as
                // logged in.
                if (accounts.count() == 1){
                    CCAppManager.shared().hasSingleStore = true

                    val store = accounts.first()
                    // Capabilities are attached before the store becomes selectedStore.
                    store.capabilities = CCDataService.shared().getAccountCapabilities(store.id)

                    val customer = CCDataService.shared().getCustomerByAccount(
                        CCAuthManager.shared()
                            .currentUserId, store.id
                    )

                    CCAppManager.shared().selectedStore = store

                    // With no customer for the current user at this store, one is created from the
                    // user's profile and the device name.
                    if (customer == null) {
                        val currentUser = CCAuthManager.shared().currentUser
                        val response = CCDataService.shared().createCustomer(
                            store.id,
                            currentUser.firstName,
                            currentUser.lastName,
                            currentUser.emailAddress,
                            currentUser.phoneNumber,
                            CCAppManager.shared().deviceName()
                        )

                        // A false result posts nothing and no error; the finally block only clears
                        // loading.
                        if(response){
                            userLoggedIn.postValue(true)
                        }
                    } else {
                        userLoggedIn.postValue(true)
                    }
                } else {
                    CCAppManager.shared().hasSingleStore = false
                    userLoggedIn.postValue(true)
                }
            } catch (ex : Exception) {
                // Errors here are posted without logging, and userLoggedIn stays unposted.
                loginException.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }
}

/*
 * Runs the check-in and account lookups on the IO dispatcher and reports through LiveData that
 * QRScanFragment observes. Each call sets isLoading to true at the start and to false in finally,
 * so the spinner clears on both success and failure. A DravoRoException is logged and posted as a
 * one-shot Event on exception. getQRData only parses text and touches no state.
 */
package com.dravoro.apiomniapps.modules.checkIn

import android.app.Application
import android.net.Uri

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.DravoRoException
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.account.Account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QRScanViewModel(application: Application): BaseViewModel(application) {
    /**
     * The pair holds the event message first and the account id second; the fragment uses the id
     * for getAccountById.
     */
    val isCheckInSuccessful = MutableLiveData<Pair<String,Long>>()
    val store = MutableLiveData<Event<Account>>()

    fun qrCodeCheckin(qrCode: String) {
        // The user id is read on the calling thread before the coroutine starts.
        val userId = CCAuthManager.shared().currentUser.id
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                var response = CCDataService.shared().qrCodeCheckin(qrCode, userId, "android")
                val accountId = response.optLong("accountId")
                val message = response.optString("eventMessage")
                // postValue is used because this runs on an IO thread, not the main thread.
                isCheckInSuccessful.postValue(Pair(message, accountId))
            } catch (e: DravoRoException) {
                // Name of the current method, used as the log message prefix
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                // The localized message is preferred, with toString as the fallback when it is
                // null.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Missing query parameters become "", which is what the fragment compares against to choose
     * check-in.
     */
    fun getQRData(url: String): Pair<String, String> {
        val uri = Uri.parse(url)
        return Pair(uri.getQueryParameter("m")?: "", uri.getQueryParameter("o")?: "")
    }

    fun getAccountById(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val account = CCDataService.shared().getAccountById(accountId)
                // Capabilities need a second request; if it throws, no store is posted and only
                // the exception is reported.
                account.capabilities = CCDataService.shared().getAccountCapabilities(account.getId())
                isLoading.postValue(false)
                store.postValue(Event(account))
            } catch (e: DravoRoException) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}

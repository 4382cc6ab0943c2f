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
    val isCheckInSuccessfull = MutableLiveData<Pair<String,Long>>()
    val store = MutableLiveData<Event<Account>>()

    fun qrCodeCheckin(data: String) {
        val userId = CCAuthManager.shared().currentUser.id
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                var call = CCDataService.shared().qrCodeCheckin(data, userId, "android")
                val accountId = call.optLong("accountId")
                val message = call.optString("eventMessage")
                isCheckInSuccessfull.postValue(Pair(message, accountId))
            } catch (e: DravoRoException) {
                // Name of the current method, used as the log message prefix
                val caller = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$caller Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun getQRData(url: String): Pair<String, String> {
        val uri = Uri.parse(url)
        return Pair(uri.getQueryParameter("m")?: "", uri.getQueryParameter("o")?: "")
    }

    fun getAccountById(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val account = CCDataService.shared().getAccountById(accountId)
                account.capabilities = CCDataService.shared().getAccountCapabilities(account.getId())
                isLoading.postValue(false)
                store.postValue(Event(account))
            } catch (e: DravoRoException) {
                val caller = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$caller Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}

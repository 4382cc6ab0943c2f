/*
 * Fetches the home page HTML for an account id on a background thread and publishes it to
 * homePageHtml. Loading state and error messages are reported through BaseViewModel's isLoading()
 * and exception.
 */
package com.dravoro.apiomniapps.modules.appPage

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCDataService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppPageViewModel(application: Application) : BaseViewModel(application) {
    val homePageHtml: MutableLiveData<String> = MutableLiveData()

    fun getHomePageContent(accountId: Long) {
        // Because this work runs on Dispatchers.IO, every LiveData update uses postValue.
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                homePageHtml.postValue(CCDataService.shared().getHomePageContent(accountId))
            } catch (e: Exception) {
                // The method name is read from a fresh Throwable's stack trace, falling back to
                // "Unknown" when the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs after both success and failure, so loading is always cleared.
                isLoading().postValue(false)
            }
        }
    }
}

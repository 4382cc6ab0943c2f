/*
 * Loads an account's catalog on the IO dispatcher and exposes it through LiveData. fetchCatalog
 * raises the inherited loading flag and passes the account and context to the shared
 * CatalogManager. Its callback posts either the catalog or an error event, then clears the flag. A
 * thrown exception is logged and takes the same error path.
 */
package com.dravoro.apiomniapps.modules.order.newOrder

import android.app.Application
import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.interfaces.ICatalogInitCallback
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CatalogManager
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.models.catalog.Catalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrderViewModel(application: Application) : BaseViewModel(application) {
    val catalog = MutableLiveData<Catalog>()

    fun fetchCatalog(accountId: Long, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used instead of setValue because this coroutine runs off the main
            // thread.
            isLoading().postValue(true)

            try {
                CatalogManager.shared().initialize(accountId, context, object : ICatalogInitCallback {
                    override fun onCatalogInitializationSuccess(catalogResponse: Catalog?) {
                        // A null response is posted as is, so observers can receive null.
                        catalog.postValue(catalogResponse)
                        isLoading().postValue(false)
                    }

                    override fun onCatalogInitializationFailure(errorMessage: String?) {
                        // A null message falls back to fixed text, so the error event always
                        // carries something readable.
                        getException().postValue(Event(errorMessage ?: "The catalog could not be loaded."))
                        isLoading().postValue(false)
                    }
                })
            } catch (e: Exception){
                // Log prefixed with the name of the current method
                AppUtils.logClientException(
                    "${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.",
                    e
                )

                // Prefers the localized message and falls back to the exception's string form when
                // it is null.
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
                isLoading().postValue(false)
            }
        }
    }
}

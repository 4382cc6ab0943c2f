/*
 * Base view model that exposes LiveData channels which screens observe for alerts, errors, loading
 * state, finishing and navigation.
 */
package com.dravoro.apiomniapps.common.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    // @JvmField plus the explicit getters below: callers use both the property and the getter form
    @JvmField var titleAndMessage: MutableLiveData<Pair<String, String>> = MutableLiveData()
    @JvmField var exception = MutableLiveData<Event<String>>()
    @JvmField var error: MutableLiveData<String> = MutableLiveData()
    @JvmField var isLoading: MutableLiveData<Boolean> = MutableLiveData()
    @JvmField var finish: MutableLiveData<Boolean> = MutableLiveData()
    var navigateTo = MutableLiveData<Event<String>>()

    /**
     * Each getter returns the same instance as its field, so either form of access yields one
     * shared LiveData.
     */
    fun getTitleAndMessage() = titleAndMessage
    fun getException() = exception
    fun getError() = error
    fun isLoading() = isLoading
    fun getFinish() = finish
}

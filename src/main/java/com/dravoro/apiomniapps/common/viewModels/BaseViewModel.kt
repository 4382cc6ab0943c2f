package com.dravoro.apiomniapps.common.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    var titleAndMessage: MutableLiveData<Pair<String, String>> = MutableLiveData()
    var exception = MutableLiveData<Event<String>>()
    var error: MutableLiveData<String> = MutableLiveData()
    var isLoading: MutableLiveData<Boolean> = MutableLiveData()
    var finish: MutableLiveData<Boolean> = MutableLiveData()
    var navigateTo = MutableLiveData<Event<String>>()
}

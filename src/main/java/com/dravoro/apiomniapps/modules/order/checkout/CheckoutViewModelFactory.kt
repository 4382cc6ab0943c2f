/*
 * Supplies CheckoutViewModel with the application; create returns a CheckoutViewModel whatever
 * class is requested, so it suits only that model.
 */
package com.dravoro.apiomniapps.modules.order.checkout

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CheckoutViewModelFactory(private val application: Application) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return CheckoutViewModel(application) as T
    }
}

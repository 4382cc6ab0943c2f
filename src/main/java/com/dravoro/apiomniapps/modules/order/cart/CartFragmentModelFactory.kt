/*
 * Supplies CartViewModel with the store account and the application, which a no-argument factory
 * cannot pass; create returns a CartViewModel whatever class is requested.
 */
package com.dravoro.apiomniapps.modules.order.cart

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dravoro.mobilesdk.models.account.Account

class CartFragmentModelFactory(private val store: Account, private val application: Application) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return CartViewModel(store, application) as T
    }
}

package com.dravoro.apiomniapps.modules.order.cart

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dravoro.mobilesdk.models.account.Account

class CartFragmentModelFactory(private val store: Account) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return CartViewModel(store, Application()) as T
    }
}

/*
 * Creates an ItemViewModel from the factory's order item, update flag and application, whatever
 * model class is requested.
 */
package com.dravoro.apiomniapps.modules.order.item

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dravoro.mobilesdk.models.order.OrderItem

class ItemViewModelFactory(private val item: OrderItem, private val isUpdating: Boolean, private val application: Application): ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ItemViewModel(item, isUpdating, application) as T
    }
}

package com.dravoro.apiomniapps.common.interfaces

import com.dravoro.mobilesdk.models.history.SaleHistory

// Actions on a row of the order history lists (favourite / unfavourite / re-order)
interface OrderHistoryCallback {
    /**
     * Each call receives the SaleHistory of the row that was tapped.
     */
    fun makeFavCallback(orderHistory: SaleHistory)
    fun makeUnFavCallback(orderHistory: SaleHistory)
    fun onReOrderCallback(orderHistory: SaleHistory)
}

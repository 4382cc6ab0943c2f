package com.dravoro.apiomniapps.modules.myOrders

/** The favourites are listed as the previous orders are; each shows its star on. */
typealias RVFavouriteHistoryAdapter = RVUnFavouriteHistoryAdapter

package com.dravoro.kikkle.modules.stores

import com.dravoro.apiomniapps.modules.accountStores.RVAccountStoresAdapter

// The stores list shows the same rows as the account stores list (item_store, AccountStoreViewHolder).
typealias RVStoresAdapter = RVAccountStoresAdapter

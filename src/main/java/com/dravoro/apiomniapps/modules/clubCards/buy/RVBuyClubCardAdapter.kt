package com.dravoro.apiomniapps.modules.clubCards.buy

import com.dravoro.apiomniapps.modules.giftCards.buy.RVBuyGiftCardAdapter

/** Buying a club card lists the saved cards as buying a gift card does. */
typealias RVBuyClubCardAdapter = RVBuyGiftCardAdapter

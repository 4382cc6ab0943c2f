package com.dravoro.apiomniapps.modules.order.detail

// The order detail and your-order screens list the line items exactly as the checkout screen does.
typealias RVOrderDetailAdapter = com.dravoro.apiomniapps.modules.order.checkout.RVOrderDetailAdapter

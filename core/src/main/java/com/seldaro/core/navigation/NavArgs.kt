package com.seldaro.core.navigation

/** The ids a screen is opened with; an empty one means "the current one". */
data class NavArgs(
    val businessId: String = "",
    val userId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val customerId: String = "",
    val addressId: String = "",
    val orderId: String = "",
)

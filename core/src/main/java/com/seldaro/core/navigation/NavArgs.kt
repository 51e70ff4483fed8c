package com.seldaro.core.navigation

import kotlinx.serialization.Serializable

/** Arguments handed to a screen; only the members the payment view model reads (group E owns it). */
@Serializable
data class NavArgs(
    val orderId: String? = null,
    val selectedBannerBusinessId: String? = null,
    val addressId: String? = null,
)

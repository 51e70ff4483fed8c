package com.seldaro.core.feature.order.model

import kotlinx.serialization.Serializable

/** An order; only the members the payment view model reads (group E owns the full class). */
@Serializable
data class Order(
    val id: String = "",
    val selectedBannerBusinessId: String? = null,
    val addressId: String? = null,
    val pricingId: String? = null,
)

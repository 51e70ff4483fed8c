/*
 * Serializable shipping settings for one store: a flat rate, a free-shipping threshold and an
 * enabled flag that defaults to true.
 */
package com.seldaro.core.feature.shipping.model

import kotlinx.serialization.Serializable

@Serializable
data class ShippingConfig(
    val id: String? = null,
    val businessId: String = "",
    val storeId: String = "",
    val flatRate: Double = 0.0,
    val freeShippingThreshold: Double = 0.0,
    val enabled: Boolean = true,
)

/*
 * Request bodies for shipping config calls; create defaults enabled to true, like ShippingConfig.
 */
package com.seldaro.core.feature.shipping.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveShippingConfigRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class CreateShippingConfigRequest(
    val businessId: String = "",
    val storeId: String = "",
    val flatRate: Double = 0.0,
    val freeShippingThreshold: Double = 0.0,
    val enabled: Boolean = true,
)

/**
 * Each setting is nullable, so an update can carry only the ones it changes; id and businessId are
 * non-null.
 */
@Serializable
data class UpdateShippingConfigRequest(
    val id: String = "",
    val businessId: String = "",
    val flatRate: Double? = null,
    val freeShippingThreshold: Double? = null,
    val enabled: Boolean? = null,
)

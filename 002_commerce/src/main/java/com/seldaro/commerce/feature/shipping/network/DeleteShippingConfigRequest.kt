package com.seldaro.commerce.feature.shipping.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire body naming one shipping config by its id within a business.
 */
@Serializable
data class DeleteShippingConfigRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String
)

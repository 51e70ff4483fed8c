/*
 * Serializable body holding a schedule id and a product id, the latter keyed productId.
 */
package com.seldaro.commerce.feature.pricing.schedule.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeletePriceScheduleRequest(
    val id : String,
    @SerialName("productId")
    val productId : String
)

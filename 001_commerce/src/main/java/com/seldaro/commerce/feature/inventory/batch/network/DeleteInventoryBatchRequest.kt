/*
 * Serializable record of an id and a businessId, both required non-null strings when decoding.
 */
package com.seldaro.commerce.feature.inventory.batch.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteInventoryBatchRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String
)

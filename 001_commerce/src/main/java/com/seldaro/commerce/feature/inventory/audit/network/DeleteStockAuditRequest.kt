/*
 * Serializable request body naming the stock audit to delete and the business it belongs to.
 */
package com.seldaro.commerce.feature.inventory.audit.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteStockAuditRequest(
    val id: String,
    @SerialName("businessId")
    val businessId: String
)

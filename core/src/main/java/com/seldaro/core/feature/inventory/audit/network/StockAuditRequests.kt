/*
 * Request bodies for stock audits. On update, countedQty and status are nullable, unlike on
 * create.
 */
package com.seldaro.core.feature.inventory.audit.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateStockAuditRequest(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val countedQty: Long = 0,
    val status: String = "",
)

@Serializable
data class UpdateStockAuditRequest(val id: String = "", val businessId: String = "", val countedQty: Long? = null, val status: String? = null)

/**
 * Results are filtered by business and store.
 */
@Serializable
data class RetrieveStockAuditRequest(val businessId: String = "", val storeId: String = "")

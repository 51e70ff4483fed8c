/*
 * Read-only exchange for stock health: the request scopes by business and store, and the
 * response's payload is a nullable list of StockHealth.
 */
package com.seldaro.core.feature.inventory.health.network

import com.seldaro.core.feature.inventory.health.model.StockHealth
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStockHealthRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveStockHealthResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<StockHealth>? = null,
)

/*
 * A stock count record for one product in one store. Every field is nullable except countedQty,
 * which defaults to 0.
 */
package com.seldaro.core.feature.inventory.audit.model

import kotlinx.serialization.Serializable

@Serializable
data class StockAudit(
    val id: String? = null,
    val businessId: String? = null,
    val storeId: String? = null,
    val productId: String? = null,
    val countedQty: Long = 0,
    val status: String? = null,
)

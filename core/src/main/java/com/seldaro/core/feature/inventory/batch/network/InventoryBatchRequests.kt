/*
 * Request bodies for inventory batches. On update, only quantity can be sent, and it is nullable.
 */
package com.seldaro.core.feature.inventory.batch.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateInventoryBatchRequest(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val batchNumber: String = "",
    val quantity: Long = 0,
)

@Serializable
data class UpdateInventoryBatchRequest(val id: String = "", val businessId: String = "", val quantity: Long? = null)

@Serializable
data class RetrieveInventoryBatchRequest(val businessId: String = "", val storeId: String = "")

package com.seldaro.core.feature.inventory.purchaseorder.model

import kotlinx.serialization.Serializable

/** An order of stock from a supplier: DRAFT, then SENT, then RECEIVED (or CANCELLED). */
@Serializable
data class PurchaseOrder(
    val id: String? = null,
    val supplierId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val status: String = "",
    val items: List<PurchaseOrderItem> = emptyList(),
    val note: String = "",
)

@Serializable
data class PurchaseOrderItem(val productId: String = "", val quantity: Int = 0, val unitCost: Double = 0.0)

/*
 * Request and response shapes for purchase orders: list, create, update, delete, and the send,
 * receive and cancel actions, each action naming the order by id. Every response wraps status,
 * message and a nullable PurchaseOrder payload, a list for retrieval.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrderItem
import kotlinx.serialization.Serializable

/**
 * Adds supplierId and status to the business and store scope; all four default to empty strings.
 */
@Serializable
data class RetrievePurchaseOrderRequest(
    val businessId: String = "",
    val storeId: String = "",
    val supplierId: String = "",
    val status: String = "",
)

@Serializable
data class RetrievePurchaseOrderResponse(val status: String = "", val message: String = "", val payload: List<PurchaseOrder>? = null)

/**
 * status defaults to "DRAFT", so CreatePurchaseOrderRequest(supplierId = s, items = list) is built
 * as a draft; items default to an empty list.
 */
@Serializable
data class CreatePurchaseOrderRequest(
    val supplierId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val items: List<PurchaseOrderItem> = emptyList(),
    val note: String = "",
    val status: String = "DRAFT",
)

@Serializable
data class CreatePurchaseOrderResponse(val status: String = "", val message: String = "", val payload: PurchaseOrder? = null)

/**
 * Only items and note can be given, both null by default; supplier, scope and status do not
 * appear.
 */
@Serializable
data class UpdatePurchaseOrderRequest(
    val id: String = "",
    val items: List<PurchaseOrderItem>? = null,
    val note: String? = null,
)

@Serializable
data class UpdatePurchaseOrderResponse(val status: String = "", val message: String = "", val payload: PurchaseOrder? = null)

@Serializable
data class DeletePurchaseOrderRequest(val id: String = "")

@Serializable
data class DeletePurchaseOrderResponse(val status: String = "", val message: String = "", val payload: PurchaseOrder? = null)

@Serializable
data class SendPurchaseOrderRequest(val id: String = "")

@Serializable
data class SendPurchaseOrderResponse(val status: String = "", val message: String = "", val payload: PurchaseOrder? = null)

@Serializable
data class ReceivePurchaseOrderRequest(val id: String = "")

@Serializable
data class ReceivePurchaseOrderResponse(val status: String = "", val message: String = "", val payload: PurchaseOrder? = null)

/**
 * Cancel is the only action request with a second field, reason, defaulting to an empty string.
 */
@Serializable
data class CancelPurchaseOrderRequest(val id: String = "", val reason: String = "")

@Serializable
data class CancelPurchaseOrderResponse(val status: String = "", val message: String = "", val payload: PurchaseOrder? = null)

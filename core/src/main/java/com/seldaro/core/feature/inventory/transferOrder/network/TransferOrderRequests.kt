/*
 * Request shapes for transfer orders (create, update, delete, fetch one, list, ship, receive,
 * cancel) and four response types, three carrying one TransferOrder and one a list. Each response
 * wraps status, message and a nullable payload.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrder
import kotlinx.serialization.Serializable

/**
 * status defaults to "DRAFT", so a request built without one is a draft order.
 */
@Serializable
data class CreateTransferOrderRequest(
    val businessId: String = "",
    val fromWarehouseId: String = "",
    val toWarehouseId: String = "",
    val productId: String = "",
    val quantity: Long = 0,
    val status: String = "DRAFT",
)

/**
 * Only quantity and toWarehouseId can be given, both null by default.
 */
@Serializable
data class UpdateTransferOrderRequest(val id: String = "", val quantity: Long? = null, val toWarehouseId: String? = null)

@Serializable
data class DeleteTransferOrderRequest(val id: String = "")

@Serializable
data class RetrieveTransferOrderRequest(val id: String = "")

@Serializable
data class RetrieveTransferOrdersRequest(val businessId: String = "", val status: String = "")

@Serializable
data class ShipTransferOrderRequest(val id: String = "")

/**
 * Receiving carries receivedQty, defaulting to 0, alongside the id; shipping and cancelling carry
 * the id only.
 */
@Serializable
data class ReceiveTransferOrderRequest(val id: String = "", val receivedQty: Long = 0)

@Serializable
data class CancelTransferOrderRequest(val id: String = "")

@Serializable
data class TransferOrderResponse(val status: String = "", val message: String = "", val payload: TransferOrder? = null)

@Serializable
data class TransferOrderDetailResponse(val status: String = "", val message: String = "", val payload: TransferOrder? = null)

@Serializable
data class TransferOrdersResponse(val status: String = "", val message: String = "", val payload: List<TransferOrder>? = null)

@Serializable
data class DeleteTransferOrderResponse(val status: String = "", val message: String = "", val payload: TransferOrder? = null)

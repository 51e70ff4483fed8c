/*
 * Bodies for creating, fetching, listing, updating, cancelling and fulfilling pre-orders, and for
 * managing backorder configs. Pre-order and config responses wrap one item or a list.
 * PreOrderOperationResponse carries only a status and a message.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.preorder.model.BackorderConfig
import com.seldaro.core.feature.preorder.model.PreOrder
import com.seldaro.core.feature.preorder.model.PreOrderStatus
import kotlinx.serialization.Serializable

/**
 * Sends amounts as doubles, with status defaulting to PENDING.
 */
@Serializable
data class CreatePreOrderRequest(
    val businessId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val quantity: Int = 0,
    val totalAmount: Double = 0.0,
    val depositAmount: Double = 0.0,
    val status: PreOrderStatus = PreOrderStatus.PENDING,
)

@Serializable
data class RetrievePreOrderRequest(val id: String = "")

/**
 * status is nullable, so a list can be asked for without a status filter.
 */
@Serializable
data class ListPreOrdersRequest(val businessId: String = "", val status: PreOrderStatus? = null)

/**
 * Only quantity and depositAmount can change here, each nullable.
 */
@Serializable
data class UpdatePreOrderRequest(val id: String = "", val quantity: Int? = null, val depositAmount: Double? = null)

/**
 * Sets a status directly, separate from the cancel and fulfil requests.
 */
@Serializable
data class UpdatePreOrderStatusRequest(val id: String = "", val status: PreOrderStatus = PreOrderStatus.PENDING)

/**
 * The reason is a free string.
 */
@Serializable
data class CancelPreOrderRequest(val id: String = "", val reason: String = "")

@Serializable
data class FulfillPreOrderRequest(val id: String = "")

/**
 * enabled defaults to true here, while BackorderConfig defaults it to false.
 */
@Serializable
data class CreateBackorderConfigRequest(
    val businessId: String = "",
    val productId: String = "",
    val enabled: Boolean = true,
    val maxAllowed: Int = 0,
)

/**
 * Finds a config by id or by product.
 */
@Serializable
data class RetrieveBackorderConfigRequest(val id: String = "", val productId: String = "")

/**
 * currentCount can be set here as well as maxAllowed and enabled.
 */
@Serializable
data class UpdateBackorderConfigRequest(
    val id: String = "",
    val enabled: Boolean? = null,
    val currentCount: Int? = null,
    val maxAllowed: Int? = null,
)

/**
 * Lists configs by business.
 */
@Serializable
data class ListBackorderConfigsRequest(val businessId: String = "")

@Serializable
data class DeleteBackorderConfigRequest(val id: String = "")

@Serializable
data class PreOrderResponse(val status: String = "", val message: String = "", val payload: PreOrder? = null)

/**
 * The payload is a non-null list, defaulting to empty.
 */
@Serializable
data class PreOrderListResponse(val status: String = "", val message: String = "", val payload: List<PreOrder> = emptyList())

@Serializable
data class BackorderConfigResponse(val status: String = "", val message: String = "", val payload: BackorderConfig? = null)

/**
 * The payload is a non-null list, defaulting to empty.
 */
@Serializable
data class BackorderConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BackorderConfig> = emptyList(),
)

/**
 * No payload.
 */
@Serializable
data class PreOrderOperationResponse(val status: String = "", val message: String = "")

/*
 * Request bodies and replies for the fulfilment steps: create, update, retrieve, pick, pack, ship
 * and deliver. Every step request carries status as a plain string. Pick and pack also send item
 * lines with their quantities.
 */
package com.seldaro.core.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.model.Fulfillment
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import kotlinx.serialization.Serializable

@Serializable
data class CreateFulfillmentRequest(
    val orderId: String = "",
    val businessId: String = "",
    val status: String = "",
    val items: List<FulfillmentItem> = emptyList(),
)

@Serializable
data class UpdateFulfillmentRequest(val id: String = "", val status: String = "")

@Serializable
data class RetrieveFulfillmentRequest(val orderId: String = "", val businessId: String = "")

/**
 * Has the same shape as PackItemsRequest.
 */
@Serializable
data class PickItemsRequest(
    val fulfillmentId: String = "",
    val status: String = "",
    val items: List<FulfillmentItem> = emptyList(),
)

@Serializable
data class PackItemsRequest(
    val fulfillmentId: String = "",
    val status: String = "",
    val items: List<FulfillmentItem> = emptyList(),
)

/**
 * Shipping adds trackingNumber, which defaults to empty.
 */
@Serializable
data class ShipOrderRequest(val fulfillmentId: String = "", val status: String = "", val trackingNumber: String = "")

@Serializable
data class DeliverOrderRequest(val fulfillmentId: String = "", val status: String = "")

@Serializable
data class CreateFulfillmentResponse(val status: String = "", val message: String = "", val payload: Fulfillment? = null)

@Serializable
data class UpdateFulfillmentResponse(val status: String = "", val message: String = "", val payload: Fulfillment? = null)

/**
 * Unlike the create and update replies, payload is a nullable list, so callers must handle null as
 * well as empty.
 */
@Serializable
data class RetrieveFulfillmentResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Fulfillment>? = null,
)

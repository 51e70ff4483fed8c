/*
 * Bodies for creating, listing and updating orders and for fetching an order's items. Responses
 * wrap a status and message with an Order, a list of orders or a list of CartItem. Create and
 * update carry the business, store and banner business ids. Listing is paged.
 */
package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import kotlinx.serialization.Serializable

/**
 * orderId is a Long, whereas Order.id is a String. offerId is nullable, and the schedule fields
 * are plain strings.
 */
@Serializable
data class CreateOrderRequest(
    val orderId: Long = 0,
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val bannerBusinessId: String = "",
    val addressId: String = "",
    val deviceId: String = "",
    val orderItemIds: String = "",
    val pricingId: String = "",
    val type: String = "",
    val offerId: String? = null,
    val scheduledDate: String = "",
    val scheduledTime: String = "",
    val scheduledEndTime: String = "",
    val bookingType: String = "",
)

/**
 * Adds a description beside the message; the created order comes back in the nullable payload.
 */
@Serializable
data class CreateOrderResponse(
    val status: String = "",
    val message: String = "",
    val description: String = "",
    val payload: Order? = null,
)

/**
 * pageNumber and pageSize both default to 0.
 */
@Serializable
data class RetrieveOrderRequest(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val bannerBusinessId: String = "",
    val pageNumber: Int = 0,
    val pageSize: Int = 0,
)

@Serializable
data class RetrieveOrderResponse(val status: String = "", val message: String = "", val payload: List<Order>? = null)

/**
 * status and reason are not nullable, so every update carries a value for both, defaulting to
 * INITIATED and NONE.
 */
@Serializable
data class UpdateOrderRequest(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val bannerBusinessId: String = "",
    val status: OrderStatus = OrderStatus.INITIATED,
    val reason: OrderReason = OrderReason.NONE,
    val reasonDescription: String = "",
)

@Serializable
data class UpdateOrderResponse(val status: String = "", val message: String = "", val payload: Order? = null)

/**
 * Looks up items by the order's string id.
 */
@Serializable
data class RetrieveOrderItemsRequest(val orderId: String = "")

/**
 * Items come back as cart items from the cart feature.
 */
@Serializable
data class OrderItemListResponse(val status: String = "", val message: String = "", val payload: List<CartItem>? = null)

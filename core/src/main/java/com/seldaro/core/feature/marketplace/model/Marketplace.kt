/*
 * Cart and checkout shapes for the marketplace: cart items name a product, a store and a quantity.
 * An order echoes those items and a count, with nullable fields that the backend may leave out.
 */
package com.seldaro.core.feature.marketplace.model

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceCartItem(
    val productId: String = "",
    val storeId: String = "",
    val quantity: Int = 0,
)

/** The buyer's cart as the backend holds it, after each change. */
@Serializable
data class CartSummary(
    val items: List<MarketplaceCartItem> = emptyList(),
    val itemCount: Int = 0,
)

@Serializable
data class CheckoutRequest(
    val shippingAddressId: String = "",
    val paymentMethod: String = "",
)

/**
 * Unlike CartSummary, status and the shipping and payment fields are nullable, so an answer
 * without them decodes to null.
 */
@Serializable
data class MarketplaceOrder(
    val id: String? = null,
    val status: String? = null,
    val items: List<MarketplaceCartItem> = emptyList(),
    val itemCount: Int = 0,
    val shippingAddressId: String? = null,
    val paymentMethod: String? = null,
)

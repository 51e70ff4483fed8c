/*
 * Bodies for cart calls: CartRequest names a cart, and the responses return one item, a bare
 * status, a total or the list of items.
 */
package com.seldaro.core.feature.cart.network

import com.seldaro.core.feature.cart.model.CartItem
import kotlinx.serialization.Serializable

/** The cart an op names: the user's cart of one business and store. */
@Serializable
data class CartRequest(val userId: String = "", val businessId: String = "", val storeId: String = "")

@Serializable
data class RemoveCartItemRequest(val id: String = "")

@Serializable
data class CartItemResponse(val status: String = "", val message: String = "", val payload: CartItem? = null)

@Serializable
data class CartStatusResponse(val status: String = "", val message: String = "")

/**
 * payload defaults to 0.0, so a body without a total decodes as a total of zero.
 */
@Serializable
data class CartTotalResponse(val status: String = "", val message: String = "", val payload: Double = 0.0)

@Serializable
data class RetrieveCartItemsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<CartItem>? = null,
)

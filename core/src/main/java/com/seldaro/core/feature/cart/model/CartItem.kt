/*
 * A single line in a cart: a quantity of one product, tied to its inventory and price records by
 * id.
 */
package com.seldaro.core.feature.cart.model

import kotlinx.serialization.Serializable

@Serializable
data class CartItem(
    val id: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val priceId: String = "",
    val quantity: Int = 0,
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val customerId: String = "",
)

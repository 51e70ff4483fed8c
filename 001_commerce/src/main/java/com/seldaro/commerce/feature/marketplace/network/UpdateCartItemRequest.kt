package com.seldaro.commerce.feature.marketplace.network

import kotlinx.serialization.Serializable

/** Sets the quantity of a product already in the cart. */
@Serializable
data class UpdateCartItemRequest(
    val productId: String,
    val quantity: Int
)

/*
 * Serializable body for adding a product from a given store to the cart; quantity defaults to one.
 */
package com.seldaro.commerce.feature.marketplace.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddToCartRequest(
    @SerialName("productId")
    val productId: String,
    @SerialName("storeId")
    val storeId: String,
    val quantity: Int = 1
)

package com.seldaro.core.feature.inventory.inventory.model

import kotlinx.serialization.Serializable

@Serializable
data class Inventory(
    val id: String = "",
    val productId: String = "",
    val productPriceId: String = "",
    val quantity: Long = 0,
)

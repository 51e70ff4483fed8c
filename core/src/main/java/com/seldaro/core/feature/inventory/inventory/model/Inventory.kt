package com.seldaro.core.feature.inventory.inventory.model

import kotlinx.serialization.Serializable

/** A product's stock in a store, found by its barcode or its short code (SKU). */
@Serializable
data class Inventory(
    val id: String = "",
    val productId: String = "",
    val productPriceId: String = "",
    val quantity: Long = 0,
    val barCode: String = "",
    val shortCode: String = "",
    val businessId: String = "",
    val storeId: String = "",
)

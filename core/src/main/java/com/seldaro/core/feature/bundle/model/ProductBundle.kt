package com.seldaro.core.feature.bundle.model

import kotlinx.serialization.Serializable

/** Products sold together at one price. */
@Serializable
data class ProductBundle(
    val id: String? = null,
    val name: String = "",
    val description: String = "",
    val productIds: List<String> = emptyList(),
    val price: Double = 0.0,
    val businessId: String = "",
    val storeId: String = "",
)

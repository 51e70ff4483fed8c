package com.seldaro.core.feature.inventory.offer.model

import kotlinx.serialization.Serializable

/** An offer (banner) of a store: an amount off an order of at least the minimum amount. */
@Serializable
data class Offer(
    val id: String? = null,
    val uniqueId: Long = 0,
    val fileUrl: String = "",
    val name: String = "",
    val offerAmount: String = "",
    val minimumAmount: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

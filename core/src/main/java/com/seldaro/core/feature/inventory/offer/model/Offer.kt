package com.seldaro.core.feature.inventory.offer.model

import kotlinx.serialization.Serializable

@Serializable
data class Offer(
    val id: String = "",
    val name: String = "",
    val offerAmount: String = "",
)

/*
 * One promotional image of a business, held by its file URL.
 */
package com.seldaro.core.feature.offerBanner.model

import kotlinx.serialization.Serializable

@Serializable
data class OfferBanner(
    val id: String = "",
    val uniqueId: Long = 0,
    val businessId: String = "",
    val fileUrl: String = "",
)

/*
 * A request to fetch a business's offer banners and the response that lists them.
 */
package com.seldaro.core.feature.offerBanner.network

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import kotlinx.serialization.Serializable

/**
 * Carries a businessId and an id, both defaulting to empty strings.
 */
@Serializable
data class OfferBannerRetrieveRequest(val businessId: String = "", val id: String = "")

/**
 * The list payload is nullable.
 */
@Serializable
data class OfferBannerRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<OfferBanner>? = null,
)

package com.seldaro.core.feature.offerBanner.model

import kotlinx.serialization.Serializable

@Serializable
data class OfferBanner(val id: String? = null)

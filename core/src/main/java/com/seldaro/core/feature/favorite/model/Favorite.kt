package com.seldaro.core.feature.favorite.model

import kotlinx.serialization.Serializable

/** A product a user marked as a favourite. */
@Serializable
data class Favorite(val id: String = "", val productId: String = "", val productName: String = "")

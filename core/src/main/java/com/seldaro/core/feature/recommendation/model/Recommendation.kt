/*
 * Serializable recommendation records: a scored link from a product, for a user, to a recommended
 * product, and a per-business config that names a strategy and a maxItems count.
 */
package com.seldaro.core.feature.recommendation.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductRecommendation(
    val id: String = "",
    val businessId: String = "",
    val productId: String = "",
    val userId: String = "",
    val recommendedProductId: String = "",
    val score: Double = 0.0,
)

@Serializable
data class RecommendationConfig(
    val id: String = "",
    val businessId: String = "",
    val strategy: String = "",
    val maxItems: Int = 0,
)

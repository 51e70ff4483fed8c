/*
 * Rating holds one customer's integer score for one product in a business; RatingSummary holds a
 * product's average score and its rating count.
 */
package com.seldaro.core.feature.rating.model

import kotlinx.serialization.Serializable

@Serializable
data class Rating(
    val id: String = "",
    val businessId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val rating: Int = 0,
)

@Serializable
data class RatingSummary(
    val productId: String = "",
    val averageRating: Double = 0.0,
    val totalRatings: Int = 0,
)

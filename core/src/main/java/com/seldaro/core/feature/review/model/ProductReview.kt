/*
 * Serializable product review with an integer rating, a comment and a String status, plus a
 * summary of one product's average rating and review count.
 */
package com.seldaro.core.feature.review.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductReview(
    val id: String = "",
    val businessId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val rating: Int = 0,
    val comment: String = "",
    val status: String = "",
)

@Serializable
data class ReviewSummary(
    val productId: String = "",
    val averageRating: Double = 0.0,
    val totalReviews: Int = 0,
)

/*
 * Request and response bodies for reviews; every request carries businessId, and each payload
 * holds one ProductReview, a nullable list of them or a ReviewSummary.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ProductReview
import com.seldaro.core.feature.review.model.ReviewSummary
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductReviewRequest(
    val businessId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val rating: Int = 0,
    val comment: String = "",
)

@Serializable
data class CreateProductReviewResponse(val status: String = "", val message: String = "", val payload: ProductReview? = null)

/**
 * Sends both rating and comment, and neither is nullable, so a caller changing one cannot mark the
 * other as unchanged.
 */
@Serializable
data class UpdateProductReviewRequest(val id: String = "", val businessId: String = "", val rating: Int = 0, val comment: String = "")

@Serializable
data class UpdateProductReviewResponse(val status: String = "", val message: String = "", val payload: ProductReview? = null)

/**
 * status filters by review state; as a plain String, its values are not checked on this side.
 */
@Serializable
data class RetrieveProductReviewsRequest(val businessId: String = "", val productId: String = "", val status: String = "")

@Serializable
data class RetrieveProductReviewsResponse(val status: String = "", val message: String = "", val payload: List<ProductReview>? = null)

@Serializable
data class DeleteProductReviewRequest(val id: String = "", val businessId: String = "")

@Serializable
data class DeleteProductReviewResponse(val status: String = "", val message: String = "", val payload: ProductReview? = null)

@Serializable
data class GetReviewSummaryRequest(val businessId: String = "", val productId: String = "")

@Serializable
data class GetReviewSummaryResponse(val status: String = "", val message: String = "", val payload: ReviewSummary? = null)

/**
 * Sets status on one review, the same field that RetrieveProductReviewsRequest filters by.
 */
@Serializable
data class ModerateProductReviewRequest(val id: String = "", val businessId: String = "", val status: String = "")

@Serializable
data class ModerateProductReviewResponse(val status: String = "", val message: String = "", val payload: ProductReview? = null)

/**
 * helpful defaults to true; the returned ProductReview has no field that counts votes.
 */
@Serializable
data class VoteHelpfulRequest(val id: String = "", val businessId: String = "", val helpful: Boolean = true)

@Serializable
data class VoteHelpfulResponse(val status: String = "", val message: String = "", val payload: ProductReview? = null)

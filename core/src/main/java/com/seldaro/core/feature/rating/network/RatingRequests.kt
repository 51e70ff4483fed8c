/*
 * Request and response bodies for ratings; every request carries a businessId, and each payload
 * holds a single Rating, a nullable list of them or a RatingSummary.
 */
package com.seldaro.core.feature.rating.network

import com.seldaro.core.feature.rating.model.Rating
import com.seldaro.core.feature.rating.model.RatingSummary
import kotlinx.serialization.Serializable

@Serializable
data class CreateRatingRequest(
    val businessId: String = "",
    val productId: String = "",
    val customerId: String = "",
    val rating: Int = 0,
)

@Serializable
data class CreateRatingResponse(val status: String = "", val message: String = "", val payload: Rating? = null)

/**
 * Changes only the score of the rating with this id; product and customer have no fields here.
 */
@Serializable
data class UpdateRatingRequest(val id: String = "", val businessId: String = "", val rating: Int = 0)

@Serializable
data class UpdateRatingResponse(val status: String = "", val message: String = "", val payload: Rating? = null)

/**
 * Lists the ratings for one product in the business.
 */
@Serializable
data class RetrieveRatingRequest(val businessId: String = "", val productId: String = "")

@Serializable
data class RetrieveRatingResponse(val status: String = "", val message: String = "", val payload: List<Rating>? = null)

@Serializable
data class DeleteRatingRequest(val id: String = "", val businessId: String = "")

@Serializable
data class DeleteRatingResponse(val status: String = "", val message: String = "", val payload: Rating? = null)

/**
 * Asks for the aggregate in RatingSummary instead of the individual ratings.
 */
@Serializable
data class GetRatingSummaryRequest(val businessId: String = "", val productId: String = "")

@Serializable
data class GetRatingSummaryResponse(val status: String = "", val message: String = "", val payload: RatingSummary? = null)

/*
 * Request and response bodies for recommendations. The three get requests (by product, by user and
 * trending) all return GetRecommendationsResponse with a nullable list of ProductRecommendation.
 * Config calls return one RecommendationConfig, or a list for retrieve.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.ProductRecommendation
import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.serialization.Serializable

@Serializable
data class GetRecommendationsForProductRequest(val businessId: String = "", val productId: String = "")

@Serializable
data class GetRecommendationsForUserRequest(val businessId: String = "", val userId: String = "")

/**
 * limit defaults to 10 when the caller passes none, unlike maxItems, which defaults to 0.
 */
@Serializable
data class GetTrendingRequest(val businessId: String = "", val limit: Int = 10)

/**
 * This response is shared by the product, user and trending requests.
 */
@Serializable
data class GetRecommendationsResponse(val status: String = "", val message: String = "", val payload: List<ProductRecommendation>? = null)

@Serializable
data class CreateRecommendationConfigRequest(val businessId: String = "", val strategy: String = "", val maxItems: Int = 0)

@Serializable
data class CreateRecommendationConfigResponse(val status: String = "", val message: String = "", val payload: RecommendationConfig? = null)

/**
 * None of its fields is nullable, unlike the update requests in features that use null for fields
 * left unchanged.
 */
@Serializable
data class UpdateRecommendationConfigRequest(val id: String = "", val businessId: String = "", val strategy: String = "", val maxItems: Int = 0)

@Serializable
data class UpdateRecommendationConfigResponse(val status: String = "", val message: String = "", val payload: RecommendationConfig? = null)

@Serializable
data class RetrieveRecommendationConfigRequest(val businessId: String = "")

@Serializable
data class RetrieveRecommendationConfigResponse(val status: String = "", val message: String = "", val payload: List<RecommendationConfig>? = null)

/*
 * Declares the callback-based contract for recommendation network calls: three recommendation
 * queries and three config operations. Each method takes one request object and delivers its
 * answer through onResult instead of returning it. Because every callback parameter is nullable,
 * callers must handle a null response.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForUserRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigResponse

interface IRecommendationNetwork {
    // Recommendation queries
    fun getForProduct(request: GetRecommendationsForProductRequest, onResult: (GetRecommendationsResponse?) -> Unit)
    /**
     * getForUser shares GetRecommendationsResponse with getForProduct, so one result handler can
     * serve both.
     */
    fun getForUser(request: GetRecommendationsForUserRequest, onResult: (GetRecommendationsResponse?) -> Unit)
    /**
     * Trending results also arrive as GetRecommendationsResponse, matching the other two queries.
     */
    fun getTrending(request: GetTrendingRequest, onResult: (GetRecommendationsResponse?) -> Unit)

    // Config operations
    fun createConfig(request: CreateRecommendationConfigRequest, onResult: (CreateRecommendationConfigResponse?) -> Unit)
    /**
     * Unlike the queries, each config operation has its own request and response pair.
     */
    fun updateConfig(request: UpdateRecommendationConfigRequest, onResult: (UpdateRecommendationConfigResponse?) -> Unit)
    fun retrieveConfig(request: RetrieveRecommendationConfigRequest, onResult: (RetrieveRecommendationConfigResponse?) -> Unit)
}

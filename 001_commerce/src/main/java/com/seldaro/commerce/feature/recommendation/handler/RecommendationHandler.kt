/*
 * Read-only facade over the shared RecommendationRepository. It passes through the product
 * recommendation, trending and config flows, plus the id lookup, unchanged and with no logic of
 * its own.
 */
package com.seldaro.commerce.feature.recommendation.handler

import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.recommendation.model.ProductRecommendation
import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.coroutines.flow.StateFlow

class RecommendationHandler {
    /**
     * Fetched once at construction; each getter re-reads this same instance's flows on every
     * access rather than caching a flow.
     */
    private val repository = RecommendationRepository.shared()

    val productRecommendations: StateFlow<List<ProductRecommendation>> get() = repository.productRecommendations
    val trending: StateFlow<List<ProductRecommendation>> get() = repository.trending
    val configs: StateFlow<List<RecommendationConfig>> get() = repository.configs

    fun findRecommendationById(id: String): ProductRecommendation? = repository.findRecommendationById(id)

    companion object {
        /** Resolve from the Koin root scope. */
        fun shared(): RecommendationHandler = SeldaroKoin.get<RecommendationHandler>()
    }
}

/*
 * Holds in-memory recommendation state as three StateFlows: product recommendations, trending
 * items and configs, each starting as an empty list. Code inside the module replaces a whole list
 * through the internal emit functions. Other code reads the read-only flows. The lookup searches
 * only the product list. clear resets all three flows.
 */
package com.seldaro.commerce.feature.recommendation.repository

import com.seldaro.core.feature.recommendation.model.ProductRecommendation
import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class RecommendationRepository {

    // ── Shared Instance ──
    companion object {
        /**
         * Resolves the instance from the global Koin container instead of constructing one, so a
         * definition must be registered before the first call.
         */
        fun shared(): RecommendationRepository {
            return KoinPlatform.getKoin().get()
        }
    }

    // ── Reactive State ──
    private val _productRecommendationsState = MutableStateFlow<List<ProductRecommendation>>(emptyList())
    /**
     * This is a read-only view of the private mutable flow. Emitting a list equal to the current
     * one does not notify collectors.
     */
    val productRecommendations: StateFlow<List<ProductRecommendation>> = _productRecommendationsState
    /**
     * Emitting on a MutableStateFlow does not actually suspend; it replaces the entire list.
     */
    internal suspend fun emitProductRecommendations(value: List<ProductRecommendation>) { _productRecommendationsState.emit(value) }

    private val _trendingState = MutableStateFlow<List<ProductRecommendation>>(emptyList())
    val trending: StateFlow<List<ProductRecommendation>> = _trendingState
    internal suspend fun emitTrending(value: List<ProductRecommendation>) { _trendingState.emit(value) }

    private val _configsState = MutableStateFlow<List<RecommendationConfig>>(emptyList())
    val configs: StateFlow<List<RecommendationConfig>> = _configsState
    internal suspend fun emitConfigs(value: List<RecommendationConfig>) { _configsState.emit(value) }

    // ── Local Computed ──
    fun findRecommendationById(id: String): ProductRecommendation? {
        // An empty id returns null at once, through the non-local return inside ifEmpty, and skips
        // the scan.
        val target = id.ifEmpty { return null }
        // Only product recommendations are searched, never trending. If ids repeat, the first
        // match wins.
        return _productRecommendationsState.value.firstOrNull { it.id == target }
    }

    // ── Clear ──
    fun clear() {
        // Assigning value directly lets clear be an ordinary function, unlike the suspend emit
        // helpers.
        _productRecommendationsState.value = emptyList()
        _trendingState.value = emptyList()
        _configsState.value = emptyList()
    }
}

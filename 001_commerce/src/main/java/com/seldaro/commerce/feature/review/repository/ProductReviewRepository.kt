/*
 * Keeps review screen state in four StateFlows: the loaded review list, the review summary, and
 * draft reviews for creating and for editing. Each flow is published read-only, and writes go
 * through internal suspend emit functions, so only code in the same module can change them.
 * findById searches the current list snapshot, and clear puts every flow back to its starting
 * value.
 */
package com.seldaro.commerce.feature.review.repository

import com.seldaro.core.feature.review.model.ProductReview
import com.seldaro.core.feature.review.model.ReviewSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ProductReviewRepository {
    
    companion object {
        fun shared(): ProductReviewRepository {
            // Resolved from the global Koin container, so this throws if no definition for
            // ProductReviewRepository is registered there.
            return KoinPlatform.getKoin().get()
        }
    }
    
    // Reviews Management
    private val _allReviewsState = MutableStateFlow<List<ProductReview>>(mutableListOf())
    val allReviews: StateFlow<List<ProductReview>> = _allReviewsState
    internal suspend fun emitAllReviews(value: List<ProductReview>) {
        _allReviewsState.emit(value)
    }
    
    private val _reviewSummaryState = MutableStateFlow(ReviewSummary())
    val reviewSummary: StateFlow<ReviewSummary> = _reviewSummaryState
    internal suspend fun emitReviewSummary(value: ReviewSummary) {
        _reviewSummaryState.emit(value)
    }
    
    // New Review / Edit Review Management
    private val _newReviewState = MutableStateFlow(ProductReview())
    val newReview: StateFlow<ProductReview> = _newReviewState
    internal suspend fun emitNewReview(value: ProductReview) {
        _newReviewState.emit(value)
    }
    
    private val _editReviewState = MutableStateFlow(ProductReview())
    val editReview: StateFlow<ProductReview> = _editReviewState
    internal suspend fun emitEditReview(value: ProductReview) {
        _editReviewState.emit(value)
    }
    
    // Lookup helper; an empty id never matches
    fun findById(id: String): ProductReview? {
        // Scans the current list in order, so if ids repeat, the first match wins.
        return if(id.isEmpty()) null else _allReviewsState.value.firstOrNull { it.id == id }
    }
    
    // Resets all state to its defaults
    fun clear() {
        _allReviewsState.value = mutableListOf()
        _reviewSummaryState.value = ReviewSummary()
        _newReviewState.value = ProductReview()
        _editReviewState.value = ProductReview()
    }
}

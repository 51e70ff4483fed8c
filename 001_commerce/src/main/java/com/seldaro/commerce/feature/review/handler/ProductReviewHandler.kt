/*
 * Passes through the review list and the review summary as read-only state flows, plus a lookup by
 * id, all from a repository resolved through Koin.
 */
package com.seldaro.commerce.feature.review.handler

import com.seldaro.commerce.feature.review.repository.ProductReviewRepository
import com.seldaro.core.feature.review.model.ProductReview
import com.seldaro.core.feature.review.model.ReviewSummary
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ProductReviewHandler {

    companion object {
        fun shared(): ProductReviewHandler {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Fetched once, when the handler is constructed.
     */
    private val repository = ProductReviewRepository.shared()

    val allReviews: StateFlow<List<ProductReview>>
        get() = repository.allReviews

    val reviewSummary: StateFlow<ReviewSummary>
        get() = repository.reviewSummary

    fun findById(id: String): ProductReview? {
        return repository.findById(id)
    }
}

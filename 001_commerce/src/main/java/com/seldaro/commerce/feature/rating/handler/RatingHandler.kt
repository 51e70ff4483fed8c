/*
 * Read-only facade over the shared RatingRepository: it passes through the rating list and summary
 * flows and the id lookup, and exposes none of the repository's emitters or clear.
 */
package com.seldaro.commerce.feature.rating.handler

import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.rating.model.Rating
import com.seldaro.core.feature.rating.model.RatingSummary
import kotlinx.coroutines.flow.StateFlow

class RatingHandler {
    /**
     * Resolved once when the handler is built, so every getter below reads from this same
     * repository instance.
     */
    private val repository = RatingRepository.shared()

    val allRatings: StateFlow<List<Rating>> get() = repository.allRatings
    val ratingSummary: StateFlow<RatingSummary> get() = repository.ratingSummary

    fun findById(id: String): Rating? = repository.findById(id)

    companion object {
        /** Resolve from the Koin root scope. */
        fun shared(): RatingHandler = SeldaroKoin.get<RatingHandler>()
    }
}

/*
 * Keeps in-memory rating state in four MutableStateFlows: the rating list, the summary, and two
 * single ratings named newRating and editRating. Each flow is exposed read-only, with an internal
 * suspend emitter for code in the same module. findById reads the list's current value, and clear
 * resets every flow to its default.
 */
package com.seldaro.commerce.feature.rating.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.rating.model.Rating
import com.seldaro.core.feature.rating.model.RatingSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RatingRepository {

    // ============================================================
    // MARK: - All Ratings
    // ============================================================

    private val _allRatingsState = MutableStateFlow<List<Rating>>(ArrayList())
    val allRatings: StateFlow<List<Rating>> get() = _allRatingsState
    /**
     * MutableStateFlow.emit never actually suspends, and a value equal to the current one is
     * conflated, so emitting an equal list does not notify collectors.
     */
    internal suspend fun emitAllRatings(value: List<Rating>) {
        _allRatingsState.emit(value)
    }

    // ============================================================
    // MARK: - Rating Summary
    // ============================================================

    private val _ratingSummaryState = MutableStateFlow(RatingSummary())
    val ratingSummary: StateFlow<RatingSummary> get() = _ratingSummaryState
    internal suspend fun emitRatingSummary(value: RatingSummary) {
        _ratingSummaryState.emit(value)
    }

    // ============================================================
    // MARK: - New Rating
    // ============================================================

    private val _newRatingState = MutableStateFlow(Rating())
    val newRating: StateFlow<Rating> get() = _newRatingState
    internal suspend fun emitNewRating(value: Rating) {
        _newRatingState.emit(value)
    }

    // ============================================================
    // MARK: - Edit Rating
    // ============================================================

    private val _editRatingState = MutableStateFlow(Rating())
    val editRating: StateFlow<Rating> get() = _editRatingState
    internal suspend fun emitEditRating(value: Rating) {
        _editRatingState.emit(value)
    }

    // ============================================================
    // MARK: - Helpers
    // ============================================================

    fun findById(id: String): Rating? {
        // An empty id returns null at once, so an entry whose id is empty can never be found.
        if (id.isEmpty()) return null
        // Scans the current snapshot linearly and returns the first match, so with duplicate ids
        // the earlier entry wins.
        return _allRatingsState.value.find { it.id == id }
    }

    fun clear() {
        // Plain value assignment instead of emit keeps clear non-suspending, so it can be called
        // outside a coroutine.
        _allRatingsState.value = ArrayList()
        _ratingSummaryState.value = RatingSummary()
        _newRatingState.value = Rating()
        _editRatingState.value = Rating()
    }

    // ============================================================
    // MARK: - Singleton
    // ============================================================

    companion object {
        /** Resolve from the Koin root scope. */
        fun shared(): RatingRepository = SeldaroKoin.get<RatingRepository>()
    }
}

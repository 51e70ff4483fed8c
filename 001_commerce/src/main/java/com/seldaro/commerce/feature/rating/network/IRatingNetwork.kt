/*
 * Callback-based contract for the rating network calls. Each of the five operations takes a
 * request type from the core rating network package and reports back through onResult. Every
 * callback's argument is nullable, so callers must handle a null response as well as a filled one.
 */
package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.CreateRatingResponse
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingResponse
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryResponse
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingResponse
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingResponse

/**
 * The interface sets no thread on which onResult runs, and no rule on how many times it is
 * invoked; those depend on the implementation.
 */
interface IRatingNetwork {
    fun create(request: CreateRatingRequest, onResult: (CreateRatingResponse?) -> Unit)
    fun update(request: UpdateRatingRequest, onResult: (UpdateRatingResponse?) -> Unit)
    fun retrieve(request: RetrieveRatingRequest, onResult: (RetrieveRatingResponse?) -> Unit)
    fun delete(request: DeleteRatingRequest, onResult: (DeleteRatingResponse?) -> Unit)
    fun getSummary(request: GetRatingSummaryRequest, onResult: (GetRatingSummaryResponse?) -> Unit)
}

/*
 * Checks ratings end to end through the rating network. Two ratings are created, one is updated to
 * 4 and the other is deleted. The product's ratings are then retrieved and pushed by hand into the
 * shared repository, where RatingHandler.findById looks them up. A second test checks that
 * deleting an unknown rating fails with ApiError.Server carrying status 404.
 */
package com.seldaro.commerce.feature.rating

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.rating.handler.RatingHandler
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.rating.network.CreateRatingRequest
import com.seldaro.core.feature.rating.network.DeleteRatingRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.UpdateRatingRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class RatingJobTest {
    init { TestStart.ensure() }

    private val network = RatingNetwork.shared()
    private val business = "business-ratings"

    @Test
    fun `ratings are fetched and found by id, a removed one no more`() = runBlocking {
        val kept = network.createAsync(CreateRatingRequest(business, "product-r", "c-1", 2)).getOrThrow().payload!!
        val removed = network.createAsync(CreateRatingRequest(business, "product-r", "c-2", 5)).getOrThrow().payload!!
        network.updateAsync(UpdateRatingRequest(kept.id, business, 4)).getOrThrow()
        network.deleteAsync(DeleteRatingRequest(removed.id, business)).getOrThrow()

        // The kept rating was created with 2 and updated to 4, and the removed one should be
        // missing from the retrieved list.
        RatingRepository.shared().emitAllRatings(network.retrieveAsync(RetrieveRatingRequest(business, "product-r")).getOrThrow().payload!!)
        assertEquals(4, RatingHandler.shared().findById(kept.id)?.rating)
        assertNull(RatingHandler.shared().findById(removed.id))
        // An empty id matches no rating.
        assertNull(RatingHandler.shared().findById(""))
    }

    @Test
    fun `an error status comes back as a server error with its status`() = runBlocking {
        val error = network.deleteAsync(DeleteRatingRequest("no-such-rating", business)).exceptionOrNull()
        assertEquals(404, (error as ApiError.Server).status)
    }
}

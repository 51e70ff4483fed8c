/*
 * Tests product reviews through the review network, then reads them through the handler. Two
 * reviews are created; one is edited and approved by moderation, and the other is deleted. The
 * product's reviews are retrieved and emitted into the shared repository before
 * ProductReviewHandler.findById looks them up. The second test waits through awaitCallback on the
 * callback form of update and expects null for a review the backend does not hold.
 */
package com.seldaro.commerce.feature.review

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.feature.review.handler.ProductReviewHandler
import com.seldaro.commerce.feature.review.network.ProductReviewNetwork
import com.seldaro.commerce.feature.review.repository.ProductReviewRepository
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.DeleteProductReviewRequest
import com.seldaro.core.feature.review.network.ModerateProductReviewRequest
import com.seldaro.core.feature.review.network.RetrieveProductReviewsRequest
import com.seldaro.core.feature.review.network.UpdateProductReviewRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ProductReviewJobTest {
    init { TestStart.ensure() }

    private val network = ProductReviewNetwork.shared()
    private val business = "business-reviews"

    @Test
    fun `reviews are written, edited, moderated, fetched and found by id`() = runBlocking {
        val kept = network.createAsync(CreateProductReviewRequest(business, "product-v", "c-1", 3, "Fine")).getOrThrow().payload!!
        val removed = network.createAsync(CreateProductReviewRequest(business, "product-v", "c-2", 1, "Bad")).getOrThrow().payload!!
        network.updateAsync(UpdateProductReviewRequest(kept.id, business, 4, "Good")).getOrThrow()
        network.moderateAsync(ModerateProductReviewRequest(kept.id, business, "APPROVED")).getOrThrow()
        network.deleteAsync(DeleteProductReviewRequest(removed.id, business)).getOrThrow()

        // The kept review started as 3 and Fine, so after the update and moderation it should read
        // 4, Good and APPROVED.
        ProductReviewRepository.shared().emitAllReviews(network.retrieveAsync(RetrieveProductReviewsRequest(business, "product-v")).getOrThrow().payload!!)
        val found = ProductReviewHandler.shared().findById(kept.id)!!
        assertEquals(Triple(4, "Good", "APPROVED"), Triple(found.rating, found.comment, found.status))
        // The deleted review is absent from the retrieved list, so findById gives null.
        assertNull(ProductReviewHandler.shared().findById(removed.id))
    }

    @Test
    fun `updating a review the backend does not hold calls back with null`() = runBlocking {
        assertNull(awaitCallback { network.update(UpdateProductReviewRequest("no-such-review", business, 2, "Gone"), it) })
    }
}

/*
 * Checks recommendations read back from records written straight into the backend under this
 * test's business. The test fetches product-x's recommendations and the trending ones over the
 * network, emits each list into the shared repository and reads it through RecommendationHandler.
 * The second test checks that the callback form of updateConfig passes null for a config the
 * backend does not hold.
 */
package com.seldaro.commerce.feature.recommendation

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.recommendation.handler.RecommendationHandler
import com.seldaro.commerce.feature.recommendation.network.RecommendationNetwork
import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RecommendationJobTest {
    /**
     * Keeps the backend that TestStart.ensure returns, so the stored helper can write records into
     * it directly.
     */
    private val backend = TestStart.ensure()
    private val network = RecommendationNetwork.shared()
    private val repository = RecommendationRepository.shared()
    private val business = "business-recommendations"

    private fun stored(id: String, productId: String, userId: String, score: Double) = backend.create("recommendation", JsonObject(mapOf(
        "id" to JsonPrimitive(id), "businessId" to JsonPrimitive(business), "productId" to JsonPrimitive(productId),
        "userId" to JsonPrimitive(userId), "score" to JsonPrimitive(score))))

    @Test
    fun `a product's recommendations are fetched and found by id, trending ones come from every kind`() = runBlocking {
        // Two records are for product-x with no user, at scores 0.2 and 0.8, and one is for user-x
        // with no product, at 0.5.
        stored("r-1", "product-x", "", 0.2)
        stored("r-2", "product-x", "", 0.8)
        stored("r-3", "", "user-x", 0.5)

        repository.emitProductRecommendations(network.getForProductAsync(GetRecommendationsForProductRequest(business, "product-x")).getOrThrow().payload!!)
        assertEquals(0.8, RecommendationHandler.shared().findRecommendationById("r-2")?.score)
        // Only the product's own recommendations are searched, not the trending ones.
        repository.emitTrending(network.getTrendingAsync(GetTrendingRequest(business, 2)).getOrThrow().payload!!)
        // With a count of 2 the list is r-2 (0.8) then r-3 (0.5). r-1 (0.2) falls out, and the
        // user record is taken along with the product ones.
        assertEquals(listOf("r-2", "r-3"), RecommendationHandler.shared().trending.value.map { it.id })
        assertNull(RecommendationHandler.shared().findRecommendationById("r-3"))
    }

    @Test
    fun `updating a config the backend does not hold calls back with null`() = runBlocking {
        assertNull(awaitCallback { network.updateConfig(UpdateRecommendationConfigRequest("no-such-config", business), it) })
    }
}

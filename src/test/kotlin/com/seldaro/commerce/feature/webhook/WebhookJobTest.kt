/*
 * Exercises WebhookHandler in both of its call styles: callback methods awaited through
 * awaitCallback, and *Async methods that return a Result. The first test runs a webhook's whole
 * life for one business. The second checks how each style reports an id the backend does not know.
 */
package com.seldaro.commerce.feature.webhook

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.webhook.handler.WebhookHandler
import com.seldaro.core.error.ApiError
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WebhookJobTest {
    init { TestStart.ensure() }

    private val webhooks = WebhookHandler.shared()
    private val business = "webhook-business"

    @Test
    fun `a webhook is subscribed, listed, tested, logged, unsubscribed and refreshed`() = runBlocking {
        // The callback form gives back the response or null; status carries the reply's SUCCESS or
        // FAILURE.
        assertEquals("SUCCESS", awaitCallback { webhooks.subscribe(business, "https://h.test/a", label = "A", onResult = it) }?.status)
        webhooks.subscribeAsync(business, "https://h.test/b", listOf("order.created"), "B").getOrThrow()
        val listed = webhooks.listAsync(business).getOrThrow()?.payload?.webhooks.orEmpty()
        // Listing keeps creation order, so the first entry is A, which the later steps use.
        assertEquals(listOf("A", "B"), listed.map { it.label })
        val a = listed.first().id!!

        assertEquals("SUCCESS", awaitCallback { webhooks.test(a, business, "order.paid", it) }?.status)
        val logs = webhooks.deliveryLogsAsync(business, a).getOrThrow()?.payload.orEmpty()
        assertEquals(listOf("order.paid"), logs.map { it.event })

        assertEquals("SUCCESS", webhooks.unsubscribeAsync(a, business).getOrThrow()?.status)
        // This reloads the handler's webhooks state, which should now hold only B.
        webhooks.refreshWebhooks(business)
        assertEquals(listOf("B"), webhooks.webhooks.value.map { it.label })
    }

    @Test
    fun `an unknown webhook fails as a server error in the async form and as null in the callback form`() = runBlocking {
        val error = webhooks.testAsync("no-such-hook", business).exceptionOrNull()
        // The async form turns the 404 FAILURE reply into an ApiError.Server that carries the
        // status and code.
        assertTrue(error is ApiError.Server && error.status == 404 && error.code == "FAILURE")
        // The callback form reports the same failure as null.
        assertNull(awaitCallback { webhooks.unsubscribe("no-such-hook", business, it) })
    }
}

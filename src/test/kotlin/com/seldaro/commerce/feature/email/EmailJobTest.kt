/*
 * Tests email marketing and plain email sending against the test backend, plus the marketing
 * handler's pure rules. A campaign sent to two subscribers is counted twice in its stats, is then
 * refused cancellation with HTTP 409, and sending an unknown campaign hands null to the callback.
 * A sent email then appears in its business's logs. The handler's status transitions and
 * percentage rates are checked without the backend.
 */
package com.seldaro.commerce.feature.email

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.email.handler.EmailMarketingHandler
import com.seldaro.commerce.feature.email.network.EmailMarketingNetwork
import com.seldaro.commerce.feature.email.network.EmailNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class EmailJobTest {
    init { TestStart.ensure() }

    private val marketing = EmailMarketingNetwork.shared()
    private val handler = EmailMarketingHandler.shared()

    @Test
    fun `a campaign goes to the subscribers, then is final`() = runBlocking {
        // A business id of its own keeps these subscribers and stats apart from other tests.
        val business = "email-test"
        listOf("a@x.test", "b@x.test").forEach { marketing.subscribeAsync(SubscribeEmailRequest(business, it)).getOrThrow() }
        val campaign = marketing.createCampaignAsync(CreateEmailCampaignRequest(business, "Sale", "t-1")).getOrThrow().payload!!
        assertEquals("SENT", marketing.sendCampaignAsync(SendEmailCampaignRequest(campaign.id, business)).getOrThrow().payload?.status)
        assertEquals(2, marketing.getCampaignStatsAsync(RetrieveEmailCampaignStatsRequest(campaign.id, business)).getOrThrow().payload?.sentCount)
        val refused = marketing.cancelCampaignAsync(CancelEmailCampaignRequest(campaign.id, business)).exceptionOrNull()
        // A campaign that is already SENT cannot be cancelled; the refusal arrives as
        // ApiError.Server with status 409.
        assertTrue(refused is ApiError.Server && refused.status == 409)
        // In the callback form, a failure arrives as null.
        assertNull(awaitCallback { cb -> marketing.sendCampaign(SendEmailCampaignRequest("no-such", business)) { cb(it) } })
    }

    @Test
    fun `a sent email is logged for its business`() = runBlocking {
        val email = EmailNetwork.shared()
        email.sendAsync(SendEmailRequest("email-log-test", "c@x.test", "Hello")).getOrThrow()
        // Logs are fetched by business id, so only the one address sent for this business is
        // expected.
        assertEquals(listOf("c@x.test"), email.retrieveLogsAsync(RetrieveEmailLogsRequest("email-log-test")).getOrThrow().payload.map { it.to })
    }

    @Test
    fun `campaign transitions and rates`() {
        // PAUSED and SENDING can switch both ways, while leaving SENT or ARCHIVED and staying in
        // the same status are all rejected.
        assertTrue(handler.isValidTransition("PAUSED", "SENDING"))
        assertTrue(handler.isValidTransition("SENDING", "PAUSED"))
        assertFalse(handler.isValidTransition("SENT", "CANCELLED"))
        assertFalse(handler.isValidTransition("DRAFT", "DRAFT"))
        assertFalse(handler.isValidTransition("ARCHIVED", "SENDING"))
        // 25 opens of 200 sent: 25 / 200 × 100 = 12.5 percent.
        assertEquals(12.5, handler.calculateOpenRate(200, 25))
        // Zero sent gives 0.0 instead of dividing by zero.
        assertEquals(0.0, handler.calculateClickRate(0, 3))
    }
}

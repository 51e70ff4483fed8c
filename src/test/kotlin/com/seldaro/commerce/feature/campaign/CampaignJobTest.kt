/*
 * Takes a campaign through the backend from draft to running with delivery counts. It then checks
 * the handler's rate calculations and status-transition rules. The test fills the repository
 * itself through emitAllCampaigns, so the handler's helpers run on known data.
 */
package com.seldaro.commerce.feature.campaign

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.campaign.handler.CampaignHandler
import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CampaignJobTest {
    init { TestStart.ensure() }

    private val network = CampaignNetwork.shared()
    private val handler = CampaignHandler.shared()
    private val business = "business-campaigns"

    @Test
    fun `a draft campaign is launched, counted and fetched with its rates`() = runBlocking {
        val draft = network.createAsync(CreateCampaignRequest(business, "Spring", "", "DRAFT")).getOrThrow().payload!!
        assertTrue(handler.isValidTransition(draft.status, "RUNNING"))
        assertEquals("RUNNING", network.launchAsync(LaunchCampaignRequest(draft.id, business)).getOrThrow().payload!!.status)
        // With 200 sent, 90 opened is 45%, 42 clicked is 21% and 30 converted is 15%, which are
        // the rates asserted below.
        network.updateAsync(UpdateCampaignRequest(draft.id, business, sentCount = 200, openedCount = 90, clickedCount = 42, convertedCount = 30)).getOrThrow()

        // The single() call below requires this business to have exactly one campaign in the
        // backend at this point.
        handler.repository.emitAllCampaigns(network.retrieveAsync(RetrieveCampaignRequest(business)).getOrThrow().payload!!)
        val c = handler.repository.allCampaigns.value.single()
        assertEquals("RUNNING", c.status)
        assertEquals(listOf(45.0, 21.0, 15.0), listOf(handler.calculateOpenRate(c.sentCount, c.openedCount),
            handler.calculateClickRate(c.sentCount, c.clickedCount), handler.calculateConversionRate(c.sentCount, c.convertedCount)))
    }

    @Test
    fun `nothing sent gives zero rates`() {
        // A sent count of zero or below, here 0 and −1, gives 0.0 instead of being used as a
        // divisor.
        assertEquals(0.0, handler.calculateOpenRate(0, 5))
        assertEquals(0.0, handler.calculateClickRate(-1, 5))
        assertEquals(0.0, handler.calculateConversionRate(0, 0))
    }

    @Test
    fun `finished campaigns move nowhere, and no status moves to itself or back to draft`() {
        assertTrue(handler.isValidTransition("PAUSED", "RUNNING"))
        assertFalse(handler.isValidTransition("COMPLETED", "RUNNING"))
        assertFalse(handler.isValidTransition("CANCELLED", "DRAFT"))
        assertFalse(handler.isValidTransition("RUNNING", "RUNNING"))
        assertFalse(handler.isValidTransition("PAUSED", "DRAFT"))
        // Statuses are matched as written, so a lower-case status is rejected.
        assertFalse(handler.isValidTransition("running", "PAUSED"))
    }
}

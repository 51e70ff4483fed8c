/*
 * Exercises the shared shipping carrier handler against the backend and reads the results from its
 * repository's state flows. Handler calls return before the repository changes, so each step polls
 * with until for the expected state instead of asserting at once. The first test creates a carrier
 * and two labels, voids one, refetches the labels, then opens tracking for the kept label and adds
 * two events. The second checks that failing calls leave carriers and tracking unchanged and that
 * loading ends. Both tests share one handler and repository, so each filters by its own business
 * id.
 */
package com.seldaro.commerce.feature.shipping.carrier

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.shipping.carrier.handler.ShippingCarrierHandler
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ShippingCarrierJobTest {
    init { TestStart.ensure() }

    private val handler = ShippingCarrierHandler.shared()
    private val state = handler.repository

    /**
     * Polls every 20 ms and throws a timeout after 5 seconds, which fails the test, so no step
     * depends on a guessed fixed wait.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(5_000) { while (!check()) delay(20) }

    @Test
    fun `a carrier's label is voided or tracked, and the shipment collects its events`() = runBlocking {
        handler.createCarrier(CreateCarrierRequest("business-s", "Swift Post", "SWIFT"))
        until { state.carriers.value.any { it.businessId == "business-s" } }
        val carrier = state.carriers.value.first { it.businessId == "business-s" }
        handler.createLabel(CreateLabelRequest("business-s", "f-1", carrier.id!!))
        handler.createLabel(CreateLabelRequest("business-s", "f-2", carrier.id!!))
        until { state.labels.value.count { it.businessId == "business-s" } == 2 }
        // Sorting by fulfillment id makes the destructuring fixed: f-1 becomes kept and f-2
        // becomes voided, whatever order the repository holds them in.
        val (kept, voided) = state.labels.value.filter { it.businessId == "business-s" }.sortedBy { it.fulfillmentId }
        handler.voidLabel(voided.id!!, "business-s")
        until { state.labels.value.any { it.status == "VOIDED" } }
        // Refetching after the void shows that the VOIDED status is stored on the backend and is
        // not just set in local state.
        handler.fetchLabels(businessId = "business-s")
        // The refetched list must read CREATED then VOIDED in fulfillment order, which means f-1
        // is untouched and f-2 is voided.
        until { state.labels.value.sortedBy { it.fulfillmentId }.map { it.status } == listOf("CREATED", "VOIDED") }

        handler.createTracking(CreateTrackingRequest("business-s", kept.trackingNumber!!, carrier.id!!))
        until { state.tracking.value?.trackingNumber == kept.trackingNumber }
        handler.addTrackingEvent(AddTrackingEventRequest(kept.trackingNumber!!, "business-s", "IN_TRANSIT", "Hub A"))
        until { state.tracking.value?.events?.size == 1 }
        handler.addTrackingEvent(AddTrackingEventRequest(kept.trackingNumber!!, "business-s", "DELIVERED", "Door"))
        // The latest event's status becomes the shipment's status, and the next line checks that
        // both events are kept in the order they were added.
        until { state.tracking.value?.status == "DELIVERED" }
        assertEquals(listOf("IN_TRANSIT", "DELIVERED"), state.tracking.value!!.events.map { it.status })
        until { !state.isLoading.value }
    }

    @Test
    fun `a failed call leaves the stored carriers and tracking as they were and clears loading`() = runBlocking {
        handler.createCarrier(CreateCarrierRequest("business-f", "Keep Me", "KEEP"))
        until { state.carriers.value.any { it.code == "KEEP" } }
        val before = state.carriers.value
        val trackingBefore = state.tracking.value
        handler.deleteCarrier("no-such-carrier", "business-f")
        handler.fetchTracking("TRK-none", "business-f")
        // The pause lets the two failing calls start and raise loading first; without it the wait
        // below could pass before they began.
        delay(200)
        until { !state.isLoading.value }
        assertEquals(before, state.carriers.value)
        assertEquals(trackingBefore, state.tracking.value)
    }
}

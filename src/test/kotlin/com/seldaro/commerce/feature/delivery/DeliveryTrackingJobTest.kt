/*
 * Tests the shared delivery tracking handler. A tracking record is written into the test backend
 * as raw JSON, then found by tracking number and by order, and the handler's pure helpers are
 * checked for the current timeline event, progress fraction and terminal statuses. The second test
 * needs no backend and builds DeliveryTracking values directly.
 */
package com.seldaro.commerce.feature.delivery

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.delivery.handler.DeliveryTrackingHandler
import com.seldaro.core.feature.delivery.model.DeliveryTracking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class DeliveryTrackingJobTest {
    init { TestStart.ensure() }

    private val handler = DeliveryTrackingHandler.shared()

    @Test
    fun `a shipment is tracked by number and by order`() = runBlocking {
        // The record goes straight into TestStart.backend, so the lookups below read what the
        // backend holds rather than an object the handler made itself.
        TestStart.backend.create(
            "delivery-tracking",
            Json.parseToJsonElement(
                """{"orderId":"o-d1","businessId":"business-1","trackingNumber":"TRK-D1","status":"OUT_FOR_DELIVERY",
                   "timeline":[{"status":"IN_TRANSIT"},{"status":"OUT_FOR_DELIVERY","isCurrent":true}]}"""
            ) as JsonObject,
        )
        val byNumber = handler.trackByNumberAsync("TRK-D1")!!
        assertEquals("o-d1", byNumber.orderId)
        assertEquals("OUT_FOR_DELIVERY", handler.currentEvent(byNumber)?.status)
        // OUT_FOR_DELIVERY is expected to sit at three quarters of the way, compared exactly as a
        // Float.
        assertEquals(0.75f, handler.progressFraction(byNumber))
        assertEquals("TRK-D1", handler.trackByOrderAsync("o-d1", "business-1")?.trackingNumber)
        assertEquals(1, handler.listByOrderAsync("o-d1", "business-1")?.size)
        // An unknown tracking number gives null rather than an error.
        assertNull(handler.trackByNumberAsync("TRK-NONE"))
    }

    @Test
    fun `failed and returned deliveries are terminal and shown complete, unknown statuses at zero`() {
        // FAILED and RETURNED count as finished just like DELIVERED: all three are terminal and
        // shown as full progress.
        for (status in listOf("FAILED", "RETURNED", "DELIVERED")) {
            val tracking = DeliveryTracking(status = status)
            assertTrue(handler.isTerminal(tracking))
            assertEquals(1f, handler.progressFraction(tracking))
        }
        // A lowercase status is expected to give 0, the same as any status the handler does not
        // recognise.
        assertEquals(0f, handler.progressFraction(DeliveryTracking(status = "in_transit")))
        // No timeline is supplied here, so there is no current event to find.
        assertNull(handler.currentEvent(DeliveryTracking(status = "PROCESSING")))
    }
}

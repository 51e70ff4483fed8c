/*
 * Tests order fulfilment. FulfillmentNetwork creates a fulfilment on the test backend, records
 * picked and packed quantities and retrieves it by order, while FulfillmentHandler decides whether
 * all items are picked or packed and which status moves are allowed. The pipeline allows one step
 * forward or a move to FAILED, and an end state such as DELIVERED allows no move. An update of an
 * unknown id must fail with the server's 404.
 */
package com.seldaro.commerce.feature.fulfillment

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.fulfillment.handler.FulfillmentHandler
import com.seldaro.commerce.feature.fulfillment.network.FulfillmentNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.fulfillment.model.Fulfillment
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FulfillmentJobTest {
    init { TestStart.ensure() }

    private val handler = FulfillmentHandler.shared()
    private val network = FulfillmentNetwork.shared()

    @Test
    fun `an order's items are picked and packed through the backend`() = runBlocking {
        // Two lines with quantities 2 and 1 and no picked or packed amounts yet.
        val items = listOf(FulfillmentItem("p-1", quantity = 2), FulfillmentItem("p-2", quantity = 1))
        val created = network.createAsync(CreateFulfillmentRequest("o-f1", "business-1", "PENDING", items))
            .getOrThrow().payload!!
        // Nothing has been picked yet, so the new fulfilment is not fully picked.
        assertFalse(handler.isFullyPicked(created, created.items))

        val picked = network.pickItemsAsync(
            PickItemsRequest(created.id!!, "PICKED", items.map { it.copy(pickedQuantity = it.quantity) })
        ).getOrThrow().payload!!
        assertTrue(handler.isFullyPicked(picked, picked.items))
        // The picked items carry no packed quantity yet, so packing is still incomplete.
        assertFalse(handler.isFullyPacked(picked, picked.items))

        val packed = network.packItemsAsync(
            PackItemsRequest(created.id!!, "PACKED", picked.items.map { it.copy(packedQuantity = it.quantity) })
        ).getOrThrow().payload!!
        assertTrue(handler.isFullyPacked(packed, packed.items))
        // Retrieval by order and business returns one fulfilment, now PACKED.
        assertEquals(listOf("PACKED"), network.retrieveAsync(RetrieveFulfillmentRequest("o-f1", "business-1"))
            .getOrThrow().payload?.map { it.status })
    }

    @Test
    fun `the pipeline moves one step forward or to FAILED, never out of an end state`() {
        assertTrue(handler.isValidTransition("PACKED", "READY_TO_SHIP"))
        assertTrue(handler.isValidTransition("SHIPPED", "FAILED"))
        // Skipping READY_TO_SHIP between PACKED and SHIPPED is rejected, and so is stepping back
        // from PICKED to PICKING.
        assertFalse(handler.isValidTransition("PACKED", "SHIPPED"))
        assertFalse(handler.isValidTransition("PICKED", "PICKING"))
        assertFalse(handler.isValidTransition("DELIVERED", "FAILED"))
        assertFalse(handler.isValidTransition("UNKNOWN", "PICKING"))
        // An unknown status has an empty set of next statuses rather than raising an error.
        assertEquals(emptySet(), handler.nextStatuses("UNKNOWN"))
        // Over-picking counts as picked; one short item does not.
        val over = listOf(FulfillmentItem(quantity = 1, pickedQuantity = 3), FulfillmentItem(quantity = 2, pickedQuantity = 1))
        // Item one, 3 picked of 1, counts as picked; item two, 1 of 2, does not, so the whole list
        // fails, while the first item alone passes.
        assertFalse(handler.isFullyPicked(Fulfillment(), over))
        assertTrue(handler.isFullyPicked(Fulfillment(), over.take(1)))
    }

    @Test
    fun `an update of an unknown fulfillment fails with the server's status`() = runBlocking {
        val result = network.updateAsync(UpdateFulfillmentRequest("no-such", "PICKING"))
        // The failure is cast to ApiError.Server to read its HTTP status, expected to be 404.
        assertEquals(404, (result.exceptionOrNull() as ApiError.Server).status)
    }
}

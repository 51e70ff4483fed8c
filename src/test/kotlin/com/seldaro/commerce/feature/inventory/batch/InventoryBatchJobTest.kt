/*
 * Covers inventory batches in two ways. The handler creates, updates and fetches batches and
 * publishes them through repository flows that the test polls. The network's callback-style and
 * Result-style deletes are also checked against an unknown id, to show how each one reports the
 * miss.
 */
package com.seldaro.commerce.feature.inventory.batch

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.batch.handler.InventoryBatchHandler
import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.eventually
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class InventoryBatchJobTest {
    init { TestStart.ensure() }

    private val handler = InventoryBatchHandler.shared()

    @Test
    fun `batches are created, updated and fetched for a business through the handler`() = runBlocking {
        handler.createBatch(CreateInventoryBatchRequest("business-b", "store-b", "bp-1", "LOT-1", 12))
        // createBatch returns before selectedBatch changes, so the test polls until the new lot
        // number appears.
        assertTrue(eventually { handler.repository.selectedBatch.value?.batchNumber == "LOT-1" })
        val created = handler.repository.selectedBatch.value!!
        assertEquals("LOT-1", created.batchNumber)
        // Only the quantity is changed, from the 12 it was created with to 9.
        handler.updateBatch(UpdateInventoryBatchRequest(created.id!!, "business-b", quantity = 9))
        assertTrue(eventually { handler.repository.selectedBatch.value?.quantity == 9L })
        handler.fetchBatches("business-b")
        // The test waits for the list to be filled and for isLoading to drop, so it reads the list
        // only after the fetch has finished.
        assertTrue(eventually { handler.repository.batches.value.isNotEmpty() && !handler.repository.isLoading.value })
        // One batch holding 9 shows that the update changed the stored batch instead of creating
        // another one.
        assertEquals(listOf(9L), handler.repository.batches.value.map { it.quantity })
        assertFalse(handler.repository.isLoading.value)
    }

    @Test
    fun `deleting an unknown batch reports null, or the server's status through deleteAsync`() = runBlocking {
        val network = InventoryBatchNetwork.shared()
        // awaitCallback suspends until the callback fires; for an unknown id the callback form
        // passes null.
        assertNull(awaitCallback<InventoryBatch?> { network.delete("no-such-batch", "business-b", it) })
        // The same miss, through deleteAsync, comes back as a failed Result holding the server's
        // status.
        val error = network.deleteAsync("no-such-batch", "business-b").exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404, "$error")
    }
}

/*
 * Builds bin assignments for one location through the network's callback calls, then has the
 * handler pick the primary assignment and add up quantities. The results are read right after each
 * call returns, so the test depends on every callback having run by then.
 */
package com.seldaro.commerce.feature.inventory.binAssignment

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.binAssignment.handler.BinAssignmentHandler
import com.seldaro.commerce.feature.inventory.binAssignment.network.BinAssignmentNetwork
import com.seldaro.core.feature.inventory.location.model.BinAssignment
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class BinAssignmentJobTest {
    init { TestStart.ensure() }

    private val network = BinAssignmentNetwork.shared()
    private val handler = BinAssignmentHandler.shared()

    @Test
    fun `the bins of a location give their primary assignment and total quantity`() = runBlocking {
        // The first assignment, bp-1 with quantity 3, stays non-primary.
        network.create(CreateBinAssignmentRequest("loc-t", "bp-1", quantity = 3)) {}
        var second: BinAssignment? = null
        // The second assignment's payload is kept so its id can be updated.
        network.create(CreateBinAssignmentRequest("loc-t", "bp-2", quantity = 5)) { second = it?.payload }
        // second!! needs the create callback above to have run before create returned.
        network.update(UpdateBinAssignmentRequest(second!!.id!!, isPrimary = 1)) {}
        var listed: RetrieveBinAssignmentsResponse? = null
        network.listByLocation(RetrieveBinAssignmentsByLocationRequest("loc-t")) { listed = it }
        // listed must also have been set by the time listByLocation returns.
        val bins = listed!!.payload!!
        // bp-2 is the only assignment set to isPrimary = 1, so it is picked.
        assertEquals("bp-2", handler.primaryAssignmentForProduct(bins)?.productId)
        // The total is 3 + 5 = 8 across both assignments.
        assertEquals(8L, handler.totalQuantity(bins))
    }

    @Test
    fun `without a primary bin there is none, and deleting an unknown bin reports null`() = runBlocking {
        // Neither 0 nor 2 counts as primary, so only the value 1 marks a primary bin.
        assertNull(handler.primaryAssignmentForProduct(listOf(BinAssignment("x", isPrimary = 0), BinAssignment("y", isPrimary = 2))))
        // An empty list totals 0 instead of failing.
        assertEquals(0L, handler.totalQuantity(emptyList()))
        // It starts non-null so that assertNull below proves the callback ran and passed null.
        var deleted: DeleteBinAssignmentResponse? = DeleteBinAssignmentResponse()
        network.delete(DeleteBinAssignmentRequest("no-such-bin")) { deleted = it }
        assertNull(deleted)
    }
}

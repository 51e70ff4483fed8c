/*
 * Tests returns through the return network and the handler's transition rule. A return is created
 * for order o-r1, and the order's returns are retrieved and emitted into the shared repository so
 * the handler's findById can see them. The return is then approved over the network. The second
 * test checks that isValidTransition allows a forward move only to the next step and never a move
 * out of REJECTED or REFUNDED.
 */
package com.seldaro.commerce.feature.returns

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.returns.handler.ReturnHandler
import com.seldaro.commerce.feature.returns.network.ReturnNetwork
import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.status.ReturnStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ReturnJobTest {
    init { TestStart.ensure() }

    private val handler = ReturnHandler.shared()
    private val network = ReturnNetwork.shared()

    @Test
    fun `a return is requested, listed, found and approved`() = runBlocking {
        val created = network.createAsync(CreateReturnRequestBody("o-r1", "business-1", "Damaged")).getOrThrow().payload!!
        ReturnRepository.shared().emitAllReturns(
            network.retrieveAsync(RetrieveReturnRequestBody("business-1", "o-r1")).getOrThrow().payload!!
        )
        val found = handler.findById(created.id)!!
        assertEquals(ReturnStatus.REQUESTED, found.status)
        // REQUESTED to APPROVED must be allowed before the approval is sent.
        assertTrue(handler.isValidTransition(found.status, ReturnStatus.APPROVED))
        val approved = network.approveAsync(ReturnActionRequest(found.id, ReturnStatus.APPROVED)).getOrThrow().payload!!
        assertEquals(ReturnStatus.APPROVED, approved.status)
        // An empty id finds nothing.
        assertNull(handler.findById(""))
    }

    @Test
    fun `a return moves step by step and never out of REJECTED or REFUNDED`() {
        assertTrue(handler.isValidTransition(ReturnStatus.RECEIVED, ReturnStatus.REFUNDED))
        // APPROVED cannot skip RECEIVED to reach REFUNDED.
        assertFalse(handler.isValidTransition(ReturnStatus.APPROVED, ReturnStatus.REFUNDED))
        assertFalse(handler.isValidTransition(ReturnStatus.REJECTED, ReturnStatus.APPROVED))
        assertFalse(handler.isValidTransition(ReturnStatus.REFUNDED, ReturnStatus.REQUESTED))
    }
}

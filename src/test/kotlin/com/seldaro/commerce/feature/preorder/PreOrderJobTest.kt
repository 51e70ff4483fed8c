/*
 * Exercises pre-orders through the network layer and through the handler's rules. The lifecycle
 * test creates a pre-order over the network, moves it through CONFIRMED and AVAILABLE with the
 * callback form of the status update, fulfils it, and lists the business's pre-orders into the
 * handler's repository. The other tests call isValidTransition, calculateRemainingBalance and
 * canAcceptBackorder directly. The last checks that a missing pre-order comes back as a 404 server
 * error from the async call and as null from the callback call.
 */
package com.seldaro.commerce.feature.preorder

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.preorder.handler.PreOrderHandler
import com.seldaro.commerce.feature.preorder.network.PreOrderNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.model.PreOrderStatus.AVAILABLE
import com.seldaro.core.feature.preorder.model.PreOrderStatus.CANCELLED
import com.seldaro.core.feature.preorder.model.PreOrderStatus.CONFIRMED
import com.seldaro.core.feature.preorder.model.PreOrderStatus.FULFILLED
import com.seldaro.core.feature.preorder.model.PreOrderStatus.PENDING
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PreOrderJobTest {
    init { TestStart.ensure() }

    private val handler = PreOrderHandler.shared()
    private val network = PreOrderNetwork.shared()

    @Test
    fun `a pre-order is confirmed, made available and fulfilled, and its balance is what the deposit leaves`() = runBlocking {
        val order = network.createPreOrderAsync(CreatePreOrderRequest("business-p", "p-1", "c-1", 1, 100.0, 30.0)).getOrThrow().payload!!
        // A total of 100.0 less a deposit of 30.0 gives the expected 70.0.
        assertEquals(70.0, handler.calculateRemainingBalance(order.totalAmount, order.depositAmount))
        var current = order
        // Before each step is sent, the test checks that it is a valid move from the current
        // status, and the updated pre-order becomes the base for the next step.
        for (next in listOf(CONFIRMED, AVAILABLE)) {
            assertTrue(handler.isValidTransition(current.status, next))
            var moved: PreOrderResponse? = null
            // moved is read straight after the call, so the test expects the callback to have run
            // by the time updatePreOrderStatus returns; a null would fail at the !! below.
            network.updatePreOrderStatus(UpdatePreOrderStatusRequest(current.id!!, next)) { moved = it }
            current = moved!!.payload!!
        }
        assertEquals(FULFILLED, network.fulfillPreOrderAsync(FulfillPreOrderRequest(order.id!!)).getOrThrow().payload!!.status)
        val listed = network.listPreOrdersAsync(ListPreOrdersRequest("business-p")).getOrThrow().payload
        // The backend's list is pushed into the repository by hand, and the assertion expects the
        // fulfilled pre-order to be the only one for business-p.
        handler.repository.emitAllPreOrders(listed)
        assertEquals(listOf(FULFILLED), handler.repository.allPreOrders.value.map { it.status })
    }

    @Test
    fun `steps cannot be skipped and end states are final`() {
        assertFalse(handler.isValidTransition(PENDING, AVAILABLE))
        assertTrue(handler.isValidTransition(AVAILABLE, CANCELLED))
        assertFalse(handler.isValidTransition(CANCELLED, PENDING))
        assertFalse(handler.isValidTransition(FULFILLED, CANCELLED))
    }

    @Test
    fun `an overpaid deposit leaves nothing, and a backorder limit of zero means no limit`() {
        // A deposit of 50.0 on a total of 40.0 gives 0.0, not -10.0.
        assertEquals(0.0, handler.calculateRemainingBalance(40.0, 50.0))
        assertTrue(handler.canAcceptBackorder(4, 5))
        assertFalse(handler.canAcceptBackorder(5, 5))
        // With a limit of 5, a count of 4 is accepted and 5 is not, while a limit of 0 accepts
        // even 1000.
        assertTrue(handler.canAcceptBackorder(1000, 0))
    }

    @Test
    fun `cancelling an unknown pre-order fails with the server's status, or null through the callback`() = runBlocking {
        val error = network.cancelPreOrderAsync(CancelPreOrderRequest("no-such-pre-order")).exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404, "$error")
        // It starts non-null so that assertNull shows the callback really set it to null.
        var cancelled: PreOrderResponse? = PreOrderResponse()
        network.cancelPreOrder(CancelPreOrderRequest("no-such-pre-order")) { cancelled = it }
        assertNull(cancelled)
    }
}

/*
 * Runs the purchase-order lifecycle against the test backend through PurchaseOrderNetwork, using
 * both its suspending Async calls, which return a Result, and its callback forms. One test walks
 * draft, edit, send and receive, then lists by status. The other checks three things: receiving a
 * draft is refused with 409, a cancelled order accepts neither send nor cancel, and a deleted
 * order answers 404. Failures appear as ApiError.Server in the Result form and as a null response
 * in the callback form.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrderItem
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class PurchaseOrderJobTest {
    init { TestStart.ensure() }

    private val network = PurchaseOrderNetwork.shared()
    /**
     * One line of 20 units. The update appends a second line, which is why the received order is
     * expected to carry two items.
     */
    private val items = listOf(PurchaseOrderItem("p-1", 20, 6.0))

    /**
     * Creates a fresh draft under business po-biz and returns its id. The test fails here if no
     * payload or id comes back.
     */
    private suspend fun draft(): String =
        network.createAsync(CreatePurchaseOrderRequest("s-1", "po-biz", items = items)).getOrThrow().payload!!.id!!

    @Test
    fun `a purchase order is drafted, edited, sent, received and listed by status`() = runBlocking {
        val id = draft()
        awaitCallback { network.update(UpdatePurchaseOrderRequest(id, items + PurchaseOrderItem("p-2", 5, 15.0)), it) }!!
        assertEquals("SENT", awaitCallback { network.send(SendPurchaseOrderRequest(id), it) }!!.payload!!.status)
        assertEquals("RECEIVED", network.receiveAsync(ReceivePurchaseOrderRequest(id)).getOrThrow().payload!!.status)
        val received = awaitCallback { network.retrieve(RetrievePurchaseOrderRequest("po-biz", status = "RECEIVED"), it) }!!.payload!!
        // Expecting exactly one order with two items assumes this is the only RECEIVED order held
        // for po-biz.
        assertEquals(listOf(2), received.map { it.items.size })
    }

    @Test
    fun `steps out of order are refused, a cancelled order goes no further, a deleted one is unknown`() = runBlocking {
        val id = draft()
        val early = network.receiveAsync(ReceivePurchaseOrderRequest(id)).exceptionOrNull()
        assertIs<ApiError.Server>(early)
        // assertIs narrows early to ApiError.Server, so its status can be read directly.
        assertEquals(409, early.status)
        assertEquals("CANCELLED", network.cancelAsync(CancelPurchaseOrderRequest(id, "not needed")).getOrThrow().payload!!.status)
        assertNull(awaitCallback { network.send(SendPurchaseOrderRequest(id), it) })
        // Cancelling an already cancelled order is also refused, with null in the callback form.
        assertNull(awaitCallback { network.cancel(CancelPurchaseOrderRequest(id), it) })
        network.deleteAsync(DeletePurchaseOrderRequest(id)).getOrThrow()
        assertEquals(404, (network.sendAsync(SendPurchaseOrderRequest(id)).exceptionOrNull() as ApiError.Server).status)
    }
}

/*
 * Exercises TransferOrderNetwork against the test backend. The first test creates two orders for
 * business-t, ships and receives one, cancels the other, and checks each listed status. The second
 * test uses an order the backend does not hold: the Async form fails with a 404 ApiError.Server,
 * delete fails with ApiError.Server, and the callback form passes null.
 */
package com.seldaro.commerce.feature.inventory.transferOrder

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TransferOrderJobTest {
    init { TestStart.ensure() }

    private val network = TransferOrderNetwork.shared()

    @Test
    fun `a transfer order is shipped and received, another cancelled, and both listed with their status`() = runBlocking {
        val order = network.createAsync(CreateTransferOrderRequest("business-t", "wh-1", "wh-2", "tp-1", 4)).getOrThrow().payload!!
        val other = network.createAsync(CreateTransferOrderRequest("business-t", "wh-2", "wh-1", "tp-2", 1)).getOrThrow().payload!!
        var shipped: TransferOrderResponse? = null
        // shipped is read on the next line, so this relies on ship calling back before it returns.
        network.ship(ShipTransferOrderRequest(order.id!!)) { shipped = it }
        assertEquals("SHIPPED", shipped!!.payload!!.status)
        var received: TransferOrderDetailResponse? = null
        network.receiveItems(ReceiveTransferOrderRequest(order.id!!, receivedQty = 4)) { received = it }
        // receivedQty is sent as an Int but read back as a Long, hence 4L.
        assertEquals(4L, received!!.payload!!.receivedQty)
        network.cancelAsync(CancelTransferOrderRequest(other.id!!)).getOrThrow()

        val listed = network.listAsync(RetrieveTransferOrdersRequest("business-t")).getOrThrow().payload!!
        // The explicit type arguments let a map keyed by nullable ids compare with associate's
        // result. Every listed order counts, so business-t must hold no other orders.
        assertEquals<Map<String?, String?>>(mapOf(order.id to "RECEIVED", other.id to "CANCELLED"), listed.associate { it.id to it.status })
    }

    @Test
    fun `an unknown transfer order fails with the server's status, or null through the callback`() = runBlocking {
        val error = network.shipAsync(ShipTransferOrderRequest("no-such-order")).exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404, "$error")
        assertTrue(network.deleteAsync(DeleteTransferOrderRequest("no-such-order")).exceptionOrNull() is ApiError.Server)
        // Starting from a non-null value makes the null assertion meaningful: it passes only if
        // cancel called back with null before returning.
        var cancelled: TransferOrderResponse? = TransferOrderResponse()
        network.cancel(CancelTransferOrderRequest("no-such-order")) { cancelled = it }
        assertNull(cancelled)
    }
}

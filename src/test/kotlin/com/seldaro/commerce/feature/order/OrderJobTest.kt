/*
 * Tests orders built from cart items through OrderViewModel, the rules in OrderHandler, and the
 * offline queue in Sync. create turns the callback-based orders.create into a suspending call that
 * returns the success flag with the order. against points SeldaroConfig's shared base URL
 * elsewhere for the length of one block, so the same create runs with the backend unreachable or
 * refusing. The online test follows one order through loading, paging, confirmation and reorder.
 * The offline tests check that a failed connection queues an ORDER_CREATED event that replays to
 * the backend, while a server refusal queues nothing.
 */
package com.seldaro.commerce.feature.order

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.order.handler.OrderHandler
import com.seldaro.commerce.feature.order.sync.OrderSyncHandler
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.navigation.NavArgs
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.eventually
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.table.order.OrderDatabaseTable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class OrderJobTest {
    init { TestStart.ensure() }

    private val business = Business(id = "business-order")
    private val args = NavArgs(businessId = business.id)
    private val orders = OrderViewModel(business)
    private val cart = CartViewModel(business)
    /**
     * The two line ids become the order's orderItemIds, joined with commas as line-1,line-2.
     */
    private val items = listOf(CartItem("line-1", "prod-1", quantity = 2), CartItem("line-2", "prod-2", quantity = 1))

    private suspend fun create(): Pair<Boolean, Order?> =
        awaitCallback { done -> orders.create(args, cart, items) { ok, order -> done(ok to order) } }

    /** Runs [block] with the backend unreachable at [url]. */
    private inline fun <T> against(url: String, block: () -> T): T {
        val base = SeldaroConfig.shared().baseUrl
        SeldaroConfig.shared().baseUrl = url
        // The base URL is restored in finally, so a throwing block cannot leave the shared setting
        // pointed elsewhere.
        try { return block() } finally { SeldaroConfig.shared().baseUrl = base }
    }

    @Test
    fun `an order is created from the cart, loaded, paged, confirmed and reordered`() = runBlocking {
        val (ok, order) = create()
        assertTrue(ok)
        assertEquals(OrderStatus.PLACED, order!!.status)
        assertEquals("line-1,line-2", order.orderItemIds)
        assertEquals("TAKE_AWAY", OrderHandler.shared().resolveDeliveryType(""))

        orders.loadOrders(args)
        assertTrue(eventually { orders.allOrders.value.any { it.id == order.id } })
        orders.loadMore(args)
        // With this backend's data, the first loadMore moves to page 1 and the next one finds no
        // further pages.
        assertTrue(eventually { orders.currentPage.value == 1 })
        orders.loadMore(args)
        assertTrue(eventually { !orders.hasMorePages.value })

        assertTrue(awaitCallback { orders.updateStatus(order, OrderStatus.CONFIRMED, it) })
        assertTrue(eventually { orders.allOrders.value.first { it.id == order.id }.status == OrderStatus.CONFIRMED })
        orders.reorder(order)
        // Reorder makes a new order, which must appear first in allOrders.
        assertTrue(eventually { orders.allOrders.value.first().id != order.id })
    }

    @Test
    fun `an order made offline is queued, answered at once, and replayed to the backend`() = runBlocking {
        // Nothing listens on port 1 of the loopback address, so the request cannot connect; create
        // still reports success with an optimistic order.
        val (ok, optimistic) = against("http://127.0.0.1:1") { create() }
        assertTrue(ok)
        // The queued event is keyed by the optimistic order's id, and single fails if there is
        // none or more than one.
        val event = Sync.repository.pendingEvents().single { it.entityId == optimistic!!.id }
        assertEquals("ORDER_CREATED", event.eventType)

        // Replay runs after against has restored the base URL, so it reaches the real backend;
        // replayPending returns event and result pairs.
        assertEquals(SyncResult.Success, Sync.manager.replayPending().single { it.first.id == event.id }.second)
        val stored = OrderDatabaseTable().retrieveAll(business.id).filter { it.orderItemIds == "line-1,line-2" }
        // The order stored by the backend has an id that differs from the optimistic one.
        assertTrue(stored.any { it.id != optimistic!!.id && it.status == OrderStatus.PLACED })
    }

    @Test
    fun `a refusal by the server is not queued, and a refused replay is dropped`() = runBlocking {
        // A route the backend does not serve makes every request come back as a refusal rather
        // than a connection failure.
        val refusing = TestStart.backend.baseUrl + "/no-such-route"
        val before = Sync.repository.pendingEvents().size
        assertEquals(false to null, against(refusing) { create() })
        // A refused create yields false with no order, and the pending queue keeps its earlier
        // size.
        assertEquals(before, Sync.repository.pendingEvents().size)

        val payload = com.seldaro.core.network.AppJson.json.encodeToString(CreateOrderRequest.serializer(), CreateOrderRequest(7))
        // The sync handler rejects an event when the server refuses it, and it also rejects an
        // event type it does not handle, SALE_CREATED.
        assertIs<SyncResult.Reject>(against(refusing) { OrderSyncHandler().handle(SyncEvent(eventType = "ORDER_CREATED", payload = payload)) })
        assertIs<SyncResult.Reject>(OrderSyncHandler().handle(SyncEvent(eventType = "SALE_CREATED", payload = payload)))
        // Ends the block with Unit, so the test function returns Unit rather than the assertIs
        // result.
        Unit
    }

    @Test
    fun `totals clamp at zero and finished orders never move`() {
        val handler = OrderHandler.shared()
        // 50 minus 80 is minus 30, which clamps to 0; 50 minus 20 stays 30.
        assertEquals(0.0, handler.calculateEffectiveTotal(50.0, 80.0))
        assertEquals(30.0, handler.calculateEffectiveTotal(50.0, 20.0))
        // 100 minus 120 clamps to 0.
        assertEquals(0.0, handler.calculateOutstandingBalance(100.0, 120.0))
        assertEquals("DELIVERY", handler.resolveDeliveryType(" "))
        // A disputed order may move to partially refunded, but a placed order cannot skip ahead to
        // shipped, and completed or declined orders cannot move at all.
        assertTrue(handler.isValidTransition(OrderStatus.DISPUTED, OrderStatus.PARTIALLY_REFUNDED))
        assertFalse(handler.isValidTransition(OrderStatus.PLACED, OrderStatus.SHIPPED))
        assertFalse(handler.isValidTransition(OrderStatus.COMPLETED, OrderStatus.REFUNDED))
        assertFalse(handler.isValidTransition(OrderStatus.DECLINED, OrderStatus.CONFIRMED))
    }
}

/*
 * Tests sales over the network and the sync path that replays queued sale events. The first test
 * runs create, batch create, update, delete and list against the backend. The second queues a
 * SALE_CREATED event and replays it once with the base URL pointed at an unreachable address, so
 * it stays queued for a retry. It then restores the URL and replays again, after which the sale is
 * in the local sale table. The third hands SaleSyncHandler events it must reject.
 */
package com.seldaro.commerce.feature.sale

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.commerce.feature.sale.sync.SaleSyncHandler
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.DeleteSaleRequest
import com.seldaro.core.feature.sale.network.RetrieveSaleRequest
import com.seldaro.core.feature.sale.network.UpdateSaleRequest
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.network.AppJson
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.table.sale.SaleDatabaseTable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SaleJobTest {
    init { TestStart.ensure() }

    private val network = SaleNetwork.shared()
    private val tea = CreateSaleRequest("user-1", "business-s", "Tea", 2, Money.fromDouble(40.0), Money.fromDouble(80.0))

    @Test
    fun `sales are created, updated, listed and deleted`() = runBlocking {
        val sale = network.createAsync(tea).getOrThrow().payload!!
        val more = network.createAllAsync(listOf(tea.copy(productName = "Coffee"), tea.copy(productName = "Cake")))
        assertEquals(listOf("Coffee", "Cake"), more.map { it.getOrThrow().payload?.productName })
        // 120.0 is 3 units at the 40.0 used at creation, just as 80.0 was 2 units, and the
        // response's finalPrice must show it.
        assertEquals(Money.fromDouble(120.0),
            network.updateAsync(UpdateSaleRequest(sale.id!!, 3, Money.fromDouble(120.0))).getOrThrow().payload?.finalPrice)
        network.deleteAsync(DeleteSaleRequest(sale.id!!)).getOrThrow()
        // The two sales were sent together, so the backend may have stored them in either order.
        assertEquals(setOf("Coffee", "Cake"),
            network.retrieveAsync(RetrieveSaleRequest("business-s")).getOrThrow().payload?.map { it.productName }?.toSet())
        // A second delete of the same id fails, which shows the first one removed the sale.
        assertTrue(network.deleteAsync(DeleteSaleRequest(sale.id!!)).isFailure)
    }

    @Test
    fun `a queued SALE_CREATED is replayed to the backend and stored locally, a retry stays queued`() = runBlocking {
        // The event payload is the create request as JSON, under its own business, so the local
        // table check below sees only this sale.
        val payload = AppJson.json.encodeToString(CreateSaleRequest.serializer(), tea.copy(businessId = "business-sq"))
        val base = SeldaroConfig.shared().baseUrl
        // Offline: the backend cannot be reached, so the event is kept for a later replay.
        SeldaroConfig.shared().baseUrl = "http://127.0.0.1:1"
        val event = Sync.repository.insertEvent("sale-q1", "SALE_CREATED", payload, 1L)
        try {
            // replayPending returns pairs of event and result, and only this event's pair is
            // checked.
            assertIs<SyncResult.Retry>(Sync.manager.replayPending().single { it.first.id == event.id }.second)
        } finally {
            SeldaroConfig.shared().baseUrl = base
        }
        // The failed replay left the event queued with one attempt counted.
        assertEquals(1, Sync.repository.pendingEvents().single { it.id == event.id }.attempts)

        assertEquals(SyncResult.Success, Sync.manager.replayPending().single { it.first.id == event.id }.second)
        assertTrue(Sync.repository.pendingEvents().none { it.id == event.id })
        // The successful replay both removed the event from the queue and wrote the sale to the
        // local table.
        assertEquals(listOf("Tea"), SaleDatabaseTable().retrieveAll("business-sq").map { it.productName })
    }

    @Test
    fun `a sale event of another type or with a broken payload is rejected`() = runBlocking {
        val handler = SaleSyncHandler()
        assertIs<SyncResult.Reject>(handler.handle(SyncEvent(eventType = "ORDER_CREATED", payload = "{}")))
        assertIs<SyncResult.Reject>(handler.handle(SyncEvent(eventType = "SALE_CREATED", payload = "{not json")))
        // Ends the block with Unit, so runBlocking, and with it the test function, returns Unit
        // instead of the last assertion's value.
        Unit
    }
}

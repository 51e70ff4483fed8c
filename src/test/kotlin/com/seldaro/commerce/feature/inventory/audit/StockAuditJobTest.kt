/*
 * Drives stock audits through the handler, whose create, update and fetch calls return before the
 * repository's selectedAudit and audits values change. Each check therefore polls with eventually
 * before reading them. The second test calls the network directly to see how an update of an
 * unknown id fails.
 */
package com.seldaro.commerce.feature.inventory.audit

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.eventually
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StockAuditJobTest {
    init { TestStart.ensure() }

    private val handler = StockAuditHandler.shared()

    @Test
    fun `an audit is created, updated in place and fetched back for its business`() = runBlocking {
        // Clearing first keeps audits from earlier runs out of the list checked below.
        handler.repository.clear()
        handler.createAudit(CreateStockAuditRequest("business-a", "store-a", "ap-1", countedQty = 10, status = "OPEN"))
        // Polls until the created audit reaches selectedAudit, since createAudit does not wait for
        // it.
        assertTrue(eventually { handler.repository.selectedAudit.value?.productId == "ap-1" })
        val created = handler.repository.selectedAudit.value!!
        handler.updateAudit(UpdateStockAuditRequest(created.id!!, "business-a", countedQty = 8, status = "CLOSED"))
        assertTrue(eventually { handler.repository.selectedAudit.value?.status == "CLOSED" })
        // A single entry holding 8 and CLOSED shows that the update replaced the audit in the list
        // instead of adding a second one.
        assertEquals(listOf(8L to "CLOSED"), handler.repository.audits.value.map { it.countedQty to it.status })

        handler.repository.clear()
        // Because the repository was just cleared, whatever appears now had to come from the
        // backend fetch.
        handler.fetchAudits("business-a")
        assertTrue(eventually { handler.repository.audits.value.isNotEmpty() })
        assertEquals(listOf(created.id), handler.repository.audits.value.map { it.id })
        assertEquals("CLOSED", handler.repository.audits.value.single().status)
    }

    @Test
    fun `updating an unknown audit fails with the server's status instead of creating one`() = runBlocking {
        // The request names only an id and a business, so the call fails before any fields are
        // applied.
        val error = StockAuditNetwork.shared().updateAsync(UpdateStockAuditRequest("no-such-audit", "business-a")).exceptionOrNull()
        // The error is printed in the message so that a failure shows what came back instead.
        assertTrue(error is ApiError.Server && error.status == 404, "$error")
    }
}

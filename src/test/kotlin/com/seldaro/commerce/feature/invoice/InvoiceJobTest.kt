/*
 * Tests InvoiceViewModel against the test backend with invoices placed there by seedInvoices, and
 * InvoiceHandler on in-memory lists. The view model is driven through a single lookup, listing,
 * search, narrowing to a customer and paging. awaitValue waits for each observable state to match
 * before the test goes on. One test points the base URL at a port that was just freed, so a page
 * load fails, and then checks the page is requested again without duplicates. Another checks that
 * a missing invoice leaves the selection unchanged. The last tests filtering and id parsing
 * directly on the handler.
 */
package com.seldaro.commerce.feature.invoice

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.viewModel.InvoiceViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.commerce.awaitValue
import com.seldaro.commerce.sampleInvoices
import com.seldaro.commerce.seedInvoices
import com.seldaro.core.constant.SeldaroConfig
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class InvoiceJobTest {
    init { TestStart.ensure() }

    private val handler = InvoiceHandler.shared()

    @Test
    fun `invoices are listed, looked up, searched, narrowed to a customer and paged`() = runBlocking {
        // Seeding in reverse order shows the final listing is sorted by invoice number, not kept
        // in insertion order.
        seedInvoices(sampleInvoices("biz-inv", "store-1", 7001).reversed())
        val viewModel = InvoiceViewModel(Business(id = "biz-inv"))

        viewModel.fetchSingleInvoice("7002")
        assertEquals("Vikram Iyer", viewModel.getCustomerInvoice().awaitValue { it != null }?.customerName)
        viewModel.fetchAllInvoice()
        // The network's page comes first, then the stored invoices sorted by number replace it.
        viewModel.getAllInvoice().awaitValue { list -> list.map { it.invoiceNumber } == listOf(7001L, 7002, 7003) }
        // VIKRAM finds 7002, so the search ignores case.
        viewModel.changeSearchQuery("VIKRAM")
        assertEquals(listOf(7002L), viewModel.getAllInvoice().awaitValue { it.size == 1 }.map { it.invoiceNumber })
        viewModel.loadForUserCustomer("asha")
        assertEquals(listOf(7001L, 7003), viewModel.getAllInvoice().awaitValue { it.size == 2 }.map { it.invoiceNumber })

        // The first loadMore moves to page 1. The second finds no further page, so hasMorePages
        // turns false and currentPage stays at 1.
        viewModel.loadMore()
        viewModel.currentPage.awaitValue { it == 1 }
        viewModel.isLoadingMore.awaitValue { !it }
        viewModel.loadMore()
        viewModel.hasMorePages.awaitValue { !it }
        assertEquals(1, viewModel.currentPage.value)
    }

    @Test
    fun `a failed page is asked for again, and a page adds no invoice already listed`() = runBlocking {
        seedInvoices(sampleInvoices("biz-inv-retry", "store-1", 9001))
        val viewModel = InvoiceViewModel(Business(id = "biz-inv-retry"))
        val online = SeldaroConfig.shared().baseUrl
        // ServerSocket(0) takes a free port and closes it straight away, so requests to that
        // address fail. The finally block restores the real URL even if the wait throws.
        SeldaroConfig.shared().baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        try {
            viewModel.loadMore()
            viewModel.isLoadingMore.awaitValue { !it }
        } finally {
            SeldaroConfig.shared().baseUrl = online
        }
        // A failed page leaves hasMorePages true, so the same page can be asked for again.
        assertTrue(viewModel.hasMorePages.value)
        viewModel.fetchAllInvoice()
        viewModel.getAllInvoice().awaitValue { it.size == 3 }
        // The retried page reaches page 1, yet the count stays at 3, so invoices already listed
        // are not added twice. The delay leaves time for any late additions to show.
        viewModel.loadMore()
        viewModel.currentPage.awaitValue { it == 1 }
        delay(300)
        assertEquals(3, viewModel.getAllInvoice().value.size)
    }

    @Test
    fun `an invoice the backend does not hold leaves the selection as it was and ends loading`() = runBlocking {
        val viewModel = InvoiceViewModel(Business(id = "biz-inv-empty"))
        // before is whatever a fresh view model holds, and the lookup of an unknown number must
        // not change it.
        val before = viewModel.getCustomerInvoice().value
        viewModel.fetchSingleInvoice("999999")
        viewModel.isLoading.awaitValue { !it }
        assertEquals(before, viewModel.getCustomerInvoice().value)
    }

    @Test
    fun `invoices are filtered by name, number, mobile or price, and ids that are not numbers resolve to 0`() {
        val invoices = sampleInvoices("biz-filter", "store-1", 8001)
        // An empty query returns the list unchanged.
        assertEquals(invoices, handler.filterInvoices(invoices, ""))
        assertEquals(listOf(8001L, 8003), handler.filterInvoices(invoices, "asha").map { it.invoiceNumber })
        // 349.50 matches by price.
        assertEquals(listOf(8002L), handler.filterInvoices(invoices, "349.50").map { it.invoiceNumber })
        assertEquals(listOf(8003L), handler.filterInvoices(invoices, "984508003").map { it.invoiceNumber })
        // A leading minus is accepted, but a leading space or letters make resolveInvoiceId return
        // 0.
        assertEquals(listOf(-5L, 0, 0), listOf("-5", " 5", "INV-7").map(handler::resolveInvoiceId))
    }
}

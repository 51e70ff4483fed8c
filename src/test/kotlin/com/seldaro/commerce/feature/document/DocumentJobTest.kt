/*
 * Tests document output. Invoices and sale receipts are rendered to HTML by generators and printed
 * through DocumentPrintHandler, and each print is read back as an .html file in the folder of the
 * PlatformPrintService from SeldaroKoin. The assertions check HTML escaping and optional sections,
 * and they check that a generator that throws gives PrintResult.ERROR and writes no file. The last
 * test drives DocumentGenerationHandler's stored configs and templates through its state flows. It
 * waits on each flow with awaitValue, because the handler's calls do not wait for the backend's
 * answer.
 */
package com.seldaro.commerce.feature.document

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.document.generator.InvoiceHtmlGenerator
import com.seldaro.commerce.feature.document.generator.SaleReceiptHtmlGenerator
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.document.handler.DocumentPrintHandler
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.commerce.feature.document.model.SaleReceiptDocumentData
import com.seldaro.commerce.eventually
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.document.model.DocumentTemplate
import com.seldaro.core.feature.money.Money
import com.seldaro.commerce.awaitValue
import com.seldaro.commerce.sampleInvoices
import com.seldaro.commerce.sampleSales
import com.seldaro.printing.model.PrintResult
import com.seldaro.printing.transport.PlatformPrintService
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import com.seldaro.core.feature.document.model.DocumentConfig as StoredDocumentConfig

class DocumentJobTest {
    init { TestStart.ensure() }

    /**
     * The business name contains an ampersand so the output can be checked for HTML escaping.
     */
    private val business = BusinessHandler.shared().business.value.copy(name = "Kaveri & Sons")
    /**
     * The 9001 given to sampleInvoices reappears in the expected file name Invoice_9001.html.
     */
    private val invoice = sampleInvoices("business-1", "store-1", 9001).first()
    /**
     * Currency symbol that prefixes every formatted amount, as in "Rs. 450.00".
     */
    private val config = DocumentConfig(currencySymbol = "Rs.")

    @Test
    fun `an invoice and a receipt become html and print to the printer's folder`() = runBlocking {
        val printer = DocumentPrintHandler.shared()
        // Any file left from an earlier run is deleted first, so its existence later proves this
        // print wrote it.
        val file = File(SeldaroKoin.get<PlatformPrintService>().folder, "Invoice_9001.html").apply { delete() }
        // Completion is not assumed on return; the test polls until the file exists and isPrinting
        // is false.
        printer.printInvoice(InvoiceDocumentData(invoice, business, sampleSales()), config)
        assertTrue(eventually { file.exists() && !printer.isPrinting.value })
        assertEquals(PrintResult.SUCCESS, printer.lastResult.value)
        val printed = file.readText()
        assertContains(printed, "<h1>Kaveri &amp; Sons</h1>")
        // The item name's angle brackets must come out escaped, and the numeric cells carry class
        // "num".
        assertContains(printed, "<td>Cotton kurta &lt;L&gt;</td><td class=\"num\">2</td><td class=\"num\">Rs. 450.00</td><td class=\"num\">Rs. 45.00</td>")
        assertContains(printed, "<h3>Bill To</h3><p><strong>Asha Rao</strong></p><p>Phone: +91 984509001</p>")

        val receipt = SaleReceiptDocumentData(sampleSales(), business, discount = 20.0, grandTotal = 1160.0, receiptNumber = "R-9")
        // printDocument returns the PrintResult directly, while printInvoice's outcome is read
        // from lastResult.
        assertEquals(PrintResult.SUCCESS, printer.printDocument(SaleReceiptHtmlGenerator(), receipt, config, "Receipt_R-9"))
        // The discount of 20.0 prints with a leading minus and two decimals.
        assertContains(File(SeldaroKoin.get<PlatformPrintService>().folder, "Receipt_R-9.html").readText(), "Discount</span><span>- Rs. 20.00")
    }

    @Test
    fun `optional parts are left out, and a failing render prints nothing and reports an error`() = runBlocking {
        // With no sales passed, an empty customer name and a zero total, the Bill To block, the
        // table, Discount and Balance Due must all be absent, while the total still prints as Rs.
        // 0.00.
        val html = InvoiceHtmlGenerator().generateHtml(InvoiceDocumentData(invoice.copy(customerName = "", totalPrice = Money.ZERO), business), config)
        assertFalse("Bill To" in html || "<table>" in html || "Discount" in html || "Balance Due" in html)
        assertContains(html, "Total</span><span>Rs. 0.00</span>")

        // A generator whose generateHtml always throws, used to exercise the failure path.
        val broken = object : DocumentGenerator<String> { override fun generateHtml(data: String, config: DocumentConfig): String = error("no layout") }
        val printer = DocumentPrintHandler.shared()
        assertEquals(PrintResult.ERROR, printer.printDocument(broken, "x", config, "Broken"))
        assertEquals(PrintResult.ERROR, printer.lastResult.value)
        // After the failure, printing must be over and no Broken.html may exist.
        assertFalse(printer.isPrinting.value || File(SeldaroKoin.get<PlatformPrintService>().folder, "Broken.html").exists())
    }

    @Test
    fun `configs and templates are kept, documents generated from them, and an unknown template generates nothing`() = runBlocking {
        val documents = DocumentGenerationHandler.shared()
        documents.createConfig(StoredDocumentConfig(businessId = "biz-doc", type = "RECEIPT", name = "Receipt"))
        // awaitValue suspends until the configs flow holds a biz-doc entry; last() takes the
        // newest one, whose id is used from here on.
        val stored = documents.configs.awaitValue { list -> list.any { it.businessId == "biz-doc" } }.last()
        documents.updateConfig(stored.id, stored.copy(paperSize = "THERMAL_58MM"))
        documents.configs.awaitValue { list -> list.any { it.paperSize == "THERMAL_58MM" } }
        documents.createTemplate(DocumentTemplate(businessId = "biz-doc", type = "RECEIPT", name = "Plain"))
        val template = documents.templates.awaitValue { list -> list.any { it.businessId == "biz-doc" } }.last()

        // A template id that does not exist must produce no generated document; the final list
        // holding only R-2 confirms it.
        documents.generateDocument("biz-doc", "RECEIPT", stored.id, "no-such-template", referenceId = "R-1")
        // Waiting for isLoading to drop, plus a short delay, lets the failed call settle first, so
        // lastGenerated can only come from R-2.
        documents.isLoading.awaitValue { !it }
        delay(100)
        documents.generateDocument("biz-doc", "RECEIPT", stored.id, template.id, referenceId = "R-2")
        assertEquals("R-2", documents.lastGenerated.awaitValue { it != null }?.referenceId)
        documents.fetchAllGenerated("biz-doc")
        assertEquals(listOf("R-2"), documents.generatedDocuments.awaitValue { list -> list.all { it.businessId == "biz-doc" } }.map { it.referenceId })

        documents.deleteConfig(stored.id)
        documents.configs.awaitValue { list -> list.none { it.id == stored.id } }
        // The preceding awaitValue yields a value, so Unit is needed to give the test function the
        // Unit return type a test runner expects.
        Unit
    }
}

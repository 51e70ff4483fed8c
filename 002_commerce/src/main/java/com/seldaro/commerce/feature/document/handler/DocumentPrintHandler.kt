/*
 * Turns invoice and sale-receipt data into HTML through document generators and passes that HTML
 * to a platform print service, publishing progress and outcome as state flows. The invoice and
 * receipt methods build a job name and call printDocumentAsync, which launches printDocument on a
 * background scope; a coroutine can also call printDocument directly to get the result.
 * printDocument raises isPrinting and clears lastResult, then generates and prints, and records
 * the result or ERROR. Concurrent calls on one instance share both flows, so each flow shows
 * whichever call last wrote it.
 */
package com.seldaro.commerce.feature.document.handler

import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.DocumentGenerator
import com.seldaro.commerce.feature.document.generator.InvoiceHtmlGenerator
import com.seldaro.commerce.feature.document.generator.SaleReceiptHtmlGenerator
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.commerce.feature.document.model.SaleReceiptDocumentData
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.PrintResult
import com.seldaro.printing.transport.PlatformPrintService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates document generation and printing.
 *
 * Handles HTML generation via document generators and delegates
 * to [PlatformPrintService] for the actual print operation.
 *
 * Suspend function [printDocument] is the canonical API.
 * Convenience methods handle the common Invoice/Receipt flows.
 */
class DocumentPrintHandler {

    /**
     * SupervisorJob keeps one failing print coroutine from cancelling the scope or other print
     * jobs, and exceptions that escape are sent to the logging handler.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + SeldaroScope.loggingExceptionHandler("DocumentPrintHandler")
    )

    /**
     * Resolved from Koin on the first print rather than at construction.
     */
    private val printService: PlatformPrintService by lazy {
        SeldaroKoin.get()
    }

    // ══════════════════════════════════════════════════════════════
    // State
    // ══════════════════════════════════════════════════════════════

    private val _isPrinting = MutableStateFlow(false)
    /**
     * True from the start of printDocument until its finally block runs.
     */
    val isPrinting: StateFlow<Boolean> = _isPrinting.asStateFlow()

    /**
     * Null before any print and while a print runs; otherwise it holds the last recorded outcome.
     */
    private val _lastResult = MutableStateFlow<PrintResult?>(null)
    val lastResult: StateFlow<PrintResult?> = _lastResult.asStateFlow()

    // ══════════════════════════════════════════════════════════════
    // Generators
    // ══════════════════════════════════════════════════════════════

    private val invoiceGenerator = InvoiceHtmlGenerator()
    private val saleReceiptGenerator = SaleReceiptHtmlGenerator()

    // ══════════════════════════════════════════════════════════════
    // Convenience Methods
    // ══════════════════════════════════════════════════════════════

    /**
     * Print an invoice document.
     * Launches printing asynchronously in a CoroutineScope.
     */
    fun printInvoice(
        data: InvoiceDocumentData,
        config: DocumentConfig = DocumentConfig(),
    ) {
        // For example, invoice id 42 gives the job name "Invoice_42".
        val jobName = "Invoice_${data.invoice.invoiceId}"
        printDocumentAsync(invoiceGenerator, data, config, jobName)
    }

    /**
     * Print a sale receipt.
     * Launches printing asynchronously in a CoroutineScope.
     */
    fun printSaleReceipt(
        data: SaleReceiptDocumentData,
        config: DocumentConfig = DocumentConfig(),
    ) {
        val jobName = "Receipt_${data.receiptNumber}"
        printDocumentAsync(saleReceiptGenerator, data, config, jobName)
    }

    /**
     * Launch printing asynchronously in background scope.
     */
    fun <T> printDocumentAsync(
        generator: DocumentGenerator<T>,
        data: T,
        config: DocumentConfig,
        jobName: String,
    ) {
        // Fire-and-forget: the returned PrintResult is dropped, so callers watch lastResult
        // instead.
        scope.launch {
            printDocument(generator, data, config, jobName)
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Canonical Suspend API
    // ══════════════════════════════════════════════════════════════

    /**
     * Generate HTML document via the generator and send to print service.
     */
    suspend fun <T> printDocument(
        generator: DocumentGenerator<T>,
        data: T,
        config: DocumentConfig,
        jobName: String,
    ): PrintResult {
        _isPrinting.value = true
        // Cleared so observers do not take the previous job's outcome for this one.
        _lastResult.value = null

        return try {
            val html = generator.generateHtml(data, config)
            val result = printService.printHtml(html, jobName)
            _lastResult.value = result
            result
        } catch (e: Exception) {
            // Cancellation is rethrown so it reaches the coroutine machinery instead of being
            // logged and stored as ERROR.
            if (e is CancellationException) throw e
            SeldaroLogger.e("DocumentPrintHandler", "Print failed: ${e.message}", e)
            val errorResult = PrintResult.ERROR
            _lastResult.value = errorResult
            errorResult
        } finally {
            // In finally, so the flag drops after success, failure and cancellation alike.
            _isPrinting.value = false
        }
    }

    companion object {
        /**
         * Gets the handler from the Koin container instead of constructing a new one.
         */
        fun shared(): DocumentPrintHandler = SeldaroKoin.get()
    }
}

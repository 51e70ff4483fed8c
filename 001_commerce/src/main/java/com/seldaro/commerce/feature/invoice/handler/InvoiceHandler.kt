package com.seldaro.commerce.feature.invoice.handler

import com.seldaro.commerce.feature.invoice.repository.IInvoiceRepository
import com.seldaro.commerce.feature.invoice.viewModel.InvoiceViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.handler.DomainHandler

/**
 * Handler orchestrating invoice domain operations.
 */
class InvoiceHandler : DomainHandler<InvoiceViewModel>() {
    val repository: IInvoiceRepository = SeldaroKoin.get<IInvoiceRepository>()

    /**
     * Callback for the response to creating a new customer invoice.
     */
    var onCreateNewCustomerInvoiceResponse: ((CustomerInvoice) -> Unit)? = null

    /**
     * Callback triggered when a single invoice is retrieved.
     */
    var onRetriveSingleInvoiceCallBack: ((CustomerInvoice, Customer, Business) -> Unit)? = null

    /**
     * Invoice number stored on the handler.
     */
    var invoiceNumber: Long = 0L

    /**
     * Filters invoices by customer name, invoice number, mobile and final price, ignoring case.
     */
    fun filterInvoices(invoices: List<CustomerInvoice>, query: String): List<CustomerInvoice> {
        // Only a truly empty query skips filtering. A whitespace-only query is still matched
        // literally.
        if (query.isEmpty()) return invoices
        return invoices.filter {
            // Numbers are matched as substrings of their text, so the query "12" matches invoice
            // 1205.
            it.customerName.contains(query, ignoreCase = true) ||
                it.invoiceNumber.toString().contains(query, ignoreCase = true) ||
                it.mobile.contains(query, ignoreCase = true) ||
                it.finalPrice.toString().contains(query, ignoreCase = true)
        }
    }

    /**
     * Parses an invoice id, returning 0 when it is not a valid number.
     */
    fun resolveInvoiceId(rawId: String): Long = try {
        // No trimming is done, so " 5" falls through to 0. A leading sign is accepted, so "-5"
        // parses to -5.
        rawId.toLong()
    } catch (e: NumberFormatException) {
        // An input of "0" also gives 0, so callers cannot tell invalid input from a real zero.
        0L
    }

    companion object {
        fun shared(): InvoiceHandler = SeldaroKoin.get<InvoiceHandler>()
    }
}

/*
 * Declares invoice, sale and search-query state as read-only StateFlows. Each flow is paired with
 * a suspend emit function that replaces its whole value, so readers collect the flows and writers
 * go through the emit calls.
 */
package com.seldaro.commerce.feature.invoice.repository

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.coroutines.flow.StateFlow

interface IInvoiceRepository {

    val allCustomerInvoice: StateFlow<List<CustomerInvoice>>
    suspend fun emitAllCustomerInvoice(value: List<CustomerInvoice>)

    val allInvoice: StateFlow<List<CustomerInvoice>>
    suspend fun emitAllInvoice(value: List<CustomerInvoice>)

    /**
     * Kept apart from allCustomerInvoice so both lists can be held at the same time.
     */
    val unFilteredCustomerInvoice: StateFlow<List<CustomerInvoice>>
    suspend fun emitUnFilteredCustomerInvoice(value: List<CustomerInvoice>)

    /**
     * Null when no single invoice is set.
     */
    val customerInvoice: StateFlow<CustomerInvoice?>
    suspend fun emitCustomerInvoice(value: CustomerInvoice?)

    val allSales: StateFlow<List<Sale>>
    suspend fun emitAllSales(value: List<Sale>)

    val searchQuery : StateFlow<String>
    suspend fun emitSearchQuery(value: String)
}

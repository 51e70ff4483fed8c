/*
 * Keeps invoice, sale and search-query state in memory, with one MutableStateFlow per value, each
 * exposed as a read-only StateFlow. Writers replace whole values through the emit functions. A
 * StateFlow keeps only its latest value and skips an update equal to the current one, so emitting
 * an equal list does not notify collectors. clear() puts every flow back to its starting value.
 */
package com.seldaro.commerce.feature.invoice.repository

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.sale.model.Sale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InvoiceRepository : IInvoiceRepository {

    /**
     * Starts as an empty list. The public property is the same object typed as StateFlow, so
     * callers change it only through emitAllCustomerInvoice.
     */
    private val _allCustomerInvoiceLiveData = MutableStateFlow<List<CustomerInvoice>>(mutableListOf())
    override val allCustomerInvoice: StateFlow<List<CustomerInvoice>> = _allCustomerInvoiceLiveData
    override suspend fun emitAllCustomerInvoice(value: List<CustomerInvoice>) {
        // emit on a MutableStateFlow does not suspend. It sets the value, and collectors see only
        // the newest value if several arrive quickly.
        _allCustomerInvoiceLiveData.emit(value)
    }


    private val _allInvoiceState = MutableStateFlow<List<CustomerInvoice>>(mutableListOf())
    override val allInvoice: StateFlow<List<CustomerInvoice>> = _allInvoiceState
    override suspend fun emitAllInvoice(value: List<CustomerInvoice>) {
        _allInvoiceState.emit(value)
    }

    private val _unFilteredCustomerInvoiceLiveData = MutableStateFlow<List<CustomerInvoice>>(mutableListOf())
    override val unFilteredCustomerInvoice: StateFlow<List<CustomerInvoice>> = _unFilteredCustomerInvoiceLiveData
    override suspend fun emitUnFilteredCustomerInvoice(value: List<CustomerInvoice>) {
        _unFilteredCustomerInvoiceLiveData.emit(value)
    }

    /**
     * Null until an invoice is emitted and again after clear().
     */
    private val _customerInvoiceLiveData = MutableStateFlow<CustomerInvoice?>(null)
    override val customerInvoice: StateFlow<CustomerInvoice?> = _customerInvoiceLiveData
    override suspend fun emitCustomerInvoice(value: CustomerInvoice?) {
       _customerInvoiceLiveData.emit(value)
    }

    private val _allSalesLiveData = MutableStateFlow<List<Sale>>(mutableListOf())
    override val allSales: StateFlow<List<Sale>> = _allSalesLiveData
    override suspend fun emitAllSales(value: List<Sale>) {
        _allSalesLiveData.emit(value)
    }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = _searchQueryState
    override suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    /**
     * Assigns value directly rather than calling emit, so this can run outside a coroutine. The
     * flows are independent, so the order of the resets does not matter.
     */
    fun clear() {
        _allCustomerInvoiceLiveData.value = mutableListOf()
        _allInvoiceState.value = mutableListOf()
        _unFilteredCustomerInvoiceLiveData.value = mutableListOf()
        _customerInvoiceLiveData.value = null
        _allSalesLiveData.value = mutableListOf()
        _searchQueryState.value = ""
    }
}

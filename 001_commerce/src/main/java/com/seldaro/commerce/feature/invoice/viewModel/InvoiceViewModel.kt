/*
 * Presents one business's invoices to the UI by combining three sources: the local invoice table,
 * network calls through InvoiceNetwork, and a shared repository whose StateFlows the screen
 * observes. Network results are written to the table and then read back, so most list changes
 * reach the UI through loadFromStorage. That method sorts by invoice number and emits both the
 * full list and the displayed list. Search narrows the full list into the displayed list without
 * touching storage. Paging state lives here and only loadMore advances it.
 */
package com.seldaro.commerce.feature.invoice.viewModel

import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.invoice.repository.IInvoiceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.invoice.network.RetrieveInvoiceRequest
import com.seldaro.core.feature.invoice.network.RetrieveSingleInvoiceRequest
import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.invoice.InvoiceDatabaseTable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

class InvoiceViewModel(val business: Business) : AppViewModel() {

    /**
     * Both are resolved from the global Koin container at construction, so they must be registered
     * before this view model is created. The repository's flows hold all the state the methods
     * below read and write.
     */
    private val repository: IInvoiceRepository = KoinPlatform.getKoin().get()
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()

    private val handler: InvoiceHandler = InvoiceHandler.shared()

    /**
     * Index of the last page appended by loadMore. It starts at 0, so the first loadMore asks for
     * page 1, and fetchAllInvoice never rewinds it.
     */
    private val _currentPage = MutableStateFlow(0)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    /**
     * Turns false only when a page comes back empty; nothing in this class sets it back to true.
     */
    private val _hasMorePages = MutableStateFlow(true)
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()

    /**
     * Stops loadMore from starting a second request while one is in flight; it is cleared as soon
     * as the response arrives, before the payload is checked.
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    fun getCustomerInvoice(): StateFlow<CustomerInvoice?> = repository.customerInvoice
    fun getAllCustomerInvoice(): StateFlow<List<CustomerInvoice>> = repository.allCustomerInvoice
    fun getAllInvoice(): StateFlow<List<CustomerInvoice>> = repository.allInvoice
    fun getUnFilteredCustomerInvoice(): StateFlow<List<CustomerInvoice>> = repository.unFilteredCustomerInvoice
    fun getAllSalesLiveData(): StateFlow<List<Sale>> = repository.allSales
    fun getSearchQuery(): StateFlow<String> = repository.searchQuery

    fun setSelectedInvoice(invoice: CustomerInvoice) {
        // The selection is emitted from a launched coroutine, so it may not be visible yet when
        // this returns.
        scope.launch {
            repository.emitCustomerInvoice(invoice)
        }
    }

    /**
     * The query flow is updated asynchronously while filtering runs at once, so performSearch
     * works on the passed value rather than reading repository.searchQuery.
     */
    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    /**
     * Each non-empty query filters the full list snapshot taken at call time, not the previous
     * result; typing "A" then "AB" filters the same full list twice. An empty query restores the
     * full list and then reloads it from storage.
     */
    override fun performSearch(value: String) {
        if (value.isEmpty()) {
            scope.launch {
                repository.emitAllInvoice(getAllCustomerInvoice().value)
            }
            loadFromStorage()
        } else {
            val filtered = handler.filterInvoices(getAllCustomerInvoice().value, value)
            scope.launch {
                repository.emitAllInvoice(filtered)
            }
        }
    }

    /**
     * Shows cached invoices first, then retrieves all invoices for the business and the selected
     * store. A non-null payload goes straight to the displayed list, and the later storage reload
     * replaces both lists with the sorted table contents.
     */
    fun fetchAllInvoice() {
        loadFromStorage()
        startLoading()

        val storeId = storeRepository.selectedStore.value.id
        val request = RetrieveInvoiceRequest(business.id, storeId, "")

        scope.launch {
            InvoiceNetwork.shared().retrieve(request) { response ->
                stopLoading()
                scope.launch {
                    val payload = response?.payload
                    if (payload != null) {
                        repository.emitAllInvoice(payload)
                    } else {
                        SeldaroLogger.e("InvoiceViewModel", "fetchAllInvoice: null response or payload")
                    }
                    // Called even when the payload is null, so the completion's reload still runs
                    // after a failed response.
                    InvoiceDatabaseTable().insert(response?.payload) {
                        loadFromStorage()
                    }
                }
            }
        }
    }

    /**
     * Follows the same path through retrieveInvoice but reports only the outcome: the callback
     * gets null on success and the error otherwise. Nothing from the response is emitted directly.
     */
    fun fetchAllInvoice(callback: (String?) -> Unit) {
        loadFromStorage()
        startLoading()

        val storeId = storeRepository.selectedStore.value.id
        val request = RetrieveInvoiceRequest(business.id, storeId, "")

        scope.launch {
            InvoiceNetwork.shared().retrieveInvoice(request) { response, error ->
                stopLoading()
                scope.launch {
                    callback(if (response != null) null else error)
                    InvoiceDatabaseTable().insert(response?.payload) {
                        loadFromStorage()
                    }
                }
            }
        }
    }

    fun loadMore() {
        if (!_hasMorePages.value || _isLoadingMore.value) return
        _isLoadingMore.value = true

        // Worked example: after two successful pages currentPage is 2, so this requests page 3
        // with 50 items.
        val nextPage = _currentPage.value + 1
        val storeId = storeRepository.selectedStore.value.id
        val request = RetrieveInvoiceRequest(business.id, storeId, "", nextPage, 50)

        scope.launch {
            InvoiceNetwork.shared().fetchPaginated(request) { response ->
                _isLoadingMore.value = false
                val payload = response?.payload
                // An empty page ends paging. A failed request or null payload leaves paging on, so a
                // later call can retry the same page.
                if (payload == null) {
                    SeldaroLogger.e("InvoiceViewModel", "loadMore page=$nextPage: null response or payload")
                } else if (payload.isEmpty()) {
                    _hasMorePages.value = false
                    SeldaroLogger.d("InvoiceViewModel", "loadMore page=$nextPage: no more data")
                } else {
                    _currentPage.value = nextPage
                    scope.launch {
                        // New items are appended to the current list, skipping invoices whose id
                        // is already in it.
                        val currentData = repository.allCustomerInvoice.value.toMutableList()
                        val existingIds = currentData.mapNotNull { it.id }.toSet()
                        // An invoice with a null id cannot be matched against existing ids, so it
                        // is always added.
                        currentData.addAll(payload.filter { it.id == null || it.id !in existingIds })
                        repository.emitAllCustomerInvoice(currentData)
                        // The displayed list also gets the merged list, which replaces any list a
                        // search had narrowed it to.
                        repository.emitAllInvoice(currentData)
                        // Saved without a reload, so the appended order is not replaced by the
                        // sorted storage order.
                        InvoiceDatabaseTable().insert(payload) {}
                    }
                }
            }
        }
    }

    /**
     * A non-numeric id leaves invoiceId at 0, which skips the network request and stops loading.
     * For example, "1024" matches stored invoiceNumber 1024 or id "1024" and then requests invoice
     * 1024, while "abc" only matches stored id "abc".
     */
    fun fetchSingleInvoice(id: String) {
        var invoiceId = 0L
        try {
            invoiceId = id.toLong()
        } catch (e: Exception) {
            // Cancellation is rethrown instead of being swallowed together with the parse failure.
            if (e is CancellationException) throw e
        }
        loadFromStorage(invoiceId, id)
        startLoading()

        if (invoiceId > 0) {
            val request = RetrieveSingleInvoiceRequest(invoiceId)
            scope.launch {
                InvoiceNetwork.shared().retrieveSingle(request) { response ->
                    stopLoading()
                    val payload = response?.payload
                    if (payload != null && !payload.id.isNullOrEmpty()) {
                        scope.launch {
                            InvoiceDatabaseTable().insert(payload)
                            // This insert takes no completion callback, unlike the other paths, so
                            // the stored copy is re-read only after a fixed half-second wait.
                            delay(500)
                            loadFromStorage(invoiceId, id)
                        }
                    } else {
                        SeldaroLogger.e("InvoiceViewModel", "fetchSingleInvoice: null response or payload")
                    }
                }
            }
        } else {
            stopLoading()
        }
    }

    /**
     * Reads every stored invoice for the business and emits them to both lists, sorted ascending
     * by invoiceNumber.
     */
    private fun loadFromStorage() {
        InvoiceDatabaseTable().retrieve(business.id) { localInvoices ->
            scope.launch {
                val sorted = localInvoices.sortedBy { it.invoiceNumber }
                repository.emitAllCustomerInvoice(sorted)
                repository.emitAllInvoice(sorted)
            }
        }
    }

    /**
     * Selects the first stored invoice whose invoiceNumber equals id or, when rawId is non-empty,
     * whose id equals rawId. If nothing matches, the current selection stays unchanged.
     */
    private fun loadFromStorage(id: Long, rawId: String = "") {
        InvoiceDatabaseTable().retrieve(business.id) { localInvoices ->
            scope.launch {
                val filtered = localInvoices.filter { inv ->
                    inv.invoiceNumber == id || (rawId.isNotEmpty() && inv.id == rawId)
                }
                if (filtered.isNotEmpty()) {
                    repository.emitCustomerInvoice(filtered.first())
                }
            }
        }
    }

    /**
     * Unlike the other loaders, this one queries the table with the given id instead of
     * business.id.
     */
    fun loadForuserId(id: String) {
        InvoiceDatabaseTable().retrieve(id) { localInvoices ->
            scope.launch {
                val sorted = localInvoices.sortedBy { it.invoiceNumber }
                repository.emitAllCustomerInvoice(sorted)
                repository.emitAllInvoice(sorted)
            }
        }
    }

    /**
     * Keeps only the business's stored invoices whose customerId equals id. If none match, empty
     * lists are emitted, which clears the display.
     */
    fun loadForUserCustomer(id: String) {
        InvoiceDatabaseTable().retrieve(business.id) { localInvoices ->
            scope.launch {
                val filtered = localInvoices.filter { it.customerId == id }
                val sorted = filtered.sortedBy { it.invoiceNumber }
                repository.emitAllCustomerInvoice(sorted)
                repository.emitAllInvoice(sorted)
            }
        }
    }
}

/*
 * Fetches a further page of transactions and merges it into the view model. performLoadMore hands
 * the request to the shared network, and its callback onPageFetched clears the loading-more flag.
 * An empty page stops paging; otherwise the page number advances and the rows are appended under
 * transactionsMutex.
 */
package com.seldaro.commerce.feature.transaction.viewModel

import com.seldaro.core.feature.transaction.network.RetrieveTransactionRequest
import com.seldaro.core.feature.transaction.network.RetrieveTransactionResponse
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun TransactionViewModel.performLoadMore(request: RetrieveTransactionRequest, nextPage: Int) {
    TransactionNetwork.shared().fetchPaginated(request) { response ->
        onPageFetched(nextPage, response)
    }
}

private fun TransactionViewModel.onPageFetched(nextPage: Int, response: RetrieveTransactionResponse?) {
    // Cleared before any early return, so a null response still ends the loading state.
    _isLoadingMore.value = false

    // A failed request leaves paging on, so the next call asks for the same page again; only an
    // empty payload ends pagination.
    val payload = response?.payload ?: return
    if (payload.isEmpty()) {
        _hasMorePages.value = false
        SeldaroLogger.d(
            "TransactionViewModel",
            "loadMore page=$nextPage: no more data"
        )
    } else {
        _currentPage.value = nextPage
        // withLock suspends, so the merge runs in a coroutine launched on scope from this plain
        // callback.
        scope.launch {
            transactionsMutex.withLock {
                val existingList = _transactions.value
                val updatedList = existingList.toMutableList()
                updatedList.addAll(payload)

                _transactions.value = updatedList
                _totalAmount.value = updatedList.sumOf { it.amount }
                _transactionCount.value = updatedList.size

                updateUiState()
            }
        }
    }
}

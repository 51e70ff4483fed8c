/*
 * Stores the observed transaction, which may be null, then recomputes the combined UI state.
 */
package com.seldaro.commerce.feature.transaction.viewModel

import com.seldaro.core.feature.transaction.model.Transaction

internal fun TransactionViewModel.onTransactionObserved(transaction: Transaction?) {
    _transaction.value = transaction
    updateUiState()
}

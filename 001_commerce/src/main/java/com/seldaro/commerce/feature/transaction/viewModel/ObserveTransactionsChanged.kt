/*
 * Replaces the transaction list and derives its total and count from it, so all three agree before
 * the UI state is rebuilt.
 */
package com.seldaro.commerce.feature.transaction.viewModel

import com.seldaro.core.feature.transaction.model.Transaction

internal fun TransactionViewModel.onTransactionsObserved(transactions: List<Transaction>) {
    _transactions.value = transactions
    _totalAmount.value = transactions.sumOf { it.amount }
    _transactionCount.value = transactions.size
    updateUiState()
}

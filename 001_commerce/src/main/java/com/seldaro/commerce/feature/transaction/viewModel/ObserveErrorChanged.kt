/*
 * Stores the observed error, null included, then rebuilds the UI state.
 */
package com.seldaro.commerce.feature.transaction.viewModel

internal fun TransactionViewModel.onErrorObserved(error: String?) {
    _error.value = error
    updateUiState()
}

/*
 * Rebuilds the view model's UI state whenever the repository reports a refresh.
 */
package com.seldaro.commerce.feature.transaction.viewModel

internal fun TransactionViewModel.onRepositoryRefreshed(isLoading: Boolean) {
    updateUiState()
}

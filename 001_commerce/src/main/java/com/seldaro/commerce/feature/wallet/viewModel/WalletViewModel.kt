/*
 * Exposes wallet state to the UI and forwards wallet actions to a shared WalletHandler and its
 * repository. The wallet and wallet list come straight from repository flows. The balance is
 * mirrored into saved state by a collector started in init, and repository errors are copied into
 * a local error flow. Mutating calls clear old messages, set a loading or submitting flag, and
 * launch the repository call in scope. A finally block resets that flag. Status checks, validation
 * and sync calls are plain delegations to the handler.
 */
package com.seldaro.commerce.feature.wallet.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.wallet.handler.WalletHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.core.state.asMutableStateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * ViewModel for Wallet operations
 */
class WalletViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
) : AppViewModel(savedState) {

    /**
     * One shared handler instance backs every WalletViewModel, so all of them see the same
     * repository.
     */
    private val handler = WalletHandler.shared()
    private val repository = handler.repository

    // Repository-driven StateFlows
    val wallet: StateFlow<Wallet?> = repository.selectedBannerWallet
    val wallets: StateFlow<List<Wallet>> = repository.allWallets

    // ── Balance (kept in SeldaroSavedState) ───
    private val _balance = savedState.asMutableStateFlow("balance", 0L)
    val balance: StateFlow<Long> = _balance.asStateFlow()

    // Loading states
    private val _isCreating = MutableStateFlow(false)
    private val _isUpdating = MutableStateFlow(false)
    /** Shared submitting flag — true during any mutating (addFunds/withdraw/transfer) API call. Prevents double-tap. */
    private val _isSubmitting = MutableStateFlow(false)

    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()
    val isUpdating: StateFlow<Boolean> = _isUpdating.asStateFlow()
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    // Error handling (transient UI event, in-memory only)
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Success messages (single-use UI event, in-memory only)
    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    /**
     * The ViewModel is attached to the handler before the collectors start. Both coroutines run in
     * scope until that scope ends.
     */
    init {
        // Attach this ViewModel to the handler
        handler.attachViewModel(this)

        // Collect repository error messages into our local error StateFlow
        scope.launch {
            // Null emissions are skipped, so a repository clearing its error does not wipe the
            // local one. Only clearError or the start of a new operation resets it here.
            repository.errorMessage.collectLatest { error ->
                if (error != null) {
                    _error.value = error
                }
            }
        }

        // Collect repository balance updates and write into the saved _balance
        scope.launch {
            // If the repository emits 2500, balance becomes 2500 and that value is what saved
            // state holds afterwards.
            repository.walletBalance.collectLatest { bal ->
                _balance.value = bal
            }
        }
    }

    // MARK: - Create Wallet
    /**
     * Creates a new wallet.
     * @param customerId which customer the wallet belongs to
     * @param currency currency code
     * @param currencySymbol currency symbol to display
     */
    fun createWallet(
        userID: String,
        businessID: String,
        customerId: String,
        currency: String = "",
        currencySymbol: String = ""
    ) {
        // The flag is set on the caller's thread before the launch, so the UI sees loading at
        // once. The previous error and success messages are cleared first.
        _isCreating.value = true
        _error.value = null
        _successMessage.value = null

        scope.launch {
            try {
                repository.createWallet(userID, businessID, customerId, currency, currencySymbol)
            } finally {
                _isCreating.value = false
            }
        }
    }

    // MARK: - Retrieve Wallet
    fun retrieveWallet(
        walletID: String? = null,
        userID: String? = null,
        customerId: String? = null,
        businessID: String? = null

    ) {
        // Permission check for cash drawer access
        val authHandler = AuthHandler.shared()
        // When the permission is missing, the method only logs a warning and returns. The error
        // flow is left as it was and the handler is never called.
        if (!authHandler.hasPermission("canAccessCashDrawer")) {
            SeldaroLogger.w("WalletViewModel", "Access denied: missing canAccessCashDrawer permission")
            scope.launch {
            }
            return
        }
        _error.value = null
        handler.retrieveWallet(walletID, userID, customerId, businessID)
    }

    // MARK: - Update Wallet
    /**
     * Updates wallet properties.
     *
     * @param walletID ID of the wallet to update
     * @param balance New wallet balance (optional)
     * @param status New wallet status (optional)
     * @param currency Currency code (optional)
     * @param currencySymbol Currency symbol (optional)
     */
    fun updateWallet(
        walletID: String,
        balance: Long? = null,
        status: String? = null,
        currency: String? = null,
        currencySymbol: String? = null
    ) {
        _isUpdating.value = true
        _error.value = null
        _successMessage.value = null

        // The optional fields are passed as they are, nulls included, to repository.updateWallet.
        scope.launch {
            try {
                repository.updateWallet(walletID, balance, status, currency, currencySymbol)
            } finally {
                _isUpdating.value = false
            }
        }
    }

    // MARK: - Delete Wallet
    fun deleteWallet(walletID: String) {
        // Deletion has no loading flag and returns nothing. Any change is seen only through the
        // exposed flows.
        _error.value = null
        _successMessage.value = null

        handler.deleteWallet(walletID)
    }

    fun getBalance(walletID: String) {
        _error.value = null
        handler.getBalance(walletID)
    }

    // MARK: - Wallet Operations
    fun addFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        // Amount validation runs before the double-tap guard. An invalid amount therefore sets
        // "Invalid amount" even while another submit is in flight.
        if (!handler.validateAmount(amount)) { _error.value = "Invalid amount"; return }
        if (_isSubmitting.value) return  // double-tap guard

        _error.value = null
        _successMessage.value = null
        // The flag is set before the coroutine starts, so a second tap on the same thread returns
        // early at the guard above.
        _isSubmitting.value = true

        scope.launch {
            try {
                repository.addFunds(walletID, amount, description, reference)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    fun withdrawFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        if (!handler.validateAmount(amount)) { _error.value = "Invalid amount"; return }
        // Eligibility is checked against the handler's current data before any request is sent.
        // One message covers both a short balance and an inactive wallet.
        if (!handler.canWithdrawFunds(walletID, amount)) {
            _error.value = "Insufficient balance or wallet not active"
            return
        }
        if (_isSubmitting.value) return  // double-tap guard

        _error.value = null
        _successMessage.value = null
        _isSubmitting.value = true

        scope.launch {
            try {
                repository.withdrawFunds(walletID, amount, description, reference)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    fun transferFunds(fromWalletID: String, toWalletID: String, amount: Long, description: String = "") {
        if (!handler.validateAmount(amount)) { _error.value = "Invalid amount"; return }
        // Only the source wallet is checked here. The destination ID is passed on without
        // validation.
        if (!handler.canTransferFunds(fromWalletID, amount)) {
            _error.value = "Insufficient balance or wallet not active"
            return
        }
        if (_isSubmitting.value) return  // double-tap guard

        _error.value = null
        _successMessage.value = null
        _isSubmitting.value = true

        scope.launch {
            try {
                repository.transferFunds(fromWalletID, toWalletID, amount, description)
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    // MARK: - Computed Properties
    fun getCurrentWallet(): Wallet? {
        // Each call asks the handler again, and nothing is cached in this ViewModel.
        return handler.getCurrentWallet()
    }

    fun getCurrentBalance(): Long {
        return handler.getCurrentBalance()
    }

    // MARK: - Clear State
    fun clearError() {
        // Both the local flow and the handler's error are cleared. Clearing only the local one
        // would leave the handler's error in place.
        _error.value = null
        handler.clearError()
    }

    fun clearSuccessMessage() {
        _successMessage.value = null
    }

    // MARK: - Wallet Status Checks
    fun canWithdrawFunds(walletID: String, amount: Long): Boolean {
        // These checks return the handler's answer directly. They let the UI disable actions ahead
        // of time, using the same rules withdrawFunds and transferFunds apply.
        return handler.canWithdrawFunds(walletID, amount)
    }

    fun canTransferFunds(fromWalletID: String, amount: Long): Boolean {
        return handler.canTransferFunds(fromWalletID, amount)
    }

    fun getWalletStatus(walletID: String): String? {
        return handler.getWalletStatus(walletID)
    }

    fun isWalletActive(walletID: String): Boolean {
        return handler.isWalletActive(walletID)
    }

    fun isWalletSuspended(walletID: String): Boolean {
        return handler.isWalletSuspended(walletID)
    }

    fun isWalletClosed(walletID: String): Boolean {
        return handler.isWalletClosed(walletID)
    }

    // MARK: - Validation
    fun validateAmount(amount: Long): Boolean {
        // The same check gates addFunds, withdrawFunds and transferFunds before any submit.
        return handler.validateAmount(amount)
    }

    fun validateWalletID(walletID: String): Boolean {
        return handler.validateWalletID(walletID)
    }

    fun validateCurrency(currency: String): Boolean {
        return handler.validateCurrency(currency)
    }

    // MARK: - Sync Operations
    fun syncWalletData() {
        // Both sync calls are fire-and-forget delegations, and their results surface only through
        // the repository flows.
        handler.syncWalletData()
    }

    fun refreshWalletBalance() {
        handler.refreshWalletBalance()
    }

    // MARK: - UI State Data Class
    data class WalletUiState(
        val wallet: Wallet? = null,
        val wallets: List<Wallet> = emptyList(),
        val balance: Long = 0L,
        val isLoading: Boolean = false,
        val isCreating: Boolean = false,
        val isUpdating: Boolean = false,
        val error: String? = null,
        val successMessage: String? = null
    ) {
        /**
         * These are computed on every read from the fields of the copy. For example, isCreating =
         * true with isLoading = false still makes isAnyLoading true. isAnyLoading does not include
         * the ViewModel's isSubmitting flag.
         */
        val hasWallet: Boolean get() = wallet != null
        val hasWallets: Boolean get() = wallets.isNotEmpty()
        val hasError: Boolean get() = error != null
        val hasSuccessMessage: Boolean get() = successMessage != null
        val isAnyLoading: Boolean get() = isLoading || isCreating || isUpdating
    }
}

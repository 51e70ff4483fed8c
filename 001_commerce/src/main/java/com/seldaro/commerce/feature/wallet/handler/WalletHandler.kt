package com.seldaro.commerce.feature.wallet.handler

import com.seldaro.commerce.feature.wallet.repository.WalletRepository
import com.seldaro.commerce.feature.wallet.viewModel.WalletViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.feature.wallet.network.RetrieveWalletResponse
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

/**
 * Handler for high-level wallet operations
 * Extends DomainHandler for view model management
 * Separates business logic from view models
 */
class WalletHandler : DomainHandler<WalletViewModel>() {

    /**
     * This is resolved from Koin when the handler is constructed, so the repository binding must
     * already be registered by then.
     */
    val repository: WalletRepository = SeldaroKoin.get<WalletRepository>()
    /**
     * Every operation below launches on this one scope, which belongs to this handler instance.
     */
    private val scope = SeldaroScope.create()
    
    /**
     * Provides the shared instance of WalletHandler resolved through Koin
     */
    companion object {
        /**
         * Get the shared application instance of the wallet handler
         */
        fun shared(): WalletHandler = SeldaroKoin.get<WalletHandler>()
    }
    
    // MARK: - ViewModel Management
    
    /**
     * Attach a view model to this handler
     * @param viewModel The view model to attach
     */
    fun attachViewModel(viewModel: WalletViewModel) {
        this.setup(viewModel)
    }

    // MARK: - Wallet Operations

    /**
     * Create a new wallet
     * @param userID User ID for the wallet
     * @param businessID Business ID for the wallet
     * @param customerId Customer ID for the wallet
     * @param currency Currency for the wallet (optional)
     * @param currencySymbol Currency symbol for the wallet (optional)
     */
    fun createWallet(
        userID: String,
        businessID: String,
        customerId: String,
        currency: String ="",
        currencySymbol: String = ""
    ) {
        // Fire-and-forget: this returns before the repository call finishes, and the caller gets
        // no result back.
        scope.launch {
            repository.createWallet(
                userID,
                businessID,
                customerId,
                currency,
                currencySymbol
            )
        }
    }

    /**
     * Retrieve wallet details
     * @param walletID Wallet ID (optional)
     * @param userID User ID (optional)
     * @param customerId Customer ID (optional)
     * @param businessID Business ID (optional)
     */
    fun retrieveWallet(
        walletID: String? = null,
        userID: String? = null,
        customerId: String? = null,
        businessID: String? = null
    ) {
        scope.launch {
            repository.retrieveWallet(
            walletID,
            userID,
            customerId,
            businessID
            )
        }
    }

    /**
     * Retrieve all wallets
     * @param userID User ID (optional)
     * @param customerId Customer ID (optional)
     * @param businessID Business ID (optional)
     * @param callback Callback for async response
     */
    fun retrieveAllWallet(
        userID: String? = null,
        customerId: String? = null,
        businessID: String? = null,
        callback: (RetrieveWalletResponse?, String) -> Unit = { _, _ -> }
    ) {
        // The callback is passed through unchanged. The default lambda discards both the response
        // and the message.
        scope.launch {
            repository.retrieveAllWallet(userID, customerId, businessID, callback)
        }
    }

    /**
     * Retrieve business wallet
     * @param business Business instance
     * @param callback Callback for async response
     */
    fun retrieveBusinessWallet(
        business: Business,
        callback: (RetrieveWalletResponse?, String) -> Unit = { _, _ -> }
    ) {
        scope.launch {
            repository.retrieveBusinessWallet(business, callback)
        }
    }

    /**
     * Update wallet
     * @param walletID Wallet ID
     * @param balance New balance (optional)
     * @param status New status (optional)
     * @param currency New currency (optional)
     * @param currencySymbol New currency symbol (optional)
     */
    fun updateWallet(
        walletID: String,
        balance: Long? = null,
        status: String? = null,
        currency: String? = null,
        currencySymbol: String? = null
    ) {
        scope.launch {
            repository.updateWallet(
            walletID,
            balance,
            status,
            currency,
            currencySymbol
            )
        }
    }

    /**
     * Delete wallet
     * @param walletID Wallet ID
     */
    fun deleteWallet(
        walletID: String
    ) {
        scope.launch {
            repository.deleteWallet(walletID)
        }
    }

    /**
     * Get wallet balance
     * @param walletID Wallet ID
     */
    fun getBalance(
        walletID: String
    ) {
        scope.launch {
            repository.getBalance(walletID)
        }
    }

    /**
     * Add funds to wallet
     * @param walletID Wallet ID
     * @param amount Amount to add
     * @param description Transaction description (optional)
     * @param reference Transaction reference (optional)
     */
    fun addFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        scope.launch {
            repository.addFunds(walletID, amount, description, reference)
        }
    }

    /**
     * Withdraw funds from wallet
     * @param walletID Wallet ID
     * @param amount Amount to withdraw
     * @param description Transaction description (optional)
     * @param reference Transaction reference (optional)
     */
    fun withdrawFunds(walletID: String, amount: Long, description: String = "", reference: String = "") {
        scope.launch {
            repository.withdrawFunds(walletID, amount, description, reference)
        }
    }

    /**
     * Transfer funds between wallets
     * @param fromWalletID Source wallet ID
     * @param toWalletID Destination wallet ID
     * @param amount Amount to transfer
     * @param description Transaction description (optional)
     */
    fun transferFunds(fromWalletID: String, toWalletID: String, amount: Long, description: String = "") {
        // No canTransferFunds or validateAmount call happens here. Callers that need those checks
        // must run them first.
        scope.launch {
            repository.transferFunds(fromWalletID, toWalletID, amount, description)
        }
    }

    // MARK: - Wallet State Operations

    /**
     * Get current wallet
     * @return Current wallet or null
     */
    fun getCurrentWallet(): Wallet? {
        // This is a synchronous read of repository state. It stays unchanged until a launched
        // retrieve or update has completed.
        return repository.getCurrentWallet()
    }

    /**
     * Get current wallet balance
     * @return Current wallet balance
     */
    fun getCurrentBalance(): Long {
        return repository.getCurrentBalance()
    }

    /**
     * Clear error state
     */
    fun clearError() {
        repository.clearError()
    }

    // MARK: - Wallet Business Logic

    /**
     * Check if user can withdraw from wallet
     * @param walletID Wallet ID
     * @param amount Amount to withdraw
     * @return True if user can withdraw
     */
    fun canWithdrawFunds(walletID: String, amount: Long): Boolean {
        // Only the cached current wallet is consulted, so any other walletID gives false even if
        // that wallet exists. The amount is not range-checked here (validateAmount does that), and
        // a balance exactly equal to the amount passes. Status is matched by its lowercased enum
        // name.
        val wallet = getCurrentWallet() ?: return false
        return wallet.id == walletID && 
               wallet.balance >= amount && 
               wallet.status.name.lowercase() == "active"
    }

    /**
     * Check if user can transfer between wallets
     * @param fromWalletID Source wallet ID
     * @param amount Amount to transfer
     * @return True if user can transfer
     */
    fun canTransferFunds(fromWalletID: String, amount: Long): Boolean {
        // Only the source wallet is checked, and only if it is the cached current wallet. The
        // destination wallet is never looked at.
        val wallet = getCurrentWallet() ?: return false
        return wallet.id == fromWalletID && 
               wallet.balance >= amount && 
               wallet.status.name.lowercase() == "active"
    }

    /**
     * Get wallet status
     * @param walletID Wallet ID
     * @return Wallet status string or null
     */
    fun getWalletStatus(walletID: String): String? {
        // Null has two causes: no wallet is cached, or the cached wallet has a different ID. So
        // isWalletActive, isWalletSuspended and isWalletClosed all return false for any wallet
        // that is not current.
        val wallet = getCurrentWallet() ?: return null
        return if (wallet.id == walletID) wallet.status.name.lowercase() else null
    }

    /**
     * Check if wallet is active
     * @param walletID Wallet ID
     * @return True if wallet is active
     */
    fun isWalletActive(walletID: String): Boolean {
        return getWalletStatus(walletID) == "active"
    }

    /**
     * Check if wallet is suspended
     * @param walletID Wallet ID
     * @return True if wallet is suspended
     */
    fun isWalletSuspended(walletID: String): Boolean {
        return getWalletStatus(walletID) == "suspended"
    }

    /**
     * Check if wallet is closed
     * @param walletID Wallet ID
     * @return True if wallet is closed
     */
    fun isWalletClosed(walletID: String): Boolean {
        return getWalletStatus(walletID) == "closed"
    }

    // MARK: - Wallet Validation

    /**
     * Validate wallet amount
     * @param amount Amount to validate
     * @return True if valid
     */
    fun validateAmount(amount: Long): Boolean {
        // Zero and negative amounts are rejected. For example, 1 is valid and 0 is not.
        return amount > 0
    }

    /**
     * Validate wallet ID
     * @param walletID Wallet ID to validate
     * @return True if valid
     */
    fun validateWalletID(walletID: String): Boolean {
        // Only the empty string is rejected, so a whitespace-only ID still passes.
        return walletID.isNotEmpty()
    }

    /**
     * Validate currency
     * @param currency Currency code to validate
     * @return True if valid
     */
    fun validateCurrency(currency: String): Boolean {
        // The length check alone implies non-empty. "USD" passes, while "US" and "USDT" fail.
        // Letter case and content are not checked, so "123" also passes.
        return currency.isNotEmpty() && currency.length == 3
    }

    // MARK: - Wallet Error Handling

    /**
     * Handle wallet error
     * @param error Error message
     */
    fun handleError(error: String) {
        // The repository error is cleared before logging, so afterwards the message survives only
        // in the log.
        repository.clearError()
        SeldaroLogger.e("WalletHandler", "Wallet error: $error")
    }

    /**
     * Sync wallet data
     */
    fun syncWalletData() {
        val wallet = getCurrentWallet()
        wallet?.let {
            // This does nothing when no wallet is cached. It refetches by wallet ID only, leaving
            // the other filters null.
            retrieveWallet(walletID = it.id)
        }
    }

    /**
     * Refresh wallet balance
     */
    fun refreshWalletBalance() {
        val wallet = getCurrentWallet()
        wallet?.let {
            // This does nothing when no wallet is cached. Like getBalance, it launches and returns
            // immediately.
            getBalance(it.id)
        }
    }
}

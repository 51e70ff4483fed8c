/*
 * Keeps client-side wallet state in sync with the wallet network service and mirrors money
 * movements into a local ledger. Each operation raises the loading flag, clears the last error and
 * sends a request through the shared WalletNetwork. Its result callback then either copies the
 * returned wallet or wallets into the exposed StateFlows or stores an error message, and finally
 * lowers the loading flag. Add, withdraw and transfer also write a ledger entry on a background
 * scope. That entry reads the selected wallet, so each of those callbacks must set that wallet
 * before it records the entry.
 */
package com.seldaro.commerce.feature.wallet.repository

import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.feature.wallet.network.AddFundsRequest
import com.seldaro.core.feature.wallet.network.CreateWalletRequest
import com.seldaro.core.feature.wallet.network.DeleteWalletRequest
import com.seldaro.core.feature.wallet.network.GetBalanceRequest
import com.seldaro.core.feature.wallet.network.RetrieveAllWalletRequest
import com.seldaro.core.feature.wallet.network.RetrieveBusinessWalletRequest
import com.seldaro.core.feature.wallet.network.RetrieveWalletRequest
import com.seldaro.core.feature.wallet.network.RetrieveWalletResponse
import com.seldaro.core.feature.wallet.network.TransferFundsRequest
import com.seldaro.core.feature.wallet.network.UpdateWalletRequest
import com.seldaro.core.feature.wallet.network.WalletNetwork
import com.seldaro.core.feature.wallet.network.WithdrawFundsRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A repository for managing wallet operations.
 */
class WalletRepository(
    private val ledger: LedgerRepository = LedgerRepository(),
) {

    // region State Properties
    val selectedBannerWallet: StateFlow<Wallet?>
        /**
         * Explicit backing field: callers see a read-only StateFlow while this class writes the
         * MutableStateFlow directly; starts as null until a create, retrieve or update callback
         * supplies a wallet.
         */
        field = MutableStateFlow<Wallet?>(null)

    val allWallets: StateFlow<List<Wallet>>
        /**
         * Replaced wholesale by the retrieve calls; create, update and delete leave this list as
         * it is.
         */
        field = MutableStateFlow(emptyList<Wallet>())

    val walletBalance: StateFlow<Long>
        /**
         * Balance as a Long, copied from the payload wallet's balance by update, getBalance and
         * the three fund operations; reset to 0 on delete or clear.
         */
        field = MutableStateFlow(0L)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    // endregion

    // region Network
    private val network = WalletNetwork.shared()
    // endregion

    // region Operations
    suspend fun createWallet(
        userId: String,
        businessId: String,
        customerId: String,
        currency: String = "",
        currencySymbol: String = ""
    ) {
        // Loading is set true here but reset only inside the network callback, so it stays true
        // until that callback runs.
        _isLoading.value = true
        _errorMessage.value = null

        val req = CreateWalletRequest(
            userId = userId,
            businessId = businessId,
            customerId = customerId,
            currencyCode = currency,
            currencySymbol = currencySymbol
        )
        // Only a non-null response with success true counts as success; a null response takes the
        // error branch with the fallback text.
        network.create(req) { res ->
            if (res?.success == true) {
                res.payload?.let {
                    // The new wallet becomes the selected wallet but is not appended to
                    // allWallets.
                    selectedBannerWallet.value = it
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to create wallet"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun retrieveWallet(
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = RetrieveWalletRequest(
            walletId = walletId,
            userId = userId,
            customerId = customerId,
            businessId = businessId
        )
        network.retrieve(req) { res ->
            if (res?.success == true) {
                // The selected wallet is the first in the returned list, so an empty list sets it
                // to null while allWallets becomes empty.
                res.payload?.let { wallets ->
                    selectedBannerWallet.value = wallets.firstOrNull()
                    allWallets.value = wallets
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to retrieve wallet"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun retrieveAllWallet(
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        callback: (RetrieveWalletResponse?, String) -> Unit = { _, _ -> }
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = RetrieveAllWalletRequest(
            userId = userId,
            customerId = customerId,
            businessId = businessId
        )
        // Unlike retrieveWallet, this callback also receives an error string, which is passed on
        // with null turned into an empty string.
        network.retrieveAll(req) { res, err ->
            if (res?.success == true) {
                res.payload?.let { wallets ->
                    selectedBannerWallet.value = wallets.firstOrNull()
                    allWallets.value = wallets
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to retrieve wallet"
            }

            _isLoading.value = false
            // The caller's callback runs after the StateFlows are updated, so it sees the new
            // wallets and loading already false.
            callback(res, err ?: "")
        }
    }
    
    suspend fun retrieveBusinessWallet(
        business: Business,
        callback: (RetrieveWalletResponse?, String) -> Unit = { _, _ -> }
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = RetrieveBusinessWalletRequest(businessId = business.id)
        // The request carries only the business id taken from the Business object.
        network.retrieveForBusiness(req) { res, err ->
            if (res?.success == true) {
                res.payload?.let { wallets ->
                    selectedBannerWallet.value = wallets.firstOrNull()
                    allWallets.value = wallets
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to retrieve wallet"
            }

            _isLoading.value = false
            callback(res, err ?: "")
        }
    }
    
    suspend fun updateWallet(
        walletId: String,
        balance: Long? = null,
        status: String? = null,
        currency: String? = null,
        currencySymbol: String? = null
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = UpdateWalletRequest(
            id = walletId,
            balance = balance,
            status = status,
            currency = currency,
            currencySymbol = currencySymbol
        )
        network.update(req) { res ->
            if (res?.success == true) {
                res.payload?.let {
                    selectedBannerWallet.value = it
                    // The selected wallet and the balance come from the same payload, keeping
                    // getCurrentWallet and getCurrentBalance consistent.
                    walletBalance.value = it.balance
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to update wallet"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun deleteWallet(walletId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = DeleteWalletRequest(walletId = walletId)
        network.delete(req) { res ->
            if (res?.success == true) {
                // On success the selected wallet and balance are cleared, but allWallets keeps its
                // last retrieved contents.
                selectedBannerWallet.value = null
                walletBalance.value = 0L
            } else {
                _errorMessage.value = res?.message ?: "Failed to delete wallet"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun getBalance(walletId: String) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = GetBalanceRequest(walletId = walletId)
        network.getBalance(req) { res ->
            if (res?.success == true) {
                res.payload?.let {
                    // getBalance also replaces the selected wallet, not just the balance.
                    walletBalance.value = it.balance
                    selectedBannerWallet.value = it
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to get wallet balance"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun addFunds(
        walletId: String,
        amount: Long,
        description: String = "",
        reference: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = AddFundsRequest(
            walletId = walletId,
            amount = amount,
            description = description,
            reference = reference
        )
        network.addFunds(req) { res ->
            if (res?.success == true) {
                res.payload?.let {
                    // Must run before recordLedgerEntry, which returns early when no wallet is
                    // selected and takes the business, user and customer ids from it.
                    selectedBannerWallet.value = it
                    walletBalance.value = it.balance
                    // With an empty reference the id is "REF-" followed by the current epoch
                    // milliseconds; a non-empty reference is used unchanged.
                    val refId = if (reference.isEmpty()) "REF-${Clock.System.now().toEpochMilliseconds()}" else reference
                    // The Long amount is stringified here and parsed back to Double in
                    // recordLedgerEntry, e.g. 2500 becomes "2500" and then 2500.0.
                    recordLedgerEntry("WALLET", refId, amount.toString(), "CREDIT", it.currencyCode)
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to add funds"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun withdrawFunds(
        walletId: String,
        amount: Long,
        description: String = "",
        reference: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = WithdrawFundsRequest(
            walletId = walletId,
            amount = amount,
            description = description,
            reference = reference
        )
        network.withdrawFunds(req) { res ->
            if (res?.success == true) {
                res.payload?.let {
                    selectedBannerWallet.value = it
                    walletBalance.value = it.balance
                    val refId = if (reference.isEmpty()) "REF-${Clock.System.now().toEpochMilliseconds()}" else reference
                    // Same as addFunds but recorded with direction DEBIT.
                    recordLedgerEntry("WALLET", refId, amount.toString(), "DEBIT", it.currencyCode)
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to withdraw funds"
            }
            _isLoading.value = false
        }
    }
    
    suspend fun transferFunds(
        fromWalletId: String,
        toWalletId: String,
        amount: Long,
        description: String = ""
    ) {
        _isLoading.value = true
        _errorMessage.value = null

        val req = TransferFundsRequest(
            fromWalletId = fromWalletId,
            toWalletId = toWalletId,
            amount = amount,
            description = description
        )
        network.transferFunds(req) { res ->
            if (res?.success == true) {
                res.payload?.let {
                    selectedBannerWallet.value = it
                    walletBalance.value = it.balance
                    // Only one DEBIT entry is recorded, with a "TRF-" plus epoch-millisecond id;
                    // toWalletId does not appear in the ledger entry.
                    recordLedgerEntry("WALLET", "TRF-${Clock.System.now().toEpochMilliseconds()}", amount.toString(), "DEBIT", it.currencyCode)
                }
            } else {
                _errorMessage.value = res?.message ?: "Failed to transfer funds"
            }
            _isLoading.value = false
        }
    }
    // endregion

    // region Public Entrypoints
    /**
     * Emit all wallet operation.
     */
    internal suspend fun emitAllWallets(value: List<Wallet>) {
        // Emitting into a MutableStateFlow does not suspend; like assigning value, it is skipped
        // when the new list equals the current one.
        allWallets.emit(value)
    }

    /**
     * Emit selected wallet operation.
     */
    internal suspend fun emitSelectedWallet(value: Wallet?) {
        selectedBannerWallet.emit(value)
    }

    /**
     * Emit balance operation.
     */
    internal suspend fun emitBalance(value: Long) {
        walletBalance.emit(value)
    }

    /**
     * Emit error message operation.
     */
    internal suspend fun emitErrorMessage(value: String?) {
        // Writes the same flow that clearError and the operation callbacks write, so whichever
        // write comes last is what observers see.
        _errorMessage.emit(value)
    }

    /**
     * Clear error operation.
     */
    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Returns the current wallet operation.
     */
    fun getCurrentWallet(): Wallet? = selectedBannerWallet.value
    
    /**
     * Returns the current balance operation.
     */
    fun getCurrentBalance(): Long = walletBalance.value
    
    /**
     * Record ledger entry operation.
     */
    private fun recordLedgerEntry(sourceType: String, sourceId: String, amount: String, direction: String, currency: String) {
        // The ids are captured now, on the calling thread, so a later change of selected wallet
        // cannot alter this entry.
        val currentWallet = selectedBannerWallet.value ?: return
        // Entry id is epoch milliseconds, a dash and a random number from 0 to 999 inclusive, e.g.
        // "<millis>-417".
        val entryId = "${Clock.System.now().toEpochMilliseconds()}-${(0..999).random()}"
        // An empty device id is stored as "UNKNOWN".
        val deviceId = DeviceHandler.shared().repository.currentDevice.value.deviceId.ifEmpty { "UNKNOWN" }
        
        // The ledger write is launched and not awaited, so the wallet StateFlows are already
        // updated before the entry is stored.
        scope.launch {
            ledger.recordTransaction(
                id = entryId,
                sourceType = sourceType,
                sourceId = sourceId,
                businessId = currentWallet.businessId,
                userId = currentWallet.userId,
                customerId = currentWallet.customerId,
                amount = amount.toDoubleOrNull() ?: 0.0,
                currencyCode = currency,
                direction = direction,
                deviceId = deviceId
            )
        }
    }

    /**
     * Clear operation.
     */
    fun clear() {
        // Resets all five StateFlows to their initial values, including loading, which may be
        // raised again when a callback from an earlier request arrives.
        selectedBannerWallet.value = null
        allWallets.value = emptyList()
        walletBalance.value = 0L
        _isLoading.value = false
        _errorMessage.value = null
    }
    // endregion

    // region Internal Helpers
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("WalletRepository")
    )
    // endregion
}

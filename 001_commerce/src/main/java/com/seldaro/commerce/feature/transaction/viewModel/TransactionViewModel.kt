/*
 * Exposes transaction data and operation status to a UI as StateFlows, sending every operation to
 * the handler from TransactionHandler.shared() or to that handler's repository. Actions first
 * validate input through the handler and set the error or busy flags. They then either delegate
 * directly or launch a repository call in scope that clears its flag in finally. Results come back
 * through repository flows collected in observeRepository, which copies them into the local flows.
 * Any change to a local flow must be followed by updateUiState, because uiState is rebuilt only
 * there; flows built from savedState keep their value under a string key.
 */
package com.seldaro.commerce.feature.transaction.viewModel

import com.seldaro.commerce.feature.transaction.handler.TransactionHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.feature.transaction.network.RetrieveTransactionRequest
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.core.state.SeldaroState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Transaction ViewModel
 * Thin wrapper around shared TransactionHandler for UI state management
 */
class TransactionViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
) : AppViewModel(savedState) {

    // Shared handler instance (singleton)
    private val handler = TransactionHandler.shared()

    // Repository provided by the shared handler
    private val repository = handler.repository

    /**
     * Holds the last snapshot built by updateUiState. It starts as an all-default
     * TransactionUiState and changes only when that method runs, so a flow write without a
     * following rebuild is not seen here.
     */
    private val _uiState = MutableStateFlow(TransactionUiState())
    val uiState: StateFlow<TransactionUiState> = _uiState.asStateFlow()

    // MARK: - Persistent State Fields
    
    internal val _transaction = savedState.asMutableStateFlowNullable(
        "transaction",
        Transaction.serializer(),
        null
    )
    /**
     * Restored from savedState under the "transaction" key, with null as the default. A null
     * emission from the repository never clears it, since the observer maps null to Idle and
     * leaves this value alone.
     */
    val transaction: StateFlow<Transaction?> = _transaction.asStateFlow()

    /**
     * Kept in savedState under "transactions"; observeRepository compares each repository list
     * against this value before passing it on.
     */
    internal val _transactions = savedState.asMutableStateFlow(
        "transactions",
        ListSerializer(Transaction.serializer()),
        emptyList()
    )
    val transactions: StateFlow<List<Transaction>> = _transactions.asStateFlow()

    // MARK: - Non-Persistent State (transient by nature)
    
    private val _isCreating = MutableStateFlow(false)
    /**
     * True only while a create request runs; createTransaction uses it to ignore a second call
     * made before the first finishes.
     */
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    /**
     * Shared by processPayment and processRefund, so either one being in flight makes uiState
     * report processing.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * Written by the validation failures in this class and by the repository observers; most
     * action methods clear it before starting work.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()
    
    // Pagination
    internal val _currentPage = savedState.asMutableStateFlow(
        "currentPage",
        kotlinx.serialization.serializer<Int>(),
        0
    )
    /**
     * Number of the last page loaded, starting at 0. loadMore requests the page after it, so the
     * first call asks for page 1, and a restored instance continues from the saved page.
     */
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()
    
    internal val _hasMorePages = savedState.asMutableStateFlow(
        "hasMorePages",
        kotlinx.serialization.serializer<Boolean>(),
        true
    )
    /**
     * Once false, loadMore returns at once; it starts true and is restored from savedState.
     */
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()
    
    /**
     * Set synchronously by loadMore before it launches and reset in its finally, so a failed or
     * cancelled fetch does not leave paging blocked.
     */
    internal val _isLoadingMore = MutableStateFlow(false)  // Non-persistent (transient)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    /**
     * Restored under "totalAmount"; uiState copies it, and averageAmount divides it by
     * transactionCount.
     */
    internal val _totalAmount = savedState.asMutableStateFlow(
        "totalAmount",
        kotlinx.serialization.serializer<Long>(),
        0L
    )
    val totalAmount: StateFlow<Long> = _totalAmount.asStateFlow()
    
    internal val _transactionCount = savedState.asMutableStateFlow(
        "transactionCount",
        kotlinx.serialization.serializer<Int>(),
        0
    )
    val transactionCount: StateFlow<Int> = _transactionCount.asStateFlow()

    internal val transactionsMutex = Mutex()

    /**
     * The handler is given this instance during construction, before the repository collectors
     * below start.
     */
    init {
        // Register this ViewModel with the shared handler
        handler.attachViewModel(this)

        // Observe repository state changes and update UI accordingly
        observeRepository()
    }

    /**
     * Observe repository state changes
     */
    private fun observeRepository() {
        // Each collector runs in its own coroutine in scope, so the four flows are watched
        // independently. collectLatest would cancel a block still running when a new value
        // arrives, though these bodies do not suspend.
        scope.launch {
            // Each emitted value is wrapped as Success when non-null and as Idle when null before
            // the when chooses a branch.
            repository.transactionState.collectLatest { transaction ->
                when (val state: SeldaroState<Transaction> = transaction?.let { SeldaroState.Success(it) } ?: SeldaroState.Idle) {
                    is SeldaroState.Success -> {
                        // A fresh transaction replaces the current one and wipes any earlier
                        // error; for example, an "Invalid amount" message set by createTransaction
                        // disappears once a transaction arrives.
                        _transaction.value = state.data
                        _error.value = null
                        // Update UI state after successful operation
                        updateUiState()
                    }
                    is SeldaroState.Error -> {
                        _error.value = state.message
                        // Update UI state after error
                        updateUiState()
                    }
                    is SeldaroState.Loading -> {
                        // Loading state handled by isLoading()
                    }
                    // Null emissions end here and change nothing, so the previous transaction and
                    // error stay in place.
                    SeldaroState.Idle -> {
                        // Idle state
                    }
                }
            }
        }

        scope.launch {
            // A list equal to the saved one is skipped, so re-emitting the same contents does not
            // reach onTransactionsObserved.
            repository.transactionsLiveData.collectLatest { newTransactions ->
                if (_transactions.value != newTransactions) {
                    onTransactionsObserved(newTransactions)
                }
            }
        }

        scope.launch {
            // The emitted value is unused. updateUiState reads isLoading().value itself, so each
            // change only triggers a rebuild.
            isLoading().collectLatest { loading ->
                // Update UI state when loading changes
                updateUiState()
            }
        }

        scope.launch {
            // The equality check skips a rebuild when the repository repeats the message already
            // held, including null after a local clear.
            repository.errorMessage.collectLatest { error ->
                if (_error.value != error) {
                    _error.value = error
                    // Update UI state when error changes
                    updateUiState()
                }
            }
        }
    }

    /**
     * Rebuild the UI state from the current flows
     */
    internal fun updateUiState() {
        // Reads every source flow at call time into one immutable value, so callers must finish
        // their writes first. currentPage, hasMorePages and isLoadingMore are not part of this
        // snapshot and are read through their own flows.
        _uiState.value = TransactionUiState(
            transaction = _transaction.value,
            transactions = _transactions.value,
            totalAmount = _totalAmount.value,
            transactionCount = _transactionCount.value,
            isLoading = isLoading().value,
            isCreating = _isCreating.value,
            isProcessing = _isProcessing.value,
            error = _error.value,
            successMessage = _successMessage.value
        )
    }

    /**
     * Create a new transaction
     */
    fun createTransaction(
        walletId: String,
        userId: String,
        businessId: String,
        customerId: String,
        orderId: String = "",
        type: String,
        amount: Long,
        currency: String = "",
        currencySymbol: String = "",
        description: String = "",
        reference: String = "",
        paymentMethod: String = "",
        gatewayResponse: String = ""
    ) {
        // Validate parameters
        if (!handler.validateAmount(amount)) {
            // The amount is checked before the wallet ID, so when both are bad only "Invalid
            // amount" is reported and no request is made.
            _error.value = "Invalid amount"
            updateUiState()
            return
        }
        
        if (!handler.validateWalletId(walletId)) {
            _error.value = "Invalid wallet ID"
            updateUiState()
            return
        }
        
        // Validation runs before this guard, so a bad call during an in-flight create still
        // reports its error, while a valid duplicate returns without any message.
        if (_isCreating.value) return
        
        // The flag and the cleared messages are set and published before launching, so the UI
        // shows the busy state even before the coroutine starts.
        _isCreating.value = true
        _error.value = null
        _successMessage.value = null
        updateUiState()
        
        scope.launch {
            try {
                // The return value is not read. A created transaction or an error reaches this
                // class only through the repository flows collected in observeRepository.
                handler.repository.createTransaction(
                    walletId = walletId,
                    userId = userId,
                    businessId = businessId,
                    customerId = customerId,
                    orderId = orderId,
                    type = type,
                    amount = amount,
                    currency = currency,
                    currencySymbol = currencySymbol,
                    description = description,
                    reference = reference,
                    paymentMethod = paymentMethod,
                    gatewayResponse = gatewayResponse
                )
            } finally {
                // Runs on success, exception or cancellation, so isCreating cannot stay true and
                // block later creates.
                _isCreating.value = false
                updateUiState()
            }
        }
    }

    /**
     * Retrieve transactions with optional filters
     */
    fun retrieveTransactions(
        transactionId: String? = null,
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        orderId: String? = null
    ) {
        // The cleared error shows in the error flow at once but reaches uiState only at its next
        // rebuild, since no rebuild happens here.
        _error.value = null
        handler.retrieveTransactions(
            transactionId = transactionId,
            walletId = walletId,
            userId = userId,
            customerId = customerId,
            businessId = businessId,
            orderId = orderId
        )
    }

    /**
     * Load more transactions (pagination)
     */
    fun loadMore(businessId: String? = null) {
        // Both guards must pass; with hasMorePages false or a page already loading, the call does
        // nothing.
        if (!_hasMorePages.value || _isLoadingMore.value) return
        
        _isLoadingMore.value = true
        // currentPage is read but not written here; for example, at page 2 this builds a request
        // for page 3 while currentPage still reads 2.
        val nextPage = _currentPage.value + 1
        
        // Each request asks for 50 items and filters only by businessId, which may be null.
        val request = RetrieveTransactionRequest(
            page = nextPage,
            pageSize = 50,
            businessId = businessId
        )
        
        scope.launch {
            try {
                // The page is fetched and appended by performLoadMore, which also advances
                // currentPage and ends paging on an empty page.
                performLoadMore(request, nextPage)
            } finally {
                // Rebuilding after the flag clears lets uiState pick up whatever performLoadMore
                // wrote to the transaction flows.
                _isLoadingMore.value = false
                updateUiState()
            }
        }
    }


    /**
     * Update a transaction
     */
    fun updateTransaction(
        transactionId: String,
        status: String? = null,
        gatewayResponse: String? = null,
        description: String? = null,
        reference: String? = null
    ) {
        // An invalid ID sets the error and rebuilds at once. A valid one clears both messages and
        // leaves the update and its outcome to the handler.
        if (!handler.validateTransactionId(transactionId)) {
            _error.value = "Invalid transaction ID"
            updateUiState()
            return
        }
        
        _error.value = null
        _successMessage.value = null
        
        handler.updateTransaction(
            transactionId = transactionId,
            status = status,
            gatewayResponse = gatewayResponse,
            description = description,
            reference = reference
        )
    }

    /**
     * Delete a transaction
     */
    fun deleteTransaction(transactionId: String) {
        // Same gate as updateTransaction: the handler is called only with an ID that passes
        // validateTransactionId.
        if (!handler.validateTransactionId(transactionId)) {
            _error.value = "Invalid transaction ID"
            updateUiState()
            return
        }
        
        _error.value = null
        _successMessage.value = null
        handler.deleteTransaction(transactionId)
    }

    /**
     * Get transactions by wallet
     */
    fun getTransactionsByWallet(walletId: String) {
        // These lookups only clear the local error and hand the query to the handler, without
        // validation or a rebuild.
        _error.value = null
        handler.getTransactionsByWallet(walletId)
    }

    /**
     * Get transactions by user
     */
    fun getTransactionsByUser(userId: String) {
        _error.value = null
        handler.getTransactionsByUser(userId)
    }

    /**
     * Get transactions by customer
     */
    fun getTransactionsByCustomer(customerId: String) {
        _error.value = null
        handler.getTransactionsByCustomer(customerId)
    }

    /**
     * Get transactions by order
     */
    fun getTransactionsByOrder(orderId: String) {
        _error.value = null
        handler.getTransactionsByOrder(orderId)
    }

    /**
     * Process payment
     */
    fun processPayment(
        walletId: String,
        orderId: String,
        amount: Long,
        paymentMethod: String,
        description: String = "",
        userId: String = "",
        businessId: String = "",
        customerId: String = ""
    ) {
        // One handler check covers both wallet and amount, so the message cannot say which of them
        // was refused.
        if (!handler.canProcessPayment(walletId, amount)) {
            _error.value = "Cannot process payment - insufficient balance or invalid parameters"
            updateUiState()
            return
        }
        
        // This is set before the rebuild so that it reports processing.
        _isProcessing.value = true
        _error.value = null
        _successMessage.value = null
        // The processing flag and the cleared messages reach uiState together.
        updateUiState()
        
        scope.launch {
            try {
                // As with createTransaction, the return value is ignored here.
                handler.repository.processPayment(
                    walletId = walletId,
                    orderId = orderId,
                    amount = amount,
                    paymentMethod = paymentMethod,
                    description = description,
                    userId = userId,
                    businessId = businessId,
                    customerId = customerId
                )
            } finally {
                // Cleared once the payment has finished, whatever its outcome.
                _isProcessing.value = false
                updateUiState()
            }
        }
    }

    /**
     * Process refund
     */
    fun processRefund(
        transactionId: String,
        amount: Long,
        reason: String = ""
    ) {
        // A refused refund sets the message and returns before isProcessing is touched.
        if (!handler.canProcessRefund(transactionId, amount)) {
            _error.value = "Cannot process refund - invalid transaction or amount"
            updateUiState()
            return
        }
        
        // This is the same flag processPayment sets; whichever of them finishes sets it back to
        // false.
        _isProcessing.value = true
        _error.value = null
        _successMessage.value = null
        updateUiState()
        
        scope.launch {
            try {
                handler.repository.processRefund(
                    transactionId = transactionId,
                    amount = amount,
                    reason = reason
                )
            } finally {
                // Reset in finally, so a failed or cancelled refund still ends the processing
                // state.
                _isProcessing.value = false
                updateUiState()
            }
        }
    }

    /**
     * Verify transaction status
     */
    fun verifyTransaction(transactionId: String) {
        // IDs that fail validateTransactionId are never sent for verification; valid ones only
        // clear the error before delegating.
        if (!handler.validateTransactionId(transactionId)) {
            _error.value = "Invalid transaction ID"
            updateUiState()
            return
        }
        
        _error.value = null
        handler.verifyTransaction(transactionId)
    }

    /**
     * Export transactions
     */
    fun exportTransactions(
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        type: String? = null,
        status: String? = null
    ) {
        // Both messages are cleared before the export. Every filter defaults to null and is passed
        // through as given.
        _error.value = null
        _successMessage.value = null
        
        handler.exportTransactions(
            walletId = walletId,
            userId = userId,
            customerId = customerId,
            businessId = businessId,
            startDate = startDate,
            endDate = endDate,
            type = type,
            status = status
        )
    }

    /**
     * Get current transaction
     */
    fun getCurrentTransaction(): Transaction? {
        // Answers from the handler at call time rather than from the transaction flow or uiState.
        return handler.getCurrentTransaction()
    }

    /**
     * Get all transactions
     */
    fun getAllTransactions(): List<Transaction> {
        return handler.getAllTransactions()
    }

    /**
     * Clear error
     */
    fun clearError() {
        // The local error is cleared first, so if the repository then emits null the observer
        // finds it equal and skips; the rebuild here updates uiState either way.
        _error.value = null
        handler.clearError()
        updateUiState()
    }

    /**
     * Clear success message
     */
    fun clearSuccessMessage() {
        // Only the local value holds this message, so clearing it needs no handler call.
        _successMessage.value = null
        updateUiState()
    }

    /**
     * Check if payment can be processed
     */
    fun canProcessPayment(walletId: String, amount: Long): Boolean {
        // The same check processPayment runs, so the UI can decide before calling it.
        return handler.canProcessPayment(walletId, amount)
    }

    /**
     * Check if refund can be processed
     */
    fun canProcessRefund(transactionId: String, amount: Long): Boolean {
        return handler.canProcessRefund(transactionId, amount)
    }

    /**
     * Get transaction status
     */
    fun getTransactionStatus(transactionId: String): String? {
        return handler.getTransactionStatus(transactionId)
    }

    /**
     * Check if transaction is completed
     */
    fun isTransactionCompleted(transactionId: String): Boolean {
        return handler.isTransactionCompleted(transactionId)
    }

    /**
     * Check if transaction is pending
     */
    fun isTransactionPending(transactionId: String): Boolean {
        return handler.isTransactionPending(transactionId)
    }

    /**
     * Check if transaction is failed
     */
    fun isTransactionFailed(transactionId: String): Boolean {
        return handler.isTransactionFailed(transactionId)
    }

    /**
     * Check if transaction is cancelled
     */
    fun isTransactionCancelled(transactionId: String): Boolean {
        return handler.isTransactionCancelled(transactionId)
    }

    /**
     * Get total transaction amount
     */
    fun getTotalAmount(): Long {
        // Asks the handler on every call instead of reading the totalAmount flow kept in
        // savedState.
        return handler.getTotalAmount()
    }

    /**
     * Get total transaction amount by type
     */
    fun getTotalAmountByType(type: String): Long {
        return handler.getTotalAmountByType(type)
    }

    /**
     * Get transactions by type
     */
    fun getTransactionsByType(type: String): List<Transaction> {
        return handler.getTransactionsByType(type)
    }

    /**
     * Get transactions by status
     */
    fun getTransactionsByStatus(status: String): List<Transaction> {
        return handler.getTransactionsByStatus(status)
    }

    /**
     * Get total transaction count
     */
    fun getTransactionCount(): Int {
        return handler.getTransactionCount()
    }

    /**
     * Get transaction count by type
     */
    fun getTransactionCountByType(type: String): Int {
        return handler.getTransactionCountByType(type)
    }

    /**
     * Get transaction count by status
     */
    fun getTransactionCountByStatus(status: String): Int {
        return handler.getTransactionCountByStatus(status)
    }

    /**
     * Validate transaction amount
     */
    fun validateAmount(amount: Long): Boolean {
        // The same check createTransaction applies before sending a request.
        return handler.validateAmount(amount)
    }

    /**
     * Validate transaction ID
     */
    fun validateTransactionId(transactionId: String): Boolean {
        // The check used by updateTransaction, deleteTransaction and verifyTransaction before they
        // delegate.
        return handler.validateTransactionId(transactionId)
    }

    /**
     * Validate wallet ID
     */
    fun validateWalletId(walletId: String): Boolean {
        // The wallet check createTransaction runs after its amount check.
        return handler.validateWalletId(walletId)
    }

    /**
     * Validate payment method
     */
    fun validatePaymentMethod(paymentMethod: String): Boolean {
        return handler.validatePaymentMethod(paymentMethod)
    }

    /**
     * Validate order ID
     */
    fun validateOrderId(orderId: String): Boolean {
        return handler.validateOrderId(orderId)
    }

    /**
     * Sync transaction data
     */
    fun syncTransactionData() {
        // Neither this nor refreshTransactions clears the error or rebuilds uiState; any change
        // arrives through the observers.
        handler.syncTransactionData()
    }

    /**
     * Refresh transactions
     */
    fun refreshTransactions() {
        handler.refreshTransactions()
    }

    /**
     * Search transactions by query
     */
    fun searchTransactions(query: String): List<Transaction> {
        // Returns the handler's results to the caller without storing them in transactions or
        // uiState.
        return handler.searchTransactions(query)
    }

    /**
     * Filter transactions by date range
     */
    fun filterTransactionsByDateRange(startDate: String, endDate: String): List<Transaction> {
        return handler.filterTransactionsByDateRange(startDate, endDate)
    }

    /**
     * Filter transactions by amount range
     */
    fun filterTransactionsByAmountRange(minAmount: Double, maxAmount: Double): List<Transaction> {
        // Returns the handler's list directly without touching any flow.
        return handler.filterTransactionsByAmountRange(minAmount, maxAmount)
    }

    // MARK: - UI State

    /**
     * Transaction UI State
     * Immutable state object for UI consumption
     */
    @Serializable
    data class TransactionUiState(
        val transaction: Transaction? = null,
        val transactions: List<Transaction> = emptyList(),
        val totalAmount: Long = 0L,
        val transactionCount: Int = 0,
        val isLoading: Boolean = false,
        val isCreating: Boolean = false,
        val isProcessing: Boolean = false,
        val error: String? = null,
        val successMessage: String? = null
    ) {
        /**
         * These getters are computed from the stored fields on each access, so they hold no state
         * of their own.
         */
        val hasTransaction: Boolean get() = transaction != null
        val hasTransactions: Boolean get() = transactions.isNotEmpty()
        val hasError: Boolean get() = error != null
        val hasSuccessMessage: Boolean get() = successMessage != null
        /**
         * True when any of the three busy flags is set; for example, isProcessing alone still
         * gives true.
         */
        val isAnyLoading: Boolean get() = isLoading || isCreating || isProcessing
        /**
         * Integer division truncates, so a total of 1000 over a count of 3 gives 333, and a count
         * of 0 returns 0 instead of dividing by zero.
         */
        val averageAmount: Long get() = if (transactionCount > 0) totalAmount / transactionCount else 0L
    }

}

/*
 * Keeps transaction state for callers and sends each transaction operation to the shared
 * TransactionNetwork. Most methods follow one pattern: set loading on and clear the error, build a
 * request, then in the response callback publish the result on status "SUCCESS" or set an error
 * message, and finally turn loading off. processPayment instead awaits a Result from a replaceable
 * hook and writes a CREDIT ledger entry when the payment succeeds. When the server cannot be
 * reached, it queues the payment for sync as a local PENDING transaction. Refunds are checked
 * against a permission first and record a DEBIT ledger entry in the background. The filters and
 * totals read the current list snapshot synchronously.
 */
package com.seldaro.commerce.feature.transaction.repository

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.feature.transaction.model.TransactionStatus
import com.seldaro.core.feature.transaction.model.TransactionType
import com.seldaro.core.feature.transaction.network.CreateTransactionRequest
import com.seldaro.core.feature.transaction.network.DeleteTransactionRequest
import com.seldaro.core.feature.transaction.network.ExportTransactionsRequest
import com.seldaro.core.feature.transaction.network.ProcessPaymentRequest
import com.seldaro.core.feature.transaction.network.ProcessPaymentResponse
import com.seldaro.core.feature.transaction.network.ProcessRefundRequest
import com.seldaro.core.feature.transaction.network.RetrieveTransactionRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.feature.transaction.network.UpdateTransactionRequest
import com.seldaro.core.feature.transaction.network.VerifyTransactionRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns a background scope used for ledger writes. ledger defaults to a new LedgerRepository; a
 * caller can pass another one, and the default ledgerWrite hook then writes to it.
 */
class TransactionRepository(
    private val ledger: LedgerRepository = LedgerRepository()
) : ITransactionRepository {
    /**
     * Shared network client; every operation except processPayment calls it directly with a
     * response callback.
     */
    private val network = TransactionNetwork.shared()
    /**
     * SupervisorJob keeps one failed ledger launch from cancelling the others, and the logging
     * handler receives any exception a launch leaves uncaught; only recordLedgerEntry launches
     * into this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("TransactionRepository"),
    )

    // Replaceable hooks for the payment network call, the sync enqueue and the ledger write.
    internal var processPaymentCall: suspend (ProcessPaymentRequest) -> Result<ProcessPaymentResponse> =
        { request -> network.processPaymentAsync(request) }
    /**
     * Every queued entry is a payment, typed PAYMENT_PROCESSED so that TransactionSyncHandler
     * replays it. The payload is the serialized ProcessPaymentRequest.
     */
    internal var syncEnqueue: suspend (
        id: String, payload: String, createdAt: Long
    ) -> Unit = { id, payload, createdAt ->
        SyncHandler.shared().enqueue(
            SyncEntity(
                id = id,
                type = SyncEventType.PAYMENT_PROCESSED,
                payload = payload,
                timestamp = createdAt,
            ),
        )
    }
    /**
     * Default ledger hook: copies each LedgerWrite field onto recordTransaction, renaming currency
     * to currencyCode; recordLedgerEntrySuspend catches what it throws, except cancellation.
     */
    internal var ledgerWrite: suspend (LedgerWrite) -> Unit = { write ->
        ledger.recordTransaction(
            id = write.id, sourceType = write.sourceType, sourceId = write.sourceId,
            businessId = write.businessId, userId = write.userId, customerId = write.customerId,
            amount = write.amount, currencyCode = write.currency, direction = write.direction,
            deviceId = write.deviceId, status = write.status,
        )
    }

    /**
     * Holds the last single transaction from create, update, verify, refund, payment or offline
     * queueing, or the first item of a retrieve; null at start, after a successful delete and
     * after clear.
     */
    private val _transactionState = MutableStateFlow<Transaction?>(null)
    override val transactionState: StateFlow<Transaction?> = _transactionState.asStateFlow()

    /**
     * Holds the latest list from retrieveTransactions or a by-wallet, user, customer or order
     * query; each successful response replaces it whole, and the local filters and totals read it.
     */
    private val _transactionsLiveData = MutableStateFlow<List<Transaction>>(emptyList())
    override val transactionsLiveData: StateFlow<List<Transaction>> = _transactionsLiveData.asStateFlow()

    /**
     * Goes true when each operation starts and false in its response handler, or after the result
     * in processPayment; processRefund leaves it untouched when permission is denied.
     */
    private val _isLoading = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Cleared when each operation starts; holds the server message or a fixed fallback when a call
     * fails. Ledger write failures are only logged and never appear here.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    override val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Sends every argument unchanged in a CreateTransactionRequest; on success the returned
     * transaction becomes transactionState, and the list is left as it was.
     */
    override suspend fun createTransaction(
        walletId: String,
        userId: String,
        businessId: String,
        customerId: String,
        orderId: String,
        type: String,
        amount: Long,
        currency: String,
        currencySymbol: String,
        description: String,
        reference: String,
        paymentMethod: String,
        gatewayResponse: String
    ) {
        // Reset before the request, so an error from an earlier call is gone while this one runs.
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = CreateTransactionRequest(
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
        
        // Success is an exact, case-sensitive match on "SUCCESS"; a null response or any other
        // status takes the else branch, so a status of "success" sets the error here.
        network.create(request) { response ->
            if (response?.status == "SUCCESS") {
                // A SUCCESS response with a null payload changes no state but still clears loading
                // below.
                response.payload?.let { transaction ->
                    _transactionState.value = transaction
                }
            } else {
                // A null response and a null message both fall back to the fixed text.
                _errorMessage.value = response?.message ?: "Failed to create transaction"
            }
            _isLoading.value = false
        }
    }

    /**
     * All filters are nullable and passed through as given; a successful response fills the list
     * and, when the list is non-empty, the current transaction.
     */
    override suspend fun retrieveTransactions(
        transactionId: String?,
        walletId: String?,
        userId: String?,
        customerId: String?,
        businessId: String?,
        orderId: String?
    ) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = RetrieveTransactionRequest(
            transactionId = transactionId,
            walletId = walletId,
            userId = userId,
            customerId = customerId,
            businessId = businessId,
            orderId = orderId
        )
        
        network.retrieve(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transactions ->
                    _transactionsLiveData.value = transactions
                    if (transactions.isNotEmpty()) {
                        // An empty list leaves the previous current transaction in place; a
                        // non-empty one makes its first item current, e.g. [T1, T2] sets T1.
                        _transactionState.value = transactions.first()
                    }
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to retrieve transactions"
            }
            _isLoading.value = false
        }
    }

    /**
     * Null fields are sent as null in the UpdateTransactionRequest; the returned transaction
     * replaces the current one.
     */
    override suspend fun updateTransaction(
        transactionId: String,
        status: String?,
        gatewayResponse: String?,
        description: String?,
        reference: String?
    ) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = UpdateTransactionRequest(
            transactionId = transactionId,
            status = status,
            gatewayResponse = gatewayResponse,
            description = description,
            reference = reference
        )
        
        network.update(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transaction ->
                    _transactionState.value = transaction
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to update transaction"
            }
            _isLoading.value = false
        }
    }

    /**
     * On success clears only transactionState; the list still holds the deleted item until the
     * next query replaces it.
     */
    override suspend fun deleteTransaction(transactionId: String) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = DeleteTransactionRequest(transactionId = transactionId)
        
        network.delete(request) { response ->
            if (response?.status == "SUCCESS") {
                _transactionState.value = null
            } else {
                _errorMessage.value = response?.message ?: "Failed to delete transaction"
            }
            _isLoading.value = false
        }
    }

    /**
     * Sets only walletId on the request, leaving the other fields at their defaults, and replaces
     * the list; unlike retrieveTransactions it never changes the current transaction.
     */
    override suspend fun getTransactionsByWallet(walletId: String) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = RetrieveTransactionRequest(walletId = walletId)
        
        network.getByWallet(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transactions ->
                    _transactionsLiveData.value = transactions
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get wallet transactions"
            }
            _isLoading.value = false
        }
    }

    /**
     * Same flow as getTransactionsByWallet, with only userId set and getByUser as the endpoint.
     */
    override suspend fun getTransactionsByUser(userId: String) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = RetrieveTransactionRequest(userId = userId)
        
        network.getByUser(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transactions ->
                    _transactionsLiveData.value = transactions
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get user transactions"
            }
            _isLoading.value = false
        }
    }

    /**
     * Same flow as getTransactionsByWallet, with only customerId set and getByCustomer as the
     * endpoint.
     */
    override suspend fun getTransactionsByCustomer(customerId: String) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = RetrieveTransactionRequest(customerId = customerId)
        
        network.getByCustomer(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transactions ->
                    _transactionsLiveData.value = transactions
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get customer transactions"
            }
            _isLoading.value = false
        }
    }

    /**
     * Same flow as getTransactionsByWallet, with only orderId set and getByOrder as the endpoint.
     */
    override suspend fun getTransactionsByOrder(orderId: String) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = RetrieveTransactionRequest(orderId = orderId)
        
        network.getByOrder(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transactions ->
                    _transactionsLiveData.value = transactions
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to get order transactions"
            }
            _isLoading.value = false
        }
    }

    /**
     * Unlike the other operations, awaits a Result from the processPaymentCall hook instead of
     * passing a callback, so loading is cleared at the end of this method, after the success,
     * rejection or offline branch has run.
     */
    override suspend fun processPayment(
        walletId: String,
        orderId: String,
        amount: Long,
        paymentMethod: String,
        description: String,
        userId: String,
        businessId: String,
        customerId: String
    ) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = ProcessPaymentRequest(
            walletId = walletId,
            orderId = orderId,
            amount = amount,
            paymentMethod = paymentMethod,
            description = description,
            userId = userId,
            businessId = businessId,
            customerId = customerId
        )
        
        // Falls back to the offline queue only for a transport fault
        // (Network/Timeout); any other failure is reported as a server rejection.
        processPaymentCall(request)
            .onSuccess { response ->
                val transaction = response.payload
                // This status check ignores case, and a missing payload counts as a failure even
                // when the status is SUCCESS.
                if (response.status.equals("SUCCESS", ignoreCase = true) &&
                    transaction != null
                ) {
                    _transactionState.value = transaction
                    // Awaited inline, so the CREDIT entry is written, or its failure logged,
                    // before loading is cleared. Its source id is the server's transactionId and
                    // its amount is the requested one, e.g. 1500 is passed as "1500".
                    recordLedgerEntrySuspend(
                        sourceType = "ORDER",
                        sourceId = transaction.transactionId,
                        amount = amount.toString(),
                        direction = "CREDIT",
                        businessId = transaction.businessId,
                        userId = transaction.userId,
                        customerId = transaction.customerId,
                        currency = transaction.currencyCode,
                    )
                } else {
                    // A blank server message, including an empty one, is replaced by the fixed
                    // fallback.
                    _errorMessage.value = response.message.ifBlank { "Failed to process payment" }
                }
            }
            .onFailure { error ->
                when (error) {
                    // The server could not be reached: queue the payment for sync.
                    is ApiError.Network, is ApiError.Timeout -> {
                        // Publishes an offline PENDING transaction instead of an error;
                        // errorMessage stays null unless the enqueue itself fails.
                        queueOfflinePayment(request)
                    }
                    // A server rejection: no offline fallback, surface the error.
                    else -> {
                        // Only ApiError.Server carries a code; any other failure, including
                        // exceptions that are not ApiError, is logged with "error".
                        val code = (error as? ApiError.Server)?.code ?: "error"
                        SeldaroLogger.e(
                            "TransactionRepository",
                            "processPayment: server rejected payment ($code)",
                        )
                        // Uses the exception's own message when present, otherwise the fixed text.
                        _errorMessage.value = error.message ?: "Failed to process payment"
                    }
                }
            }
        _isLoading.value = false
    }

    /**
     * Builds a local PENDING SALE transaction from the request and enqueues the serialized request
     * through syncEnqueue. Only after that does it publish the transaction and write a
     * PENDING_SYNC ledger entry.
     */
    @OptIn(kotlin.time.ExperimentalTime::class)
    private suspend fun queueOfflinePayment(request: ProcessPaymentRequest) {
        // The id combines the clock with a random UUID, so offline payments queued in the same
        // millisecond still get distinct ids and sync entry ids.
        val offlineTxId = "OFFLINE-${Clock.System.now().toEpochMilliseconds()}-${UUID.randomUUID()}"
        // PENDING, not SUCCESS: the server was unreachable, so the payment
        // cannot be confirmed here; it settles when the sync queue replays it.
        val status = TransactionStatus.PENDING

        // The type is always SALE, and parameters not passed here take Transaction's defaults;
        // createdAt and updatedAt start empty and are filled just below.
        val offlineTx =
            Transaction(
                transactionId = offlineTxId,
                walletId = request.walletId,
                userId = request.userId,
                businessId = request.businessId,
                customerId = request.customerId,
                type = TransactionType.SALE,
                amount = request.amount,
                createdAt = "",
                updatedAt = "",
                status = status,
            )
        // The two timestamps come from separate clock reads and may differ slightly; the sync
        // entry's timestamp is a third read, taken as epoch milliseconds.
        offlineTx.createdAt = Clock.System.now().toString()
        offlineTx.updatedAt = Clock.System.now().toString()
        // Enqueue for sync
        val payload = offlinePaymentJson.encodeToString(ProcessPaymentRequest.serializer(), request)
        // An enqueue failure leaves the state as it was, sets an error and skips the PENDING_SYNC
        // ledger entry below. That entry uses orderId as its source, or
        // offlineTxId when orderId is empty, and passes an empty currency.
        try {
            // The sync entry id is the offline transaction id, so the queued entry and the
            // published transaction share one id.
            syncEnqueue(offlineTxId, payload, Clock.System.now().toEpochMilliseconds())
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops; every other exception
            // is logged and reported through errorMessage.
            if (e is CancellationException) throw e
            SeldaroLogger.e("TransactionRepository", "Sync queue failed", e)
            _errorMessage.value = "Failed to process payment"
            return
        }
        // Published once the payment is queued and before the ledger write, so observers see the
        // PENDING transaction even if the ledger write fails.
        _transactionState.value = offlineTx

        // Record ledger entry locally with PENDING_SYNC status
        recordLedgerEntrySuspend(
            "ORDER",
            request.orderId.ifEmpty { offlineTxId },
            request.amount.toString(),
            "CREDIT",
            request.businessId,
            request.userId,
            request.customerId,
            "",
            status = "PENDING_SYNC",
        )
    }

    /**
     * Checks the canProcessRefund permission before anything else; a denial sets the error and
     * returns without touching loading or sending a request.
     */
    override suspend fun processRefund(
        transactionId: String,
        amount: Long,
        reason: String
    ) {
        if (!AuthHandler.shared().hasPermission("canProcessRefund")) {
            _errorMessage.value = "Access Denied: You do not have permission to process refunds."
            return
        }

        _isLoading.value = true
        _errorMessage.value = null
        
        val request = ProcessRefundRequest(
            transactionId = transactionId,
            amount = amount,
            reason = reason
        )
        
        // On success the DEBIT ledger entry is launched on the background scope through
        // recordLedgerEntry, so loading may be cleared before that write finishes.
        network.processRefund(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transaction ->
                    _transactionState.value = transaction
                    // Record ledger entry locally
                    recordLedgerEntry(
                        sourceType = "REFUND",
                        sourceId = transaction.transactionId,
                        amount = amount.toString(),
                        direction = "DEBIT",
                        businessId = transaction.businessId,
                        userId = transaction.userId,
                        customerId = transaction.customerId,
                        currency = transaction.currencyCode
                    )
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to process refund"
            }
            _isLoading.value = false
        }
    }

    /**
     * Same pattern as updateTransaction: the verified transaction replaces the current one.
     */
    override suspend fun verifyTransaction(transactionId: String) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = VerifyTransactionRequest(transactionId = transactionId)
        
        network.verifyTransaction(request) { response ->
            if (response?.status == "SUCCESS") {
                response.payload?.let { transaction ->
                    _transactionState.value = transaction
                }
            } else {
                _errorMessage.value = response?.message ?: "Failed to verify transaction"
            }
            _isLoading.value = false
        }
    }

    /**
     * Null filters are passed through as given; a successful export changes no transaction state,
     * and its payload is only written to the debug log.
     */
    override suspend fun exportTransactions(
        walletId: String?,
        userId: String?,
        customerId: String?,
        businessId: String?,
        startDate: String?,
        endDate: String?,
        type: String?,
        status: String?
    ) {
        _isLoading.value = true
        _errorMessage.value = null
        
        val request = ExportTransactionsRequest(
            walletId = walletId,
            userId = userId,
            customerId = customerId,
            businessId = businessId,
            startDate = startDate,
            endDate = endDate,
            type = type,
            status = status
        )
        
        network.exportTransactions(request) { response ->
            if (response?.status == "SUCCESS") {
                SeldaroLogger.d("TransactionRepository", "Transactions exported: ${response.payload}")
            } else {
                _errorMessage.value = response?.message ?: "Failed to export transactions"
            }
            _isLoading.value = false
        }
    }

    // Helper methods for state management
    override suspend fun emitTransactions(value: List<Transaction>) {
        // emit on a MutableStateFlow does not suspend, and like assigning value it skips emission
        // when the new list equals the current one.
        _transactionsLiveData.emit(value)
    }

    override suspend fun emitTransaction(value: Transaction?) {
        _transactionState.emit(value)
    }

    override suspend fun emitError(value: String?) {
        _errorMessage.emit(value)
    }

    override fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Synchronous snapshot of the current transaction, with no network call.
     */
    override fun getCurrentTransaction(): Transaction? = _transactionState.value

    /**
     * Synchronous snapshot of the current list, with no network call.
     */
    override fun getAllTransactions(): List<Transaction> = _transactionsLiveData.value

    override fun getTransactionsByType(type: String): List<Transaction> {
        // Compares the lowercased enum name with the argument as given, so the argument must be
        // lowercase: "sale" matches SALE, "Sale" matches nothing.
        return _transactionsLiveData.value.filter { it.type.name.lowercase() == type }
    }

    override fun getTransactionsByStatus(status: String): List<Transaction> {
        // Same rule as getTransactionsByType: "pending" matches PENDING, while "PENDING" matches
        // nothing.
        return _transactionsLiveData.value.filter { it.status.name.lowercase() == status }
    }

    override fun getTotalAmount(): Long {
        // Sums amounts over the whole current list without splitting by currency or type; an empty
        // list gives 0.
        return _transactionsLiveData.value.sumOf { it.amount }
    }

    override fun getTotalAmountByType(type: String): Long {
        // Same lowercase rule as getTransactionsByType, e.g. two SALE items of 500 and 700 with
        // "sale" give 1200.
        return getTransactionsByType(type).sumOf { it.amount }
    }

    // Records a ledger entry in the background
    private fun recordLedgerEntry(
        sourceType: String,
        sourceId: String,
        amount: String,
        direction: String,
        businessId: String,
        userId: String,
        customerId: String,
        currency: String,
        deviceId: String = "UNKNOWN"
    ) {
        // Returns at once; the suspending write runs later on Dispatchers.Default in the
        // repository's scope.
        scope.launch {
            recordLedgerEntrySuspend(sourceType, sourceId, amount, direction, businessId, userId, customerId, currency, deviceId)
        }
    }

    /**
     * Builds one LedgerWrite with a generated id, the resolved device and a parsed amount, and
     * hands it to the ledgerWrite hook. status defaults to COMPLETED; only queueOfflinePayment
     * passes PENDING_SYNC.
     */
    @OptIn(kotlin.time.ExperimentalTime::class)
    private suspend fun recordLedgerEntrySuspend(
        sourceType: String,
        sourceId: String,
        amount: String,
        direction: String,
        businessId: String,
        userId: String,
        customerId: String,
        currency: String,
        deviceId: String = "UNKNOWN",
        status: String = "COMPLETED",
    ) {
        // The id is epoch milliseconds joined to a random number from 0 to 999, e.g.
        // "<millis>-42".
        val uniqueId = "${Clock.System.now().toEpochMilliseconds()}-${(0..999).random()}"
        // The device known at write time wins; the deviceId argument, "UNKNOWN" by default, is
        // used only when the current device's id is empty.
        val currentDevice = DeviceHandler.shared().repository.currentDevice.value
        val actualDeviceId = if (currentDevice.deviceId.isNotEmpty()) {
            currentDevice.deviceId
        } else {
            deviceId
        }
        try {
            // amount is parsed back to a Double; callers pass Long.toString() results, so "1500"
            // becomes 1500.0, and a string that does not parse would become 0.0.
            ledgerWrite(
                LedgerWrite(
                    id = uniqueId,
                    sourceType = sourceType,
                    sourceId = sourceId,
                    businessId = businessId,
                    userId = userId,
                    customerId = customerId,
                    amount = amount.toDoubleOrNull() ?: 0.0,
                    currency = currency,
                    direction = direction,
                    deviceId = actualDeviceId,
                    status = status,
                )
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled caller or scope still stops; any other
            // failure is only logged, so callers never see ledger errors.
            if (e is CancellationException) throw e
            SeldaroLogger.e("TransactionRepository", "Ledger write failed", e)
        }
    }

    /**
     * Resets all four flows to their initial values; background ledger launches already in the
     * scope keep running, and this method is not one of the interface overrides.
     */
    fun clear() {
        _transactionState.value = null
        _transactionsLiveData.value = emptyList()
        _isLoading.value = false
        _errorMessage.value = null
    }
}

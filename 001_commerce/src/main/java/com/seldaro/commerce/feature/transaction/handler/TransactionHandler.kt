/*
 * Wraps an ITransactionRepository resolved from Koin and offers transaction operations to callers
 * that hold a TransactionViewModel. Create, retrieve, update, delete, payment, refund, verify and
 * export calls each launch a coroutine in the handler's own scope and return at once, passing
 * their arguments through unchanged and returning nothing. Status and eligibility checks work only
 * against the repository's single current transaction. Listing, searching, counting and filtering
 * read the repository's full list, or a caller-supplied list, synchronously in memory.
 */
package com.seldaro.commerce.feature.transaction.handler

import com.seldaro.commerce.feature.transaction.repository.ITransactionRepository
import com.seldaro.commerce.feature.transaction.viewModel.TransactionViewModel
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class TransactionHandler : DomainHandler<TransactionViewModel>() {

    /**
     * Resolved from Koin when the handler is constructed, so Koin must already be started with an
     * ITransactionRepository definition, or construction fails.
     */
    val repository: ITransactionRepository = KoinPlatform.getKoin().get()

    /**
     * All launched repository calls run in this scope, and no method in this class cancels it.
     */
    private val scope: CoroutineScope = SeldaroScope.create()

    fun attachViewModel(viewModel: TransactionViewModel) {
        setup(viewModel)
    }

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
        // Fire-and-forget: the launched call may not have run yet when this method returns, so a
        // getter read right afterwards may not reflect it.
        scope.launch {
            repository.createTransaction(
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
        }
    }

    /**
     * Every filter defaults to null and each one is forwarded as given, so the repository alone
     * decides how null or combined filters are applied.
     */
    fun retrieveTransactions(
        transactionId: String? = null,
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        orderId: String? = null
    ) {
        scope.launch {
            repository.retrieveTransactions(
                transactionId = transactionId,
                walletId = walletId,
                userId = userId,
                customerId = customerId,
                businessId = businessId,
                orderId = orderId
            )
        }
    }

    /**
     * Only transactionId is required; the nullable fields default to null and are passed straight
     * through.
     */
    fun updateTransaction(
        transactionId: String,
        status: String? = null,
        gatewayResponse: String? = null,
        description: String? = null,
        reference: String? = null
    ) {
        scope.launch {
            repository.updateTransaction(
                transactionId = transactionId,
                status = status,
                gatewayResponse = gatewayResponse,
                description = description,
                reference = reference
            )
        }
    }

    fun deleteTransaction(transactionId: String) {
        scope.launch {
            repository.deleteTransaction(transactionId)
        }
    }

    fun getTransactionsByWallet(walletId: String) {
        scope.launch {
            repository.getTransactionsByWallet(walletId)
        }
    }

    fun getTransactionsByUser(userId: String) {
        scope.launch {
            repository.getTransactionsByUser(userId)
        }
    }

    fun getTransactionsByCustomer(customerId: String) {
        scope.launch {
            repository.getTransactionsByCustomer(customerId)
        }
    }

    fun getTransactionsByOrder(orderId: String) {
        scope.launch {
            repository.getTransactionsByOrder(orderId)
        }
    }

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
        scope.launch {
            repository.processPayment(
                walletId = walletId,
                orderId = orderId,
                amount = amount,
                paymentMethod = paymentMethod,
                description = description,
                userId = userId,
                businessId = businessId,
                customerId = customerId
            )
        }
    }

    fun processRefund(
        transactionId: String,
        amount: Long,
        reason: String = ""
    ) {
        scope.launch {
            repository.processRefund(
                transactionId = transactionId,
                amount = amount,
                reason = reason
            )
        }
    }

    fun verifyTransaction(transactionId: String) {
        scope.launch {
            repository.verifyTransaction(transactionId)
        }
    }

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
        scope.launch {
            repository.exportTransactions(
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
    }

    fun getCurrentTransaction(): Transaction? {
        return repository.getCurrentTransaction()
    }

    fun getAllTransactions(): List<Transaction> {
        return repository.getAllTransactions()
    }

    fun clearError() {
        repository.clearError()
    }

    /**
     * Both checks are local: for example amount 0 or an empty walletId gives false, and nothing
     * asks the repository about balance.
     */
    fun canProcessPayment(walletId: String, amount: Long): Boolean {
        return validateAmount(amount) && validateWalletId(walletId)
    }

    /**
     * Checks only the current transaction, which must have this id, a status whose lowercased name
     * is "completed", and an amount of at least the requested refund, which must be positive. If
     * the current transaction is t1, completed, with amount 500, a refund of 500 passes, while
     * 600, 0 or id t2 fail.
     */
    fun canProcessRefund(transactionId: String, amount: Long): Boolean {
        val transaction = getCurrentTransaction()
        return transaction != null && 
                transaction.transactionId == transactionId &&
                transaction.status.name.lowercase() == "completed" &&
                amount <= transaction.amount &&
                validateAmount(amount)
    }

    /**
     * Returns the lowercased enum name of the current transaction's status only when its id
     * matches. If the current transaction is t1 and COMPLETED, "t1" gives "completed", while "t2"
     * gives null even if t2 is in the loaded list.
     */
    fun getTransactionStatus(transactionId: String): String? {
        val transaction = getCurrentTransaction()
        return if (transaction != null && transaction.transactionId == transactionId) {
            transaction.status.name.lowercase()
        } else null
    }

    /**
     * These four predicates return false whenever getTransactionStatus returns null, including for
     * an id that is not the current transaction.
     */
    fun isTransactionCompleted(transactionId: String): Boolean {
        return getTransactionStatus(transactionId) == "completed"
    }

    fun isTransactionPending(transactionId: String): Boolean {
        return getTransactionStatus(transactionId) == "pending"
    }

    fun isTransactionFailed(transactionId: String): Boolean {
        return getTransactionStatus(transactionId) == "failed"
    }

    fun isTransactionCancelled(transactionId: String): Boolean {
        return getTransactionStatus(transactionId) == "cancelled"
    }

    fun getTotalAmount(): Long {
        return repository.getTotalAmount()
    }

    fun getTotalAmountByType(type: String): Long {
        return repository.getTotalAmountByType(type)
    }

    fun getTransactionsByType(type: String): List<Transaction> {
        return repository.getTransactionsByType(type)
    }

    fun getTransactionsByStatus(status: String): List<Transaction> {
        return repository.getTransactionsByStatus(status)
    }

    /**
     * The three count methods take the size of a freshly fetched repository list, so each call
     * repeats the lookup.
     */
    fun getTransactionCount(): Int {
        return getAllTransactions().size
    }

    fun getTransactionCountByType(type: String): Int {
        return getTransactionsByType(type).size
    }

    fun getTransactionCountByStatus(status: String): Int {
        return getTransactionsByStatus(status).size
    }

    fun validateAmount(amount: Long): Boolean {
        return amount > 0
    }

    fun validateTransactionId(transactionId: String): Boolean {
        return transactionId.isNotEmpty()
    }

    fun validateWalletId(walletId: String): Boolean {
        return walletId.isNotEmpty()
    }

    fun validatePaymentMethod(paymentMethod: String): Boolean {
        return paymentMethod.isNotEmpty()
    }

    fun validateOrderId(orderId: String): Boolean {
        return orderId.isNotEmpty()
    }

    fun calculateTotal(transactions: List<Transaction>): Long {
        // An empty list sums to 0.
        return transactions.sumOf { it.amount }.toLong()
    }

    fun getCount(transactions: List<Transaction>): Int {
        return transactions.size
    }

    fun filterByType(transactions: List<Transaction>, type: String): List<Transaction> {
        // Compares against the lowercased type name without lowercasing the argument, so type must
        // be passed in lowercase: "Payment" matches nothing.
        return transactions.filter { it.type.name.lowercase() == type }
    }

    fun filterByDateRange(transactions: List<Transaction>, startDate: String, endDate: String): List<Transaction> {
        return transactions.filter { 
            // Plain string comparison, inclusive at both ends, so the result follows chronological
            // order only if createdAt and the bounds use a format that sorts as text.
            it.createdAt >= startDate && it.createdAt <= endDate 
        }
    }

    /**
     * The repository's error is cleared before logging, and the message is only logged; it is
     * never stored or rethrown.
     */
    fun handleError(error: String) {
        clearError()
        SeldaroLogger.e("TransactionHandler", "Transaction error: $error")
    }

    /**
     * Does nothing when there is no current transaction; otherwise it reloads by that
     * transaction's id, asynchronously through retrieveTransactions.
     */
    fun syncTransactionData() {
        val transaction = getCurrentTransaction()
        if (transaction != null) {
            retrieveTransactions(transactionId = transaction.transactionId)
        }
    }

    /**
     * Reloads the current transaction's whole wallet, not just that transaction, and does nothing
     * when there is none.
     */
    fun refreshTransactions() {
        val transaction = getCurrentTransaction()
        if (transaction != null) {
            retrieveTransactions(walletId = transaction.walletId)
        }
    }

    /**
     * Case-insensitive substring match on description, reference or id; an empty query matches
     * every transaction, because every string contains "".
     */
    fun searchTransactions(query: String): List<Transaction> {
        return getAllTransactions().filter { transaction ->
            transaction.description.contains(query, ignoreCase = true) ||
            transaction.reference.contains(query, ignoreCase = true) ||
            transaction.transactionId.contains(query, ignoreCase = true)
        }
    }

    /**
     * Same inclusive string-order rule as filterByDateRange, applied to the repository's full
     * list.
     */
    fun filterTransactionsByDateRange(startDate: String, endDate: String): List<Transaction> {
        return getAllTransactions().filter { transaction ->
            transaction.createdAt >= startDate && transaction.createdAt <= endDate
        }
    }

    /**
     * Both bounds are inclusive, so minAmount 100.0 and maxAmount 100.0 keep only amounts equal to
     * 100; a minimum above the maximum returns an empty list.
     */
    fun filterTransactionsByAmountRange(minAmount: Double, maxAmount: Double): List<Transaction> {
        return getAllTransactions().filter { transaction ->
            transaction.amount >= minAmount && transaction.amount <= maxAmount
        }
    }

    companion object {
        /**
         * Resolves a TransactionHandler from Koin on each call; whether the same instance comes
         * back depends on how it is registered there.
         */
        fun shared(): TransactionHandler = KoinPlatform.getKoin().get()
    }
}

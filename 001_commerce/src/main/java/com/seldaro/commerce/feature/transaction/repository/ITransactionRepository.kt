package com.seldaro.commerce.feature.transaction.repository

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.coroutines.flow.StateFlow

/**
 * Transaction repository interface defining the contract for transaction data operations
 */
interface ITransactionRepository {
    // StateFlows for reactive data
    val transactionState: StateFlow<Transaction?>
    /**
     * The suspend operations below return nothing, so whatever they produce can only reach callers
     * through these StateFlows, which hand each new collector the latest value first.
     */
    val transactionsLiveData: StateFlow<List<Transaction>>
    /**
     * StateFlow drops an emit equal to the current value, so setting true twice notifies
     * collectors only once.
     */
    val isLoading: StateFlow<Boolean>
    /**
     * Holds the latest error text; clearError is declared below for resetting it.
     */
    val errorMessage: StateFlow<String?>
    /**
     * Takes null, so the current transaction can be emptied as well as replaced.
     */
    suspend fun emitTransaction(value: Transaction?)
    /**
     * A list equal to the current one by equals() is conflated and not delivered again, even when
     * it is a new instance.
     */
    suspend fun emitTransactions(value: List<Transaction>)
    suspend fun emitError(value: String?)

    /**
     * Create a new transaction
     */
    suspend fun createTransaction(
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
    )

    /**
     * Retrieve transactions with filters
     */
    suspend fun retrieveTransactions(
        transactionId: String? = null,
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        orderId: String? = null
    )

    /**
     * Update a transaction
     */
    suspend fun updateTransaction(
        transactionId: String,
        status: String? = null,
        gatewayResponse: String? = null,
        description: String? = null,
        reference: String? = null
    )

    /**
     * Delete a transaction
     */
    suspend fun deleteTransaction(transactionId: String)

    /**
     * Get transactions by wallet ID
     */
    suspend fun getTransactionsByWallet(walletId: String)

    /**
     * Get transactions by user ID
     */
    suspend fun getTransactionsByUser(userId: String)

    /**
     * Get transactions by customer ID
     */
    suspend fun getTransactionsByCustomer(customerId: String)

    /**
     * Get transactions by order ID
     */
    suspend fun getTransactionsByOrder(orderId: String)

    /**
     * Process payment
     */
    suspend fun processPayment(
        walletId: String,
        orderId: String,
        amount: Long,
        paymentMethod: String,
        description: String,
        userId: String,
        businessId: String,
        customerId: String
    )

    /**
     * Process refund
     */
    suspend fun processRefund(
        transactionId: String,
        amount: Long,
        reason: String
    )

    /**
     * Verify transaction
     */
    suspend fun verifyTransaction(transactionId: String)

    /**
     * Export transactions
     */
    suspend fun exportTransactions(
        walletId: String? = null,
        userId: String? = null,
        customerId: String? = null,
        businessId: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        type: String? = null,
        status: String? = null
    )

    /**
     * Clear current error message
     */
    fun clearError()

    /**
     * Get current transaction
     */
    fun getCurrentTransaction(): Transaction?

    /**
     * Get all transactions
     */
    fun getAllTransactions(): List<Transaction>

    /**
     * Get transactions by type
     */
    fun getTransactionsByType(type: String): List<Transaction>

    /**
     * Get transactions by status
     */
    fun getTransactionsByStatus(status: String): List<Transaction>

    /**
     * Get total amount
     */
    fun getTotalAmount(): Long

    /**
     * Get total amount by type
     */
    fun getTotalAmountByType(type: String): Long
}

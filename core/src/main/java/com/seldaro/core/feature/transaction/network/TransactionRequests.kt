/*
 * Request and reply bodies for the transaction endpoints. Requests carry type and status as plain
 * text rather than the model's enums, and amounts as Long, like Transaction.amount. Each reply
 * wraps status and message text around a payload: a single Transaction, a list, or CSV text. The
 * payload is nullable, so a reply without it still decodes.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.serialization.Serializable

/**
 * Currency travels as currency and currencySymbol, not the model's currencyCode; gatewayResponse
 * has no counterpart on Transaction.
 */
@Serializable
data class CreateTransactionRequest(
    val walletId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val orderId: String = "",
    val type: String = "",
    val amount: Long = 0L,
    val currency: String = "",
    val currencySymbol: String = "",
    val description: String = "",
    val reference: String = "",
    val paymentMethod: String = "",
    val gatewayResponse: String = "",
)

/**
 * Every field is nullable, so one shape serves retrieve, the paged fetch and the list-by lookups,
 * each filling only its keys.
 */
@Serializable
data class RetrieveTransactionRequest(
    val transactionId: String? = null,
    val walletId: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null,
    val orderId: String? = null,
    val page: Int? = null,
    val pageSize: Int? = null,
)

@Serializable
data class UpdateTransactionRequest(
    val transactionId: String = "",
    val status: String? = null,
    val gatewayResponse: String? = null,
    val description: String? = null,
    val reference: String? = null,
)

@Serializable
data class DeleteTransactionRequest(val transactionId: String = "")

@Serializable
data class VerifyTransactionRequest(val transactionId: String = "")

/**
 * Unlike CreateTransactionRequest, it carries no type, currency or reference.
 */
@Serializable
data class ProcessPaymentRequest(
    val walletId: String = "",
    val orderId: String = "",
    val amount: Long = 0L,
    val paymentMethod: String = "",
    val description: String = "",
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
)

@Serializable
data class ProcessRefundRequest(val transactionId: String = "", val amount: Long = 0L, val reason: String = "")

@Serializable
data class ExportTransactionsRequest(
    val walletId: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val type: String? = null,
    val status: String? = null,
)

@Serializable
data class TransactionResponse(val status: String = "", val message: String = "", val payload: Transaction? = null)

/**
 * Same shape as TransactionResponse; only processPaymentAsync decodes it.
 */
@Serializable
data class ProcessPaymentResponse(val status: String = "", val message: String = "", val payload: Transaction? = null)

@Serializable
data class RetrieveTransactionResponse(val status: String = "", val message: String = "", val payload: List<Transaction>? = null)

/** The export as CSV text. */
@Serializable
data class ExportTransactionsResponse(val status: String = "", val message: String = "", val payload: String? = null)

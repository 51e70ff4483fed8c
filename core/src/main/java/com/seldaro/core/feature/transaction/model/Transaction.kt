/*
 * Declares the transaction record and its type and status enums, decoded from the transaction
 * endpoints' replies. createdAt and updatedAt are var, unlike the other fields.
 */
package com.seldaro.core.feature.transaction.model

import kotlinx.serialization.Serializable

@Serializable
enum class TransactionType { SALE, PAYMENT, REFUND }

/**
 * Requests pass status as plain text. Under kotlinx.serialization's default settings, a reply's
 * status must match one of these names exactly to decode.
 */
@Serializable
enum class TransactionStatus { PENDING, COMPLETED, FAILED, CANCELLED }

/** A money movement; [amount] is in minor units, the dates are ISO-8601 text. */
@Serializable
data class Transaction(
    val transactionId: String = "",
    val walletId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val orderId: String = "",
    val type: TransactionType = TransactionType.SALE,
    val amount: Long = 0L,
    val currencyCode: String = "",
    val description: String = "",
    val reference: String = "",
    val paymentMethod: String = "",
    val status: TransactionStatus = TransactionStatus.PENDING,
    var createdAt: String = "",
    var updatedAt: String = "",
)

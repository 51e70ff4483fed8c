/*
 * Immutable data class holding one ledger write; two instances are equal when every field matches.
 */
package com.seldaro.commerce.feature.transaction.repository

data class LedgerWrite(
    val id: String, val sourceType: String, val sourceId: String,
    val businessId: String, val userId: String, val customerId: String,
    val amount: Double, val currency: String, val direction: String,
    val deviceId: String, val status: String
)

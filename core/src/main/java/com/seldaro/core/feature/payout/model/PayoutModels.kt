package com.seldaro.core.feature.payout.model

import kotlinx.serialization.Serializable

/** A seller's bank account that payouts go to. */
@Serializable
data class PayoutAccount(
    val id: String = "",
    val businessId: String = "",
    val sellerId: String = "",
    val accountNumber: String = "",
)

/** How often a seller is paid out. */
@Serializable
data class PayoutSchedule(
    val id: String = "",
    val businessId: String = "",
    val sellerId: String = "",
    val frequency: String = "",
)

/** One run of payouts to a seller's account. */
@Serializable
data class PayoutBatch(
    val id: String = "",
    val businessId: String = "",
    val accountId: String = "",
    val amount: Long = 0L,
    val status: String = "",
)

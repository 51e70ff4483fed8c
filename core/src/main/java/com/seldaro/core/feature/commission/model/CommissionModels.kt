package com.seldaro.core.feature.commission.model

import kotlinx.serialization.Serializable

/** How the platform's commission on an order is worked out: [ruleType] PERCENTAGE or FIXED. */
@Serializable
data class CommissionRule(
    val id: String = "",
    val businessId: String = "",
    val ruleType: String = "",
    val rate: Double = 0.0,
    val minOrderValue: Double = 0.0,
)

/** The commission earned on one order; [status] PENDING, APPROVED or PAID. */
@Serializable
data class CommissionEarning(
    val id: String = "",
    val businessId: String = "",
    val sellerId: String = "",
    val orderId: String = "",
    val orderAmount: Double = 0.0,
    val amount: Double = 0.0,
    val status: String = "",
)

/** A payout of commissions; [status] PENDING, PROCESSING, COMPLETED or FAILED. */
@Serializable
data class Payout(
    val id: String = "",
    val businessId: String = "",
    val sellerId: String = "",
    val amount: Double = 0.0,
    val status: String = "",
)

package com.seldaro.core.feature.loyalty.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/** A tier of a loyalty program: reached at [minimumPoints] lifetime points, earning at [multiplier]. */
@Serializable
data class LoyaltyTier(
    val name: String = "",
    val minimumPoints: Int = 0,
    val multiplier: Double = 1.0,
)

@Serializable
data class LoyaltyProgram(
    val id: String? = null,
    val businessId: String = "",
    val name: String = "",
    /** Points earned for one unit of currency spent. */
    val pointsPerCurrencyUnit: Double = 1.0,
    /** What one point is worth when redeemed. */
    val pointValue: Money = Money.ZERO,
    val minimumRedemptionPoints: Int = 0,
    val tiers: List<LoyaltyTier> = emptyList(),
    val isActive: Boolean = true,
)

@Serializable
data class LoyaltyAccount(
    val id: String? = null,
    val programId: String = "",
    val customerId: String = "",
    val businessId: String = "",
    val points: Int = 0,
    val lifetimePoints: Int = 0,
    val tier: String = "",
)

@Serializable
data class LoyaltyTransaction(
    val id: String? = null,
    val accountId: String = "",
    val customerId: String = "",
    /** EARN or REDEEM. */
    val type: String = "",
    val points: Int = 0,
    val orderId: String = "",
    val createdAt: String = "",
)

package com.seldaro.core.feature.giftcard.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

@Serializable
data class GiftCard(
    val id: String? = null,
    val code: String = "",
    val businessId: String = "",
    val initialBalance: Money = Money.ZERO,
    val currentBalance: Money = Money.ZERO,
    val currencyCode: String = "",
    /** ACTIVE, REDEEMED, EXPIRED or DISABLED. */
    val status: String = "ACTIVE",
    /** ISO date (yyyy-MM-dd); empty when the card does not expire. */
    val expiryDate: String = "",
)

@Serializable
data class GiftCardTransaction(
    val id: String? = null,
    val giftCardId: String = "",
    val amount: Money = Money.ZERO,
    val balanceAfter: Money = Money.ZERO,
    val orderId: String = "",
    val createdAt: String = "",
)

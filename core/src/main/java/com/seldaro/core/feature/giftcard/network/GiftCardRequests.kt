/*
 * Request bodies and replies for gift cards: create, fetch one, list, redeem and check the
 * balance. Amounts travel as Money, and replies carry a card, a nullable list, or a transaction.
 */
package com.seldaro.core.feature.giftcard.network

import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.giftcard.model.GiftCardTransaction
import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/**
 * initialBalance and currentBalance are separate fields, both defaulting to Money.ZERO; nothing
 * here makes them equal. status defaults to ACTIVE.
 */
@Serializable
data class CreateGiftCardRequest(
    val code: String = "",
    val businessId: String = "",
    val initialBalance: Money = Money.ZERO,
    val currentBalance: Money = Money.ZERO,
    val currencyCode: String = "",
    val expiryDate: String = "",
    val status: String = "ACTIVE",
)

@Serializable
data class RetrieveGiftCardRequest(val id: String = "", val businessId: String = "")

@Serializable
data class RetrieveAllGiftCardsRequest(val businessId: String = "", val status: String = "")

/**
 * A redemption names the card by giftCardId, together with the amount and the order it pays for.
 */
@Serializable
data class RedeemGiftCardRequest(val giftCardId: String = "", val amount: Money = Money.ZERO, val orderId: String = "")

/**
 * Balance checks look the card up by code, not by id.
 */
@Serializable
data class CheckBalanceRequest(val code: String = "", val businessId: String = "")

@Serializable
data class GiftCardResponse(val status: String = "", val message: String = "", val payload: GiftCard? = null)

@Serializable
data class GiftCardListResponse(val status: String = "", val message: String = "", val payload: List<GiftCard>? = null)

/**
 * payload is the GiftCardTransaction a redemption records.
 */
@Serializable
data class GiftCardTransactionResponse(
    val status: String = "",
    val message: String = "",
    val payload: GiftCardTransaction? = null,
)

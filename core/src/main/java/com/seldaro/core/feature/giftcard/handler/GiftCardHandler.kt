package com.seldaro.core.feature.giftcard.handler

import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.money.Money

/** The gift card rules: expiry, effective status and whether an amount can be redeemed. */
class GiftCardHandler {

    /** True when [currentDateIso] (yyyy-MM-dd) lies after the card's expiry date. */
    fun isExpired(giftCard: GiftCard, currentDateIso: String): Boolean =
        giftCard.expiryDate.isNotEmpty() && currentDateIso.take(10) > giftCard.expiryDate.take(10)

    /** EXPIRED past the expiry date, REDEEMED when nothing is left, else the card's own status. */
    fun effectiveStatus(giftCard: GiftCard, currentDateIso: String): String = when {
        isExpired(giftCard, currentDateIso) -> "EXPIRED"
        giftCard.currentBalance <= Money.ZERO -> "REDEEMED"
        else -> giftCard.status
    }

    fun canRedeem(giftCard: GiftCard, amount: Money, currentDateIso: String): Boolean =
        amount > Money.ZERO && effectiveStatus(giftCard, currentDateIso) == "ACTIVE" &&
            amount <= giftCard.currentBalance
}

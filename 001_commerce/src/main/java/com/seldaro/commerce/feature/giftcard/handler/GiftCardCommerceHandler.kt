package com.seldaro.commerce.feature.giftcard.handler

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.giftcard.handler.GiftCardHandler
import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.money.Money

import kotlin.math.round

/**
 * Thin wrapper over [GiftCardHandler] for pure business rule calculations in commerce.
 * Can operate without a repository since all calculations take models as input.
 *
 * Injectable via Koin:
 * ```
 * GiftCardCommerceHandler.shared().canRedeem(card, amount, today)
 * ```
 */
class GiftCardCommerceHandler {

    private val coreHandler = GiftCardHandler()

    /**
     * Determines whether this amount can be redeemed from this gift card.
     */
    fun canRedeem(giftCard: GiftCard, amount: Double, currentDateIso: String): Boolean =
        coreHandler.canRedeem(giftCard, Money.fromDouble(amount), currentDateIso)

    /**
     * Checks if a specific date string is beyond the expiry date.
     */
    fun isExpired(giftCard: GiftCard, currentDateIso: String): Boolean =
        coreHandler.isExpired(giftCard, currentDateIso)

    /**
     * Evaluates the effective status that a card currently holds.
     */
    fun effectiveStatus(giftCard: GiftCard, currentDateIso: String): String =
        coreHandler.effectiveStatus(giftCard, currentDateIso)

    /**
     * Formats the current gift card balance as a readable currency string.
     */
    fun formatBalance(giftCard: GiftCard): String {
        // Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, and prints as 12.35.
        val balDouble = giftCard.currentBalance.toDouble()
        val rounded = round(balDouble * 100) / 100.0
        // The result is not padded to two decimals, so 10.0 prints as "USD 10.0" when the code is
        // USD.
        return "${giftCard.currencyCode} $rounded"
    }

    /**
     * Returns the gift card code with all but the last four characters masked.
     */
    fun maskedCode(giftCard: GiftCard): String {
        val code = giftCard.code
        // Codes of four characters or fewer are returned unmasked. "ABCDEFGH" becomes "****EFGH".
        return if (code.length > 4) {
            val last4 = code.takeLast(4)
            val mask = "*".repeat(code.length - 4)
            "$mask$last4"
        } else {
            code
        }
    }

    /**
     * The shared Gift Card Commerce handler resolved via Koin DI.
     */
    companion object {
        /**
         * The instance comes from SeldaroKoin, not from this class's constructor.
         */
        fun shared(): GiftCardCommerceHandler = SeldaroKoin.get()
    }
}

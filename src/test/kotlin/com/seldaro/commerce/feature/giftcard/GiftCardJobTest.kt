/*
 * Exercises gift cards end to end: the network creates, redeems and checks a card against the test
 * backend, and the handler's helpers mask the code, format the balance, decide whether an amount
 * can be redeemed and derive a status. Network calls return a Result whose payload is read with
 * getOrThrow, while failures are read back as exceptionOrNull.
 */
package com.seldaro.commerce.feature.giftcard

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.giftcard.handler.GiftCardCommerceHandler
import com.seldaro.commerce.feature.giftcard.network.GiftCardCommerceNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
import com.seldaro.core.feature.money.Money
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class GiftCardJobTest {
    /**
     * Kotlin runs initialisers in declaration order, so this block runs before the two fields
     * below and shared() is reached only after ensure().
     */
    init { TestStart.ensure() }

    private val network = GiftCardCommerceNetwork.shared()
    private val handler = GiftCardCommerceHandler.shared()

    @Test
    fun `a card is created, redeemed in part, refused beyond its balance and checked`() = runBlocking {
        // The card is created with two equal Money(5000) values, so the redemptions below start
        // from a balance of 5000.
        val card = network.createAsync(CreateGiftCardRequest("GC-TEST-7788", "business-1", Money(5000), Money(5000), "INR")).getOrThrow().payload!!
        // The expected text has the same 12-character length as the code, with all but the last
        // four characters replaced by asterisks.
        assertEquals("********7788", handler.maskedCode(card))
        // 5000 minus the 2000 redeemed leaves a balanceAfter of 3000.
        assertEquals(Money(3000), network.redeemAsync(RedeemGiftCardRequest(card.id!!, Money(2000))).getOrThrow().payload!!.balanceAfter)
        // 3001 is one more than the 3000 left, and the test expects an ApiError.Server failure
        // instead of a negative balance.
        assertIs<ApiError.Server>(network.redeemAsync(RedeemGiftCardRequest(card.id!!, Money(3001))).exceptionOrNull())
        val checked = network.checkBalanceAsync(CheckBalanceRequest("GC-TEST-7788")).getOrThrow().payload!!
        // The expected text shows the 3000 balance as 30.0, after the currency code.
        assertEquals("INR 30.0", handler.formatBalance(checked))
    }

    @Test
    fun `expiry, an empty balance and the amount decide redeemability and status`() {
        val card = GiftCard(code = "ABCD", currentBalance = Money(1000), expiryDate = "2026-06-30")
        // The amount is a Double set against Money(1000), and 10.0 is accepted on the expiry date
        // itself.
        assertTrue(handler.canRedeem(card, 10.0, "2026-06-30"))
        // 10.01 is refused against the same balance that allows 10.0.
        assertFalse(handler.canRedeem(card, 10.01, "2026-06-30"))
        // A zero amount is refused even though the balance covers it.
        assertFalse(handler.canRedeem(card, 0.0, "2026-06-30"))
        // One day past the expiry date, the status is EXPIRED.
        assertEquals("EXPIRED", handler.effectiveStatus(card, "2026-07-01"))
        // A zero balance gives REDEEMED even on a date well before expiry.
        assertEquals("REDEEMED", handler.effectiveStatus(card.copy(currentBalance = Money.ZERO), "2026-01-01"))
        // A code of only four characters comes back with nothing masked.
        assertEquals("ABCD", handler.maskedCode(card))
    }
}

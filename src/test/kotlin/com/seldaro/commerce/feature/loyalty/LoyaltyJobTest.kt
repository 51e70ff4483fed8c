/*
 * Tests loyalty in two ways. One test runs a customer through LoyaltyCommerceNetwork against the
 * test backend: enrolment, earning, redeeming, a refused over-redemption, the balance and the
 * history. The other checks LoyaltyCommerceHandler's earning, redemption, value and tier rules
 * directly on the program defined here. The worked numbers below show the program's rate of 0.1
 * points per currency unit, the minimum redemption of 20, and the tier entries at work.
 */
package com.seldaro.commerce.feature.loyalty

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.feature.loyalty.handler.LoyaltyCommerceHandler
import com.seldaro.commerce.feature.loyalty.network.LoyaltyCommerceNetwork
import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTier
import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.commerce.seedLoyaltyProgram
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LoyaltyJobTest {
    init { TestStart.ensure() }

    private val handler = LoyaltyCommerceHandler.shared()
    private val program = LoyaltyProgram(
        businessId = "business-loyalty", pointsPerCurrencyUnit = 0.1, pointValue = Money(25), minimumRedemptionPoints = 20,
        tiers = listOf(LoyaltyTier("SILVER", 0, 1.0), LoyaltyTier("GOLD", 50, 1.5)),
    )

    @Test
    fun `a customer enrols, earns points for a purchase, redeems some and sees the history`() = runBlocking {
        val network = LoyaltyCommerceNetwork.shared()
        seedLoyaltyProgram(program)
        val stored = network.retrieveProgramAsync(RetrieveLoyaltyProgramRequest("business-loyalty")).getOrThrow().payload!!
        val account = network.enrollCustomerAsync(EnrollCustomerRequest(stored.id!!, "c-9")).getOrThrow().payload!!
        // 640 × 0.1 = 64 points, with the SILVER entry's 1.0 leaving the count unchanged.
        val earned = handler.calculatePointsEarned(stored, account.copy(tier = "SILVER"), 640.0)
        assertEquals(64, earned)
        network.earnPointsAsync(EarnPointsRequest(account.id!!, points = earned)).getOrThrow()
        // 64 earned minus 40 redeemed leaves 24, so a further 25 is refused in both the Async and
        // the callback form.
        network.redeemPointsAsync(RedeemPointsRequest(account.id!!, points = 40)).getOrThrow()
        assertTrue(network.redeemPointsAsync(RedeemPointsRequest(account.id!!, points = 25)).isFailure)
        assertNull(awaitCallback { network.redeemPoints(RedeemPointsRequest(account.id!!, points = 25), it) })
        assertEquals(24, network.getBalanceAsync(GetLoyaltyBalanceRequest(account.id!!)).getOrThrow().payload!!.points)
        // History lists the newest entry first, and the refused redemptions add no entries.
        assertEquals(listOf("REDEEM", "EARN"), network.getHistoryAsync(GetHistoryRequest(account.id!!)).getOrThrow().payload!!.map { it.type })
    }

    @Test
    fun `tier multiplier, redemption limits, value and tier upgrade follow the program`() {
        val gold = LoyaltyAccount(points = 30, lifetimePoints = 60, tier = "GOLD")
        // 100 × 0.1 × 1.5 = 15 for a GOLD account.
        assertEquals(15, handler.calculatePointsEarned(program, gold, 100.0))
        // 19 is under the minimum of 20, 31 exceeds the 30 points held, and 30 meets both limits.
        assertFalse(handler.canRedeem(program, gold, 19))
        assertFalse(handler.canRedeem(program, gold, 31))
        assertTrue(handler.canRedeem(program, gold, 30))
        // 30 points at a point value of Money(25) gives 30 × 25 = 750, formatted as Rs. 7.5.
        assertEquals("Rs. 7.5", handler.formatRedemptionValue(program, 30))
        // With 60 lifetime points a GOLD account needs no upgrade, while a SILVER one with the
        // same points passes GOLD's 50 and should move up.
        assertFalse(handler.shouldUpgradeTier(program, gold))
        assertTrue(handler.shouldUpgradeTier(program, gold.copy(tier = "SILVER")))
    }
}

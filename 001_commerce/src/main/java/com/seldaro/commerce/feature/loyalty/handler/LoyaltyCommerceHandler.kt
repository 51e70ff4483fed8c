/*
 * Adapts the core loyalty handler for commerce code. Double amounts are wrapped as Money on the
 * way in, and redemption values come back as Double. The tier and redemption checks pass straight
 * through, and the two format methods build display strings. Instances are resolved from Koin
 * through shared().
 */
package com.seldaro.commerce.feature.loyalty.handler

import com.seldaro.core.feature.loyalty.handler.LoyaltyHandler
import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.money.Money
import org.koin.mp.KoinPlatform

class LoyaltyCommerceHandler {
    fun calculatePointsEarned(program: LoyaltyProgram, account: LoyaltyAccount, currencyAmount: Double): Int {
        return coreHandler.calculatePointsEarned(program, account, Money.fromDouble(currencyAmount))
    }

    fun calculateRedemptionValue(program: LoyaltyProgram, points: Int): Double {
        return coreHandler.calculateRedemptionValue(program, points).toDouble()
    }

    fun canRedeem(program: LoyaltyProgram, account: LoyaltyAccount, points: Int): Boolean {
        return coreHandler.canRedeem(program, account, points)
    }

    fun shouldUpgradeTier(program: LoyaltyProgram, account: LoyaltyAccount): Boolean {
        return coreHandler.shouldUpgradeTier(program, account)
    }

    fun formatPointsBalance(points: Int): String {
        return "$points pts"
    }

    fun formatRedemptionValue(program: LoyaltyProgram, points: Int): String {
        val price = coreHandler.calculateRedemptionValue(program, points).toDouble()
        // Rounds to two decimals, for example 12.3456 becomes 1234.56, then 1235.0, then 12.35.
        // The result is still a Double, so 12.5 prints as "12.5", not "12.50".
        val rounded = kotlin.math.round(price * 100) / 100.0
        return "Rs. $rounded"
    }

    /**
     * Initialised when the instance is constructed, so it is ready before any method above can
     * run.
     */
    private val coreHandler : LoyaltyHandler = LoyaltyHandler()

    companion object {
        // Looks up the global Koin instance. Koin must already be started with a definition for
        // this class, or get() throws.
        fun shared(): LoyaltyCommerceHandler = KoinPlatform.getKoin().get()
    }
}

package com.seldaro.core.feature.loyalty.handler

import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.money.Money
import kotlin.math.floor

/** The loyalty arithmetic: points earned, what points are worth, redemption and tier checks. */
class LoyaltyHandler {

    /** Points for [amount] spent: the program's rate times the account's tier multiplier, rounded down. */
    fun calculatePointsEarned(program: LoyaltyProgram, account: LoyaltyAccount, amount: Money): Int {
        if (!program.isActive || amount <= Money.ZERO) return 0
        val multiplier = program.tiers.firstOrNull { it.name == account.tier }?.multiplier ?: 1.0
        return floor(amount.toDouble() * program.pointsPerCurrencyUnit * multiplier).toInt()
    }

    fun calculateRedemptionValue(program: LoyaltyProgram, points: Int): Money =
        if (points <= 0) Money.ZERO else program.pointValue * points

    fun canRedeem(program: LoyaltyProgram, account: LoyaltyAccount, points: Int): Boolean =
        program.isActive && points > 0 && points >= program.minimumRedemptionPoints && points <= account.points

    /** True when the account's lifetime points reach a tier above the one it holds. */
    fun shouldUpgradeTier(program: LoyaltyProgram, account: LoyaltyAccount): Boolean {
        val current = program.tiers.firstOrNull { it.name == account.tier }?.minimumPoints ?: -1
        return program.tiers.any { it.minimumPoints > current && account.lifetimePoints >= it.minimumPoints }
    }
}

/*
 * Holds the commission business rules: which status changes an earning or a payout may make, and
 * how much commission an order earns. Both the handler and its repository are resolved from the
 * Koin container, so both must be registered there before the handler is built.
 */
package com.seldaro.commerce.feature.commission.handler

import com.seldaro.commerce.feature.commission.repository.ICommissionRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class CommissionHandler : DomainHandler<Any>() {

    val repository: ICommissionRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): CommissionHandler = KoinPlatform.getKoin().get()

        // Keys are current statuses and values are the allowed next ones; a status missing as a
        // key, or mapped to an empty set, allows no move, so PAID ends an earning's lifecycle.
        private val validEarningTransitions: Map<String, Set<String>> = mapOf(
            "PENDING" to setOf("APPROVED"),
            "APPROVED" to setOf("PAID"),
            "PAID" to emptySet()
        )

        // FAILED can go back to PENDING, so a failed payout may pass through PROCESSING again,
        // while COMPLETED is final.
        private val validPayoutTransitions: Map<String, Set<String>> = mapOf(
            "PENDING" to setOf("PROCESSING", "FAILED"),
            "PROCESSING" to setOf("COMPLETED", "FAILED"),
            "COMPLETED" to emptySet(),
            "FAILED" to setOf("PENDING")
        )
    }

    fun isValidEarningTransition(from: String, to: String): Boolean {
        return validEarningTransitions[from]?.contains(to) ?: false
    }

    fun isValidPayoutTransition(from: String, to: String): Boolean {
        return validPayoutTransitions[from]?.contains(to) ?: false
    }

    /**
     * For PERCENTAGE the rate is a percent, so an order of 200.0 at rate 5.0 yields 10.0; FIXED
     * returns the rate whatever the order size. Orders below minOrderValue and unknown rule types
     * both yield 0.0.
     */
    fun calculateCommission(
        orderAmount: Double,
        ruleType: String,
        rate: Double,
        minOrderValue: Double
    ): Double {
        if (orderAmount < minOrderValue) return 0.0
        return when (ruleType) {
            "PERCENTAGE" -> orderAmount * (rate / 100)
            "FIXED" -> rate
            else -> 0.0
        }
    }
}

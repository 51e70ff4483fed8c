/*
 * Follows a commission from rule to paid earning and completed payout through the backend. It then
 * checks the handler's calculation and status-transition helpers. The earning and payout carry the
 * result of calculateCommission applied to the stored rule's fields. The test emits earnings and
 * payouts into the repository itself before reading them back.
 */
package com.seldaro.commerce.feature.commission

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.commission.handler.CommissionHandler
import com.seldaro.commerce.feature.commission.network.CommissionNetwork
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CommissionJobTest {
    init { TestStart.ensure() }

    private val network = CommissionNetwork.shared()
    private val handler = CommissionHandler.shared()
    private val business = "business-commission"

    @Test
    fun `a rule's commission is earned, approved, paid and paid out`() = runBlocking {
        val rule = network.createRuleAsync(CreateCommissionRuleRequest(business, "PERCENTAGE", 5.0, 500.0)).getOrThrow().payload!!
        // PERCENTAGE at 5.0 on a 1,200 order, which is above the 500 minimum, gives 1200 × 5 / 100
        // = 60, the amount asserted at the end.
        val amount = handler.calculateCommission(1_200.0, rule.ruleType, rule.rate, rule.minOrderValue)
        val earning = network.createEarningAsync(CreateCommissionEarningRequest(business, "seller-a", "order-1", 1_200.0, amount, "PENDING")).getOrThrow().payload!!
        // Earnings move PENDING → APPROVED → PAID one step at a time, because PENDING straight to
        // PAID is not a valid transition.
        for (to in listOf("APPROVED", "PAID")) network.updateEarningStatusAsync(UpdateEarningStatusRequest(earning.id, business, to)).getOrThrow()

        val payout = network.createPayoutAsync(CreatePayoutRequest(business, "seller-a", amount, "PENDING")).getOrThrow().payload!!
        // Payouts likewise go PENDING → PROCESSING → COMPLETED, because PENDING straight to
        // COMPLETED is rejected.
        for (to in listOf("PROCESSING", "COMPLETED")) network.updatePayoutStatusAsync(UpdatePayoutStatusRequest(payout.id, business, to)).getOrThrow()

        handler.repository.emitAllEarnings(network.retrieveEarningsAsync(RetrieveCommissionEarningsRequest(business)).getOrThrow().payload!!)
        handler.repository.emitAllPayouts(network.retrievePayoutsAsync(RetrievePayoutsRequest(business)).getOrThrow().payload!!)
        assertEquals(listOf(60.0 to "PAID"), handler.repository.allEarnings.value.map { it.amount to it.status })
        assertEquals(listOf(60.0 to "COMPLETED"), handler.repository.allPayouts.value.map { it.amount to it.status })
    }

    @Test
    fun `commission is a percent or a fixed sum, nothing below the minimum order or for an unknown type`() {
        // PERCENTAGE: 200 × 5% = 10 with no minimum. FIXED pays the rate itself, 25, once the
        // order reaches 100, while 99 falls short and pays 0. An unhandled type such as TIERED
        // pays 0.
        assertEquals(10.0, handler.calculateCommission(200.0, "PERCENTAGE", 5.0, 0.0))
        assertEquals(25.0, handler.calculateCommission(200.0, "FIXED", 25.0, 100.0))
        assertEquals(0.0, handler.calculateCommission(99.0, "FIXED", 25.0, 100.0))
        assertEquals(0.0, handler.calculateCommission(200.0, "TIERED", 5.0, 0.0))
    }

    @Test
    fun `earnings and payouts move only forward, a failed payout may retry, final states stay`() {
        assertFalse(handler.isValidEarningTransition("PENDING", "PAID"))
        assertFalse(handler.isValidEarningTransition("PAID", "APPROVED"))
        assertFalse(handler.isValidEarningTransition("UNKNOWN", "APPROVED"))
        // A FAILED payout may return to PENDING for a retry, but COMPLETED is final and an unknown
        // earning status allows no move.
        assertTrue(handler.isValidPayoutTransition("FAILED", "PENDING"))
        assertFalse(handler.isValidPayoutTransition("PENDING", "COMPLETED"))
        assertFalse(handler.isValidPayoutTransition("COMPLETED", "FAILED"))
    }
}

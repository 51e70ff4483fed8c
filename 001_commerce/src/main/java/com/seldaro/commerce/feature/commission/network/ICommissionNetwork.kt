/*
 * Declares the remote operations for commission rules, earnings and payouts, each taking a request
 * object and reporting through an onResult callback instead of returning a value. Every response
 * type is nullable, so each caller has to handle a null result. Rules are created, updated and
 * retrieved, while earnings and payouts take status updates whose allowed moves match the
 * transition tables in CommissionHandler, which this interface does not consult itself.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionEarningResponse
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.CreatePayoutResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesResponse
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsResponse
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusResponse
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusResponse

interface ICommissionNetwork {
    // Rules
    fun createRule(request: CreateCommissionRuleRequest, onResult: (CreateCommissionRuleResponse?) -> Unit)
    fun updateRule(request: UpdateCommissionRuleRequest, onResult: (UpdateCommissionRuleResponse?) -> Unit)
    /**
     * A caller that caches this result should pass the complete list to emitAllRules, since the
     * repository replaces its list rather than merging into it.
     */
    fun retrieveRules(request: RetrieveCommissionRulesRequest, onResult: (RetrieveCommissionRulesResponse?) -> Unit)
    // Earnings
    fun createEarning(request: CreateCommissionEarningRequest, onResult: (CreateCommissionEarningResponse?) -> Unit)
    /**
     * A requested change can be checked first with CommissionHandler.isValidEarningTransition,
     * which passes only PENDING to APPROVED and APPROVED to PAID.
     */
    fun updateEarningStatus(request: UpdateEarningStatusRequest, onResult: (UpdateEarningStatusResponse?) -> Unit)
    fun retrieveEarnings(request: RetrieveCommissionEarningsRequest, onResult: (RetrieveCommissionEarningsResponse?) -> Unit)
    // Payouts
    fun createPayout(request: CreatePayoutRequest, onResult: (CreatePayoutResponse?) -> Unit)
    /**
     * CommissionHandler.isValidPayoutTransition accepts PENDING or PROCESSING to FAILED, and
     * FAILED back to PENDING for another attempt.
     */
    fun updatePayoutStatus(request: UpdatePayoutStatusRequest, onResult: (UpdatePayoutStatusResponse?) -> Unit)
    /**
     * As with rules, a payout list cached through emitAllPayouts replaces the previous one
     * wholesale.
     */
    fun retrievePayouts(request: RetrievePayoutsRequest, onResult: (RetrievePayoutsResponse?) -> Unit)
}

/*
 * Request and response bodies for commission rules, the commission earned on each order, and
 * payouts to sellers. Every request carries businessId, and retrieval of earnings and payouts also
 * takes a sellerId. Status changes go through their own small requests, which carry only id,
 * businessId and the new status string.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.CommissionEarning
import com.seldaro.core.feature.commission.model.CommissionRule
import com.seldaro.core.feature.commission.model.Payout
import kotlinx.serialization.Serializable

/**
 * ruleType takes CommissionRule's PERCENTAGE or FIXED as a plain string.
 */
@Serializable
data class CreateCommissionRuleRequest(val businessId: String = "", val ruleType: String = "", val rate: Double = 0.0, val minOrderValue: Double = 0.0)

@Serializable
data class CreateCommissionRuleResponse(val status: String = "", val message: String = "", val payload: CommissionRule? = null)

/**
 * Unlike the nullable update requests elsewhere, every field here is non-null, so an unset rate or
 * minOrderValue is 0.0 and cannot be told apart from a real zero.
 */
@Serializable
data class UpdateCommissionRuleRequest(val id: String = "", val businessId: String = "", val ruleType: String = "", val rate: Double = 0.0, val minOrderValue: Double = 0.0)

@Serializable
data class UpdateCommissionRuleResponse(val status: String = "", val message: String = "", val payload: CommissionRule? = null)

@Serializable
data class RetrieveCommissionRulesRequest(val businessId: String = "")

@Serializable
data class RetrieveCommissionRulesResponse(val status: String = "", val message: String = "", val payload: List<CommissionRule>? = null)

/**
 * The caller sends both orderAmount and amount; this body does not derive the commission from a
 * rule.
 */
@Serializable
data class CreateCommissionEarningRequest(
    val businessId: String = "",
    val sellerId: String = "",
    val orderId: String = "",
    val orderAmount: Double = 0.0,
    val amount: Double = 0.0,
    val status: String = "",
)

@Serializable
data class CreateCommissionEarningResponse(val status: String = "", val message: String = "", val payload: CommissionEarning? = null)

/**
 * status takes CommissionEarning's PENDING, APPROVED or PAID.
 */
@Serializable
data class UpdateEarningStatusRequest(val id: String = "", val businessId: String = "", val status: String = "")

@Serializable
data class UpdateEarningStatusResponse(val status: String = "", val message: String = "", val payload: CommissionEarning? = null)

@Serializable
data class RetrieveCommissionEarningsRequest(val businessId: String = "", val sellerId: String = "")

@Serializable
data class RetrieveCommissionEarningsResponse(val status: String = "", val message: String = "", val payload: List<CommissionEarning>? = null)

@Serializable
data class CreatePayoutRequest(val businessId: String = "", val sellerId: String = "", val amount: Double = 0.0, val status: String = "")

@Serializable
data class CreatePayoutResponse(val status: String = "", val message: String = "", val payload: Payout? = null)

/**
 * status takes Payout's PENDING, PROCESSING, COMPLETED or FAILED.
 */
@Serializable
data class UpdatePayoutStatusRequest(val id: String = "", val businessId: String = "", val status: String = "")

@Serializable
data class UpdatePayoutStatusResponse(val status: String = "", val message: String = "", val payload: Payout? = null)

@Serializable
data class RetrievePayoutsRequest(val businessId: String = "", val sellerId: String = "")

@Serializable
data class RetrievePayoutsResponse(val status: String = "", val message: String = "", val payload: List<Payout>? = null)

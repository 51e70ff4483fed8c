/*
 * Request and response bodies for the loyalty calls. Each request names a program, account,
 * customer or business by id, and each response wraps a status string, a message and an optional
 * payload of the loyalty model types. Every field has a default, so a JSON body that leaves a
 * field out still decodes.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTransaction
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveLoyaltyProgramRequest(val businessId: String = "", val programId: String = "")

@Serializable
data class EnrollCustomerRequest(val programId: String = "", val customerId: String = "", val businessId: String = "")

/**
 * Carries a point count that is already worked out; nothing here applies pointsPerCurrencyUnit or
 * a tier multiplier.
 */
@Serializable
data class EarnPointsRequest(
    val accountId: String = "",
    val customerId: String = "",
    val points: Int = 0,
    val orderId: String = "",
)

/**
 * Same fields as EarnPointsRequest. Nothing here checks points against the balance or
 * minimumRedemptionPoints.
 */
@Serializable
data class RedeemPointsRequest(
    val accountId: String = "",
    val customerId: String = "",
    val points: Int = 0,
    val orderId: String = "",
)

@Serializable
data class GetLoyaltyBalanceRequest(val accountId: String = "", val customerId: String = "")

@Serializable
data class GetHistoryRequest(val accountId: String = "", val customerId: String = "")

@Serializable
data class LoyaltyProgramResponse(val status: String = "", val message: String = "", val payload: LoyaltyProgram? = null)

@Serializable
data class LoyaltyAccountResponse(val status: String = "", val message: String = "", val payload: LoyaltyAccount? = null)

@Serializable
data class LoyaltyTransactionResponse(val status: String = "", val message: String = "", val payload: LoyaltyTransaction? = null)

/**
 * The payload is nullable, so a failed call can still decode, with null in place of the list.
 */
@Serializable
data class LoyaltyTransactionListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<LoyaltyTransaction>? = null,
)

/*
 * Request and response bodies for referral programs and referrals. Program updates can change only
 * the reward amount and the per-user cap, because name has no field there. A referral is created
 * with referrerId, code and status, and only ApplyReferralCodeRequest pairs a refereeId with a
 * code. Every request carries businessId, and each response holds one record or a nullable list in
 * payload.
 */
package com.seldaro.core.feature.referral.network

import com.seldaro.core.feature.referral.model.Referral
import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.serialization.Serializable

@Serializable
data class CreateReferralProgramRequest(
    val businessId: String = "",
    val name: String = "",
    val rewardAmount: Double = 0.0,
    val maxReferralsPerUser: Int = 0,
)

@Serializable
data class CreateReferralProgramResponse(val status: String = "", val message: String = "", val payload: ReferralProgram? = null)

/** Fields left null are not sent, so the backend keeps their stored values. */
@Serializable
data class UpdateReferralProgramRequest(
    val id: String = "",
    val businessId: String = "",
    val rewardAmount: Double? = null,
    val maxReferralsPerUser: Int? = null,
)

@Serializable
data class UpdateReferralProgramResponse(val status: String = "", val message: String = "", val payload: ReferralProgram? = null)

@Serializable
data class RetrieveReferralProgramRequest(val businessId: String = "")

@Serializable
data class RetrieveReferralProgramResponse(val status: String = "", val message: String = "", val payload: List<ReferralProgram>? = null)

/**
 * status is a free-form String, not an enum, so its values are not checked on this side.
 */
@Serializable
data class CreateReferralRequest(
    val businessId: String = "",
    val programId: String = "",
    val referrerId: String = "",
    val code: String = "",
    val status: String = "",
)

@Serializable
data class CreateReferralResponse(val status: String = "", val message: String = "", val payload: Referral? = null)

/**
 * Lists referrals by referrer, not by program or code.
 */
@Serializable
data class RetrieveReferralRequest(val businessId: String = "", val referrerId: String = "")

@Serializable
data class RetrieveReferralResponse(val status: String = "", val message: String = "", val payload: List<Referral>? = null)

/**
 * Names the referral by code rather than by id.
 */
@Serializable
data class ApplyReferralCodeRequest(val businessId: String = "", val code: String = "", val refereeId: String = "")

@Serializable
data class ApplyReferralCodeResponse(val status: String = "", val message: String = "", val payload: Referral? = null)

/**
 * Needs the referral id, not the code, unlike ApplyReferralCodeRequest.
 */
@Serializable
data class CompleteReferralRequest(val id: String = "", val businessId: String = "")

@Serializable
data class CompleteReferralResponse(val status: String = "", val message: String = "", val payload: Referral? = null)

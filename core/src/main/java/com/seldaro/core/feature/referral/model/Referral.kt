/*
 * Serializable referral records: a Referral links a referrer to a referee under one program
 * through a code and a String status, and a ReferralProgram sets the reward amount and the
 * per-user referral cap.
 */
package com.seldaro.core.feature.referral.model

import kotlinx.serialization.Serializable

@Serializable
data class Referral(
    val id: String = "",
    val businessId: String = "",
    val programId: String = "",
    val referrerId: String = "",
    val refereeId: String = "",
    val code: String = "",
    val status: String = "",
)

@Serializable
data class ReferralProgram(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val rewardAmount: Double = 0.0,
    val maxReferralsPerUser: Int = 0,
)

/*
 * Declares the referral network calls, each taking a request object and handing its outcome to an
 * onResult callback rather than returning it. Callers therefore carry on their logic inside the
 * lambda they pass. Every callback receives a nullable response, so callers must check for null
 * before reading any field.
 */
package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeResponse
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CompleteReferralResponse
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramResponse
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralResponse
import com.seldaro.core.feature.referral.network.UpdateReferralProgramRequest
import com.seldaro.core.feature.referral.network.UpdateReferralProgramResponse

/**
 * Implementations decide when onResult runs and on which thread; the interface fixes neither.
 */
interface IReferralNetwork {
    fun createProgram(
        request: CreateReferralProgramRequest,
        onResult: (CreateReferralProgramResponse?) -> Unit
    )

    fun updateProgram(
        request: UpdateReferralProgramRequest,
        onResult: (UpdateReferralProgramResponse?) -> Unit
    )

    /**
     * One request yields one response for this call, even though the name suggests several
     * programs may come back.
     */
    fun retrievePrograms(
        request: RetrieveReferralProgramRequest,
        onResult: (RetrieveReferralProgramResponse?) -> Unit
    )

    fun createReferral(
        request: CreateReferralRequest,
        onResult: (CreateReferralResponse?) -> Unit
    )

    fun retrieveReferrals(
        request: RetrieveReferralRequest,
        onResult: (RetrieveReferralResponse?) -> Unit
    )

    fun applyReferralCode(
        request: ApplyReferralCodeRequest,
        onResult: (ApplyReferralCodeResponse?) -> Unit
    )

    fun completeReferral(
        request: CompleteReferralRequest,
        onResult: (CompleteReferralResponse?) -> Unit
    )
}

/*
 * Applies referral rules: a fixed status state machine, referral code generation and a per-user
 * limit check. The repository is resolved from Koin when the handler is constructed.
 */
package com.seldaro.commerce.feature.referral.handler

import com.seldaro.commerce.feature.referral.repository.IReferralRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
class ReferralHandler : DomainHandler<Any>() {

    val repository: IReferralRepository

    companion object {
        fun shared(): ReferralHandler {
            return KoinPlatform.getKoin().get()
        }

        /**
         * PENDING and ACCEPTED each allow three next statuses. COMPLETED, EXPIRED and CANCELLED
         * are terminal, with empty sets.
         */
        private val validTransitions = mapOf(
            "PENDING" to setOf("ACCEPTED", "EXPIRED", "CANCELLED"),
            "ACCEPTED" to setOf("COMPLETED", "EXPIRED", "CANCELLED"),
            "COMPLETED" to emptySet<String>(),
            "EXPIRED" to emptySet<String>(),
            "CANCELLED" to emptySet<String>()
        )
    }

    init {
        this.repository = KoinPlatform.getKoin().get()
    }

    fun isValidTransition(from: String, to: String): Boolean {
        // An unknown from-status yields null and therefore false. PENDING to COMPLETED is rejected
        // because it must pass through ACCEPTED. Matching is case-sensitive.
        return validTransitions[from]?.contains(to) ?: false
    }

    fun generateReferralCode(userId: String): String {
        // For example, "abc12345xyz" gives "ABC12345"; ids shorter than eight characters are used
        // whole.
        val prefix = userId.take(8).uppercase()
        // The suffix is the last five digits of epoch milliseconds, with no zero padding. For
        // example, 1700000012345 gives "12345", producing "REF-ABC12345-12345".
        val suffix = (Clock.System.now().toEpochMilliseconds() % 100000).toString()
        return "REF-$prefix-$suffix"
    }

    fun hasReachedLimit(currentReferrals: Int, maxReferralsPerUser: Int): Boolean {
        // A non-positive maxReferralsPerUser means unlimited
        if (maxReferralsPerUser <= 0) return false
        // With a maximum of 3, a current count of 3 counts as reached.
        return currentReferrals >= maxReferralsPerUser
    }
}

/*
 * Tests referrals through the network and through the handler's rules. The first test generates a
 * code for member-7, stores a pending referral with it, applies it for friend-1 and completes it.
 * It then lists member-7's referrals into the repository to check code, referee and status, and
 * checks that a code no referral holds fails to apply. The other tests pin down the code format,
 * hasReachedLimit and isValidTransition.
 */
package com.seldaro.commerce.feature.referral

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.referral.handler.ReferralHandler
import com.seldaro.commerce.feature.referral.network.ReferralNetwork
import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ReferralJobTest {
    init { TestStart.ensure() }

    private val network = ReferralNetwork.shared()
    private val handler = ReferralHandler.shared()
    private val business = "business-referrals"

    @Test
    fun `a generated code is applied by a friend and the referral completed`() = runBlocking {
        val code = handler.generateReferralCode("member-7")
        network.createReferralAsync(CreateReferralRequest(business, "program-1", "member-7", code, "PENDING")).getOrThrow()
        val accepted = network.applyReferralCodeAsync(ApplyReferralCodeRequest(business, code, "friend-1")).getOrThrow().payload!!
        // Applying the code moves the referral on from PENDING, and the test checks that
        // isValidTransition allows this move.
        assertTrue(handler.isValidTransition("PENDING", accepted.status))
        network.completeReferralAsync(CompleteReferralRequest(accepted.id, business)).getOrThrow()

        handler.repository.emitAllReferrals(network.retrieveReferralsAsync(RetrieveReferralRequest(business, "member-7")).getOrThrow().payload!!)
        assertEquals(listOf(Triple(code, "friend-1", "COMPLETED")), handler.repository.allReferrals.value.map { Triple(it.code, it.refereeId, it.status) })
        assertTrue(network.applyReferralCodeAsync(ApplyReferralCodeRequest(business, "REF-NONE-1", "friend-2")).isFailure)
    }

    @Test
    fun `a code is REF, the user id's first eight characters upper-cased and a number`() {
        // abcdefghijk is cut to its first eight characters, ABCDEFGH, while u1 is shorter than
        // eight and is kept whole as U1.
        assertTrue(Regex("REF-ABCDEFGH-\\d{1,5}").matches(handler.generateReferralCode("abcdefghijk")))
        assertTrue(Regex("REF-U1-\\d{1,5}").matches(handler.generateReferralCode("u1")))
    }

    @Test
    fun `the limit holds at the maximum, none below one, and ended referrals move nowhere`() {
        assertTrue(handler.hasReachedLimit(5, 5))
        assertFalse(handler.hasReachedLimit(4, 5))
        // A maximum of 0 never counts as reached, even at 100.
        assertFalse(handler.hasReachedLimit(100, 0))
        // PENDING cannot jump straight to COMPLETED, and an unknown status has no moves.
        assertFalse(handler.isValidTransition("PENDING", "COMPLETED"))
        assertFalse(handler.isValidTransition("COMPLETED", "CANCELLED"))
        assertFalse(handler.isValidTransition("UNKNOWN", "ACCEPTED"))
    }
}

/*
 * Tests feature flags and experiments. The flag network creates, updates, retrieves and evaluates
 * a flag on the test backend, and ExperimentHandler's pure functions are checked for evaluation
 * order, variant assignment, conversion rate and status transitions. Evaluation follows a priority
 * order: a disabled flag is off, a targeted user is on, and any other user is bucketed against the
 * rollout percentage.
 */
package com.seldaro.commerce.feature.experiment

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.experiment.handler.ExperimentHandler
import com.seldaro.commerce.feature.experiment.network.FeatureFlagNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExperimentJobTest {
    init { TestStart.ensure() }

    private val experiments = ExperimentHandler.shared()
    private val flags = FeatureFlagNetwork.shared()
    private val business = "experiment-test"

    @Test
    fun `a flag is created, updated, retrieved and evaluated for a targeted user`() = runBlocking {
        // Created enabled with 0 percent rollout and "vip" targeted; the update below raises
        // rollout to 100.
        val flag = flags.createAsync(CreateFeatureFlagRequest(business, "beta", "Beta", true, 0.0, listOf("vip"))).getOrThrow().payload!!
        flags.updateAsync(UpdateFeatureFlagRequest(flag.id, business, rolloutPercentage = 100.0)).getOrThrow()
        val held = flags.retrieveAsync(RetrieveFeatureFlagRequest(business, "beta")).getOrThrow().payload.single()
        assertEquals(100.0, held.rolloutPercentage)
        // At 100 percent rollout even an untargeted user is on.
        assertTrue(experiments.evaluateFlag(held.isEnabled, held.rolloutPercentage, held.targetUsers, "anyone"))
        assertEquals(true, flags.evaluateAsync(EvaluateFeatureFlagRequest(business, "beta", "vip")).getOrThrow().payload?.enabled)
        // An unknown flag key gives the callback form null and fails the Async form with
        // ApiError.Server.
        assertNull(awaitCallback { cb -> flags.evaluate(EvaluateFeatureFlagRequest(business, "no-such-flag", "vip")) { cb(it) } })
        assertTrue(flags.evaluateAsync(EvaluateFeatureFlagRequest(business, "no-such-flag")).exceptionOrNull() is ApiError.Server)
    }

    @Test
    fun `flag evaluation - disabled wins over targeting, targeting over rollout, rollout buckets truncate`() {
        assertFalse(experiments.evaluateFlag(false, 100.0, listOf("vip"), "vip"))
        assertTrue(experiments.evaluateFlag(true, 0.0, listOf("vip"), "vip"))
        // The test computes the user's bucket as the unsigned remainder of String.hashCode by 100,
        // which stays in 0–99 even for a negative hash; the checks below expect the handler to use
        // the same bucket.
        val bucket = Integer.remainderUnsigned("u-42".hashCode(), 100)
        // The user is on only once rollout reaches a whole point above the bucket: bucket + 0.9 is
        // off and bucket + 1.0 is on, as if rollout were truncated before the comparison.
        assertFalse(experiments.evaluateFlag(true, bucket + 0.9, emptyList(), "u-42"))
        assertTrue(experiments.evaluateFlag(true, bucket + 1.0, emptyList(), "u-42"))
    }

    @Test
    fun `variants are stable and in range, rates guard zero, transitions follow the table`() {
        val variants = listOf("a", "b", "c")
        val users = (1..50).map { "user-$it" }
        // Assigning twice must give each user the same variant, and 50 users must reach all three
        // variants.
        val assigned = users.map { experiments.assignVariant(it, "exp", variants) }
        assertEquals(assigned, users.map { experiments.assignVariant(it, "exp", variants) })
        assertEquals(variants.toSet(), assigned.toSet())
        // An empty variant list gives an empty string.
        assertEquals("", experiments.assignVariant("u", "exp", emptyList()))
        assertEquals(0.0, experiments.calculateConversionRate(0, 5))
        // 5 conversions of 200 participants: 5 / 200 × 100 = 2.5 percent; zero participants gives
        // 0.0.
        assertEquals(2.5, experiments.calculateConversionRate(200, 5))
        assertTrue(experiments.isValidTransition("PAUSED", "RUNNING"))
        // DRAFT cannot jump to PAUSED, COMPLETED is final, and an unknown status has no moves.
        assertFalse(experiments.isValidTransition("DRAFT", "PAUSED"))
        assertFalse(experiments.isValidTransition("COMPLETED", "RUNNING"))
        assertFalse(experiments.isValidTransition("UNKNOWN", "RUNNING"))
    }
}

/*
 * Checks experiment status changes against a fixed transition table, computes conversion
 * percentages and buckets users into variants and flag rollouts by hashing. Each method depends
 * only on its arguments, so the same inputs always give the same answer.
 */
package com.seldaro.commerce.feature.experiment.handler

import com.seldaro.commerce.feature.experiment.repository.IExperimentRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Logic handler for A/B experiments and feature flags.
 */
class ExperimentHandler : DomainHandler<Any>() {

    val repository: IExperimentRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): ExperimentHandler = KoinPlatform.getKoin().get()

        // COMPLETED maps to an empty set, so it is a terminal state; a `from` state missing from
        // this map makes isValidTransition return false through the null lookup.
        private val validTransitions = mapOf(
            "DRAFT" to setOf("RUNNING"),
            "RUNNING" to setOf("PAUSED", "COMPLETED"),
            "PAUSED" to setOf("RUNNING", "COMPLETED"),
            "COMPLETED" to emptySet()
        )
    }



    fun isValidTransition(from: String, to: String): Boolean {
        return validTransitions[from]?.contains(to) ?: false
    }

    fun calculateConversionRate(impressions: Int, conversions: Int): Double {
        // Guards against division by zero; for example, 200 impressions with 5 conversions gives
        // 2.5.
        if (impressions <= 0) return 0.0
        return (conversions.toDouble() / impressions.toDouble()) * 100.0
    }

    fun assignVariant(userId: String, experimentId: String, variantIds: List<String>): String {
        if (variantIds.isEmpty()) return ""
        val hash = (userId + experimentId).hashCode()
        // The unsigned remainder keeps a negative hash within 0 until size, so the same user and
        // experiment always get the same variant.
        val index = Integer.remainderUnsigned(hash, variantIds.size)
        return variantIds[index]
    }

    fun evaluateFlag(
        isEnabled: Boolean,
        rolloutPercentage: Double,
        targetUsers: List<String>,
        userId: String
    ): Boolean {
        if (!isEnabled) return false
        // Listed target users are enabled regardless of the rollout percentage.
        if (targetUsers.isNotEmpty() && userId in targetUsers) return true
        if (rolloutPercentage >= 100.0) return true
        if (rolloutPercentage <= 0.0) return false
        val hash = userId.hashCode()
        val normalizedHash = Integer.remainderUnsigned(hash, 100)
        // The percentage is truncated, so 12.9 behaves as 12 and only buckets 0 to 11 pass.
        return normalizedHash < rolloutPercentage.toInt()
    }
}

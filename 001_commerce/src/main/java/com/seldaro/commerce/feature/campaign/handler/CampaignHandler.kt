/*
 * Pure campaign rules: percentage rates over a sent count, and a fixed table of allowed status
 * changes read by isValidTransition. The repository comes from SeldaroKoin at construction, and
 * these methods use neither it nor any mutable state.
 */
package com.seldaro.commerce.feature.campaign.handler

import com.seldaro.commerce.feature.campaign.repository.ICampaignRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

class CampaignHandler : DomainHandler<Any>() {
    companion object {
        fun shared(): CampaignHandler {
            return SeldaroKoin.get<CampaignHandler>()
        }

        // Allowed status changes for a campaign, keyed by its current status
        private val validTransitions: Map<String, Set<String>> = mapOf(
            "DRAFT" to setOf("SCHEDULED", "RUNNING", "CANCELLED"),
            "SCHEDULED" to setOf("RUNNING", "CANCELLED"),
            "RUNNING" to setOf("PAUSED", "COMPLETED", "CANCELLED"),
            "PAUSED" to setOf("RUNNING", "CANCELLED"),
            "COMPLETED" to emptySet(),
            "CANCELLED" to emptySet()
        )
    }

    val repository: ICampaignRepository = SeldaroKoin.get<ICampaignRepository>()

    // Campaign Logic

    fun calculateConversionRate(sentCount: Int, convertedCount: Int): Double {
        // Zero or negative sent counts return 0.0 rather than dividing by zero; otherwise the
        // result is a percentage, so 25 of 200 gives 12.5.
        if (sentCount <= 0) return 0.0
        return (convertedCount.toDouble() / sentCount.toDouble()) * 100.0
    }

    fun calculateOpenRate(sentCount: Int, openedCount: Int): Double {
        if (sentCount <= 0) return 0.0
        return (openedCount.toDouble() / sentCount.toDouble()) * 100.0
    }

    fun calculateClickRate(sentCount: Int, clickedCount: Int): Double {
        if (sentCount <= 0) return 0.0
        return (clickedCount.toDouble() / sentCount.toDouble()) * 100.0
    }

    fun isValidTransition(from: String, to: String): Boolean {
        // Unknown statuses yield false, and lookups are case-sensitive; COMPLETED and CANCELLED
        // map to empty sets, so no change leaves them.
        val allowed = validTransitions[from] ?: return false
        return allowed.contains(to)
    }

}

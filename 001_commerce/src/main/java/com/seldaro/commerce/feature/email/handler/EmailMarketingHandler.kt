/*
 * Checks campaign status moves against a fixed table and turns open and click counts into
 * percentages of sent mail. The repository and the shared instance both come from Koin, so both
 * must be registered before this class is built.
 */
package com.seldaro.commerce.feature.email.handler

import com.seldaro.commerce.feature.email.repository.IEmailMarketingRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class EmailMarketingHandler : DomainHandler<Any>() {

    val repository: IEmailMarketingRepository =
        KoinPlatform.getKoin().get()

    companion object {
        // Allowed campaign status changes, keyed by the current status
        private val validTransitions: Map<String, Set<String>> = mapOf(
            "DRAFT" to setOf("SCHEDULED", "SENDING", "CANCELLED"),
            "SCHEDULED" to setOf("SENDING", "CANCELLED"),
            "SENDING" to setOf("SENT", "PAUSED", "CANCELLED"),
            "SENT" to emptySet(),
            "PAUSED" to setOf("SENDING", "CANCELLED"),
            "CANCELLED" to emptySet()
        )

        fun shared(): EmailMarketingHandler = KoinPlatform.getKoin().get()
    }

    fun isValidTransition(from: String, to: String): Boolean {
        // An unknown from status gives false. SENT and CANCELLED allow no move, so DRAFT to SENT
        // is false.
        return validTransitions[from]?.contains(to) ?: false
    }

    fun calculateOpenRate(sentCount: Int, openedCount: Int): Double {
        if (sentCount <= 0) return 0.0
        // A zero or negative sent count gives 0.0 instead of dividing by zero. For example, 25
        // opened of 200 sent gives 12.5.
        return (openedCount.toDouble() / sentCount.toDouble()) * 100.0
    }

    fun calculateClickRate(sentCount: Int, clickedCount: Int): Double {
        if (sentCount <= 0) return 0.0
        // This uses the same guard and scale as the open rate, so 3 clicks of 40 sent gives 7.5.
        return (clickedCount.toDouble() / sentCount.toDouble()) * 100.0
    }
}

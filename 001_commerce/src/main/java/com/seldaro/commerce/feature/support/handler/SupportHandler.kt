/*
 * Encodes the support ticket rules as string constants and lookup tables: a status transition
 * graph, the accepted priorities and categories, and a numeric priority weight. Every check is a
 * lookup on companion data and is case-sensitive, so "open" is not treated as OPEN. Reopening a
 * closed ticket sits outside the transition graph and goes through canReopen and
 * reopenTargetStatus instead.
 */
package com.seldaro.commerce.feature.support.handler

import com.seldaro.commerce.feature.support.repository.ISupportRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Handles Support ticket lifecycle and validation logic.
 */
class SupportHandler : DomainHandler<Any>() {
    /**
     * Resolved from Koin when the handler is constructed, so an ISupportRepository definition must
     * be registered before the first instance is created.
     */
    val repository: ISupportRepository = KoinPlatform.getKoin().get<ISupportRepository>()

    companion object {
        fun shared(): SupportHandler {
            return KoinPlatform.getKoin().get<SupportHandler>()
        }

        const val STATUS_OPEN = "OPEN"
        const val STATUS_IN_PROGRESS = "IN_PROGRESS"
        const val STATUS_WAITING_ON_CUSTOMER = "WAITING_ON_CUSTOMER"
        const val STATUS_RESOLVED = "RESOLVED"
        const val STATUS_CLOSED = "CLOSED"

        const val PRIORITY_LOW = "LOW"
        const val PRIORITY_MEDIUM = "MEDIUM"
        const val PRIORITY_HIGH = "HIGH"
        const val PRIORITY_URGENT = "URGENT"

        const val CATEGORY_ORDER = "ORDER"
        const val CATEGORY_PAYMENT = "PAYMENT"
        const val CATEGORY_PRODUCT = "PRODUCT"
        const val CATEGORY_SHIPPING = "SHIPPING"
        const val CATEGORY_RETURN = "RETURN"
        const val CATEGORY_ACCOUNT = "ACCOUNT"
        const val CATEGORY_OTHER = "OTHER"

        private val terminalStatuses = setOf(STATUS_CLOSED)

        // Example: OPEN cannot go straight to RESOLVED and must pass through IN_PROGRESS first,
        // while CLOSED is reachable from every other status.
        private val validTransitions: Map<String, Set<String>> = mapOf(
            STATUS_OPEN to setOf(STATUS_IN_PROGRESS, STATUS_CLOSED),
            STATUS_IN_PROGRESS to setOf(STATUS_WAITING_ON_CUSTOMER, STATUS_RESOLVED, STATUS_CLOSED),
            STATUS_WAITING_ON_CUSTOMER to setOf(STATUS_IN_PROGRESS, STATUS_RESOLVED, STATUS_CLOSED),
            STATUS_RESOLVED to setOf(STATUS_CLOSED),
            STATUS_CLOSED to emptySet<String>()
        )

        private val validPriorities = setOf(PRIORITY_LOW, PRIORITY_MEDIUM, PRIORITY_HIGH, PRIORITY_URGENT)

        private val validCategories = setOf(
            CATEGORY_ORDER, CATEGORY_PAYMENT, CATEGORY_PRODUCT,
            CATEGORY_SHIPPING, CATEGORY_RETURN, CATEGORY_ACCOUNT, CATEGORY_OTHER
        )
    }

    // MARK: - Status Transitions

    fun isValidTransition(from: String, to: String): Boolean {
        if (from in terminalStatuses) return false
        // A from status that is missing from the map yields null, which becomes false.
        return validTransitions[from]?.contains(to) ?: false
    }

    fun canReopen(currentStatus: String): Boolean {
        // isValidTransition(CLOSED, OPEN) returns false, so reopening depends on this check rather
        // than on the graph.
        return currentStatus == STATUS_CLOSED
    }

    fun reopenTargetStatus(): String = STATUS_OPEN

    // MARK: - Validation

    fun isValidPriority(priority: String): Boolean = priority in validPriorities

    fun isValidCategory(category: String): Boolean = category in validCategories

    // MARK: - Priority ordering

    fun priorityWeight(priority: String): Int = when (priority) {
        // A higher weight means more urgent; any unknown string gets 0 and sorts below LOW.
        PRIORITY_URGENT -> 4
        PRIORITY_HIGH -> 3
        PRIORITY_MEDIUM -> 2
        PRIORITY_LOW -> 1
        else -> 0
    }
}

package com.seldaro.commerce.feature.fulfillment.handler

import com.seldaro.commerce.feature.fulfillment.repository.IFulfillmentRepository
import com.seldaro.core.feature.fulfillment.model.Fulfillment
import com.seldaro.core.feature.fulfillment.model.FulfillmentItem
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Domain handler for the fulfillment pipeline.
 * Shared instance via DI.
 */
class FulfillmentHandler : DomainHandler<Any>() {

    companion object {
        /**
         * Resolved through Koin, so callers share one handler.
         */
        fun shared(): FulfillmentHandler = KoinPlatform.getKoin().get()

        // Terminal states — no transitions out of DELIVERED or FAILED
        private val terminalStatuses = setOf("DELIVERED", "FAILED")

        // Allowed transitions per current status
        private val validTransitions: Map<String, Set<String>> = mapOf(
            "PENDING"        to setOf("PICKING",        "FAILED"),
            "PICKING"        to setOf("PICKED",          "FAILED"),
            "PICKED"         to setOf("PACKING",         "FAILED"),
            "PACKING"        to setOf("PACKED",          "FAILED"),
            "PACKED"         to setOf("READY_TO_SHIP",   "FAILED"),
            "READY_TO_SHIP"  to setOf("SHIPPED",         "FAILED"),
            "SHIPPED"        to setOf("DELIVERED",        "FAILED"),
            "DELIVERED"      to emptySet(),
            "FAILED"         to emptySet(),
        )
    }

    /**
     * Resolved when the handler is constructed, so IFulfillmentRepository must already be
     * registered in Koin by then.
     */
    val repository: IFulfillmentRepository = KoinPlatform.getKoin().get()

    // ─── Pure domain logic ────────────────────────────────────────────────────

    /** Returns true if transitioning from [from] to [to] is a valid step in the pipeline. */
    fun isValidTransition(from: String, to: String): Boolean {
        // DELIVERED and FAILED reject every target, even one added to their transition sets later.
        if (from in terminalStatuses) return false
        // Only one stage forward or a move to FAILED passes. For example, PACKED to SHIPPED is
        // false, and an unknown status gives false.
        return validTransitions[from]?.contains(to) == true
    }

    /** Next valid statuses from [current]. */
    fun nextStatuses(current: String): Set<String> = validTransitions[current] ?: emptySet()

    /** True when all items have pickedQuantity >= quantity. */
    fun isFullyPicked(fulfillment: Fulfillment, items: List<FulfillmentItem>): Boolean =
        items.all { it.pickedQuantity >= it.quantity }

    /** True when all items have packedQuantity >= quantity. */
    fun isFullyPacked(fulfillment: Fulfillment, items: List<FulfillmentItem>): Boolean =
        items.all { it.packedQuantity >= it.quantity }
}

/*
 * Applies pre-order rules: status changes follow a fixed transition table, the remaining balance
 * never drops below zero, and backorders are checked against a cap. The repository and the shared
 * instance both come from SeldaroKoin.
 */
package com.seldaro.commerce.feature.preorder.handler

import com.seldaro.commerce.feature.preorder.repository.IPreOrderRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.preorder.model.PreOrderStatus
import com.seldaro.core.handler.DomainHandler

class PreOrderHandler : DomainHandler<Any?>() {

    val repository: IPreOrderRepository = SeldaroKoin.get<IPreOrderRepository>()

    /**
     * PENDING to AVAILABLE gives false, since PENDING only allows CONFIRMED or CANCELLED.
     */
    fun isValidTransition(from: PreOrderStatus, to: PreOrderStatus): Boolean {
        if (from in terminalStatuses) return false
        // A status missing from the table is rejected rather than throwing.
        val allowed = validTransitions[from] ?: return false
        return to in allowed
    }

    fun calculateRemainingBalance(totalAmount: Double, depositAmount: Double): Double {
        // A deposit of 100.0 on a total of 80.0 yields 0.0, not -20.0.
        return maxOf(0.0, totalAmount - depositAmount)
    }

    fun canAcceptBackorder(currentCount: Int, maxAllowed: Int): Boolean {
        // A maxAllowed of 0 means no cap; with 5 allowed, a count of 4 passes and 5 fails.
        return maxAllowed == 0 || currentCount < maxAllowed
    }

    companion object {
        private val terminalStatuses = setOf(PreOrderStatus.FULFILLED, PreOrderStatus.CANCELLED)

        private val validTransitions: Map<PreOrderStatus, Set<PreOrderStatus>> = mapOf(
            PreOrderStatus.PENDING to setOf(PreOrderStatus.CONFIRMED, PreOrderStatus.CANCELLED),
            PreOrderStatus.CONFIRMED to setOf(PreOrderStatus.AVAILABLE, PreOrderStatus.CANCELLED),
            PreOrderStatus.AVAILABLE to setOf(PreOrderStatus.FULFILLED, PreOrderStatus.CANCELLED),
            PreOrderStatus.FULFILLED to emptySet(),
            PreOrderStatus.CANCELLED to emptySet()
        )

        fun shared(): PreOrderHandler {
            return SeldaroKoin.get<PreOrderHandler>()
        }
    }
}

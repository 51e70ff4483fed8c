/*
 * Exposes the stored returns and the current return as read-only state flows, and looks up returns
 * by id. Both are passed through from a repository that is fetched once, when the handler is
 * built. It also checks whether a return may move from one status to another, using a fixed table
 * of allowed next statuses.
 */
package com.seldaro.commerce.feature.returns.handler

import com.seldaro.commerce.feature.returns.repository.ReturnRepository
import com.seldaro.core.feature.returns.model.ReturnRequest
import com.seldaro.core.feature.returns.status.ReturnStatus
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ReturnHandler {

    companion object {
        /**
         * Resolves the instance from Koin, so Koin must be started before this is called.
         */
        fun shared(): ReturnHandler {
            return KoinPlatform.getKoin().get()
        }

        /**
         * REJECTED and REFUNDED allow no further moves.
         */
        private val terminalStatuses = setOf(ReturnStatus.REJECTED, ReturnStatus.REFUNDED)

        // Statuses a return may move to from each status
        private val validTransitions: Map<ReturnStatus, Set<ReturnStatus>> = mapOf(
            ReturnStatus.REQUESTED to setOf(ReturnStatus.APPROVED, ReturnStatus.REJECTED),
            ReturnStatus.APPROVED to setOf(ReturnStatus.SHIPPED_BACK),
            ReturnStatus.SHIPPED_BACK to setOf(ReturnStatus.RECEIVED),
            ReturnStatus.RECEIVED to setOf(ReturnStatus.REFUNDED),
            ReturnStatus.REJECTED to emptySet(),
            ReturnStatus.REFUNDED to emptySet()
        )
    }

    private val repository = ReturnRepository.shared()

    val allReturns: StateFlow<List<ReturnRequest>>
        get() = repository.allReturns

    val currentReturn: StateFlow<ReturnRequest>
        get() = repository.currentReturn

    fun findById(id: String): ReturnRequest? {
        return repository.findById(id)
    }

    fun isValidTransition(from: ReturnStatus, to: ReturnStatus): Boolean {
        // A terminal status gives false before the table is read, and a status missing from the
        // table gives an empty set. For example, REQUESTED to APPROVED is true, while APPROVED to
        // REFUNDED is false because only SHIPPED_BACK may follow APPROVED.
        if (terminalStatuses.contains(from)) return false
        return (validTransitions[from] ?: emptySet()).contains(to)
    }
}

/*
 * Keeps in-memory caches of commission rules, earnings and payouts as StateFlows that collectors
 * observe, with each emit call swapping in a whole new list. Every flow starts empty, and clear()
 * resets all three at once.
 */
package com.seldaro.commerce.feature.commission.repository

import com.seldaro.core.feature.commission.model.CommissionEarning
import com.seldaro.core.feature.commission.model.CommissionRule
import com.seldaro.core.feature.commission.model.Payout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CommissionRepository : ICommissionRepository {

    private val _allRules = MutableStateFlow<List<CommissionRule>>(mutableListOf())
    override val allRules: StateFlow<List<CommissionRule>> get() = _allRules
    /**
     * StateFlow skips a value equal to its current one, so emitting an equal list does not notify
     * collectors.
     */
    override suspend fun emitAllRules(value: List<CommissionRule>) { _allRules.emit(value) }

    private val _allEarnings = MutableStateFlow<List<CommissionEarning>>(mutableListOf())
    override val allEarnings: StateFlow<List<CommissionEarning>> get() = _allEarnings
    override suspend fun emitAllEarnings(value: List<CommissionEarning>) { _allEarnings.emit(value) }

    private val _allPayouts = MutableStateFlow<List<Payout>>(mutableListOf())
    override val allPayouts: StateFlow<List<Payout>> get() = _allPayouts
    override suspend fun emitAllPayouts(value: List<Payout>) { _allPayouts.emit(value) }

    /**
     * Sets value directly instead of emitting, so it needs no coroutine; it is not part of
     * ICommissionRepository, so callers holding only the interface cannot reach it.
     */
    fun clear() {
        _allRules.value = mutableListOf()
        _allEarnings.value = mutableListOf()
        _allPayouts.value = mutableListOf()
    }
}

/*
 * Keeps payout accounts, the schedule and batches in private MutableStateFlows and exposes them
 * read-only. Collectors receive each replacement value.
 */
package com.seldaro.commerce.feature.payout.repository

import com.seldaro.core.feature.payout.model.PayoutAccount
import com.seldaro.core.feature.payout.model.PayoutBatch
import com.seldaro.core.feature.payout.model.PayoutSchedule

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PayoutRepository : IPayoutRepository {

    private val _accounts = MutableStateFlow<List<PayoutAccount>>(emptyList())
    override val accounts: StateFlow<List<PayoutAccount>> get() = _accounts
    /**
     * On a MutableStateFlow, emit never actually suspends, and a value equal to the current one is
     * conflated without notifying collectors.
     */
    override suspend fun emitAccounts(value: List<PayoutAccount>) = _accounts.emit(value)

    /**
     * Starts with a default-constructed schedule, so observers always have a non-null value.
     */
    private val _schedule = MutableStateFlow(PayoutSchedule())
    override val schedule: StateFlow<PayoutSchedule> get() = _schedule
    override suspend fun emitSchedule(value: PayoutSchedule) = _schedule.emit(value)

    private val _batches = MutableStateFlow<List<PayoutBatch>>(emptyList())
    override val batches: StateFlow<List<PayoutBatch>> get() = _batches
    override suspend fun emitBatches(value: List<PayoutBatch>) = _batches.emit(value)

    /**
     * Resets all three flows to their starting values by assigning them directly, so it can be
     * called outside a coroutine.
     */
    fun clear() {
        _accounts.value = emptyList()
        _schedule.value = PayoutSchedule()
        _batches.value = emptyList()
    }
}

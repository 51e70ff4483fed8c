/*
 * Defines observable payout state: accounts, one schedule and batches. Each is read as a StateFlow
 * and replaced as a whole through its suspending emit method.
 */
package com.seldaro.commerce.feature.payout.repository

import com.seldaro.core.feature.payout.model.PayoutAccount
import com.seldaro.core.feature.payout.model.PayoutBatch
import com.seldaro.core.feature.payout.model.PayoutSchedule

import kotlinx.coroutines.flow.StateFlow

interface IPayoutRepository {
    val accounts: StateFlow<List<PayoutAccount>>
    suspend fun emitAccounts(value: List<PayoutAccount>)

    val schedule: StateFlow<PayoutSchedule>
    suspend fun emitSchedule(value: PayoutSchedule)

    val batches: StateFlow<List<PayoutBatch>>
    suspend fun emitBatches(value: List<PayoutBatch>)
}

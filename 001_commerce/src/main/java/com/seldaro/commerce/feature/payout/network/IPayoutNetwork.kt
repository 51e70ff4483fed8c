/*
 * Declares callback-based remote operations for payout accounts, schedules and batches. Each call
 * takes a request object and reports only through onResult, whose nullable argument lets an
 * implementation pass null when it has no usable response. Nothing here returns a result directly,
 * so callers must act inside the callback.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.feature.payout.network.CreatePayoutAccountRequest
import com.seldaro.core.feature.payout.network.CreatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.CreatePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.PayoutAccountListResponse
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.PayoutBatchListResponse
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
import com.seldaro.core.feature.payout.network.RetrievePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutAccountRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest

interface IPayoutNetwork {
    fun createAccount(request: CreatePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit)
    fun retrieveAccount(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit)
    /**
     * Listing reuses the retrieve request type as its input but returns a list response instead of
     * a single-account action response.
     */
    fun listAccounts(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountListResponse?) -> Unit)
    fun updateAccount(request: UpdatePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit)
    /**
     * Deletion takes the same request type as retrieval, so one set of identifying fields serves
     * both lookup and removal.
     */
    fun deleteAccount(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit)

    /**
     * Schedules have no list operation, which matches the single schedule that the repository
     * keeps.
     */
    fun createSchedule(request: CreatePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit)
    fun retrieveSchedule(request: RetrievePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit)
    fun updateSchedule(request: UpdatePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit)
    fun deleteSchedule(request: RetrievePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit)

    fun createBatch(request: CreatePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit)
    fun retrieveBatch(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit)
    /**
     * Mirrors listAccounts, taking a retrieve request and returning a list response.
     */
    fun listBatches(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchListResponse?) -> Unit)
    fun updateBatch(request: UpdatePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit)
    fun deleteBatch(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit)
}

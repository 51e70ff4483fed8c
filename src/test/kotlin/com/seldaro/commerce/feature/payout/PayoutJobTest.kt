/*
 * Drives payout accounts, schedules and batches through the shared PayoutNetwork, then feeds the
 * backend's answers into the shared PayoutHandler repository by hand. The repository therefore
 * changes only where the test emits into it. Each callback call is awaited and unwrapped with !!,
 * so a null answer fails the test at that step. The last two tests check both forms of a failed
 * batch lookup: a Result carrying ApiError.Server with status 404, and a callback with null.
 */
package com.seldaro.commerce.feature.payout

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.payout.handler.PayoutHandler
import com.seldaro.commerce.feature.payout.network.PayoutNetwork
import com.seldaro.core.error.ApiError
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
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class PayoutJobTest {
    init { TestStart.ensure() }

    private val network = PayoutNetwork.shared()
    private val repository = PayoutHandler.shared().repository
    /**
     * Every record in these tests is made under this one business id.
     */
    private val business = "business-payout"

    @Test
    fun `accounts, a schedule and a batch go through the backend into the handler's repository`() = runBlocking {
        val account = awaitCallback<PayoutAccountActionResponse?> { network.createAccount(CreatePayoutAccountRequest(business, "seller-a", "000111"), it) }!!.payload!!
        // A second account is created and then deleted, so the listing must leave it out.
        val gone = awaitCallback<PayoutAccountActionResponse?> { network.createAccount(CreatePayoutAccountRequest(business, "seller-b", "000222"), it) }!!.payload!!
        awaitCallback<PayoutAccountActionResponse?> { network.deleteAccount(RetrievePayoutAccountRequest(gone.id, business), it) }!!
        repository.emitAccounts(awaitCallback<PayoutAccountListResponse?> { network.listAccounts(RetrievePayoutAccountRequest(businessId = business), it) }!!.payload!!)
        // After emitAccounts with the backend's list, the repository must hold only the account
        // that was not deleted.
        assertEquals(listOf(account), repository.accounts.value)

        val schedule = awaitCallback<PayoutScheduleActionResponse?> { network.createSchedule(CreatePayoutScheduleRequest(business, "seller-a", "WEEKLY"), it) }!!.payload!!
        awaitCallback<PayoutScheduleActionResponse?> { network.updateSchedule(UpdatePayoutScheduleRequest(schedule.id, business, "MONTHLY"), it) }!!
        repository.emitSchedule(awaitCallback<PayoutScheduleActionResponse?> { network.retrieveSchedule(RetrievePayoutScheduleRequest(schedule.id, business), it) }!!.payload!!)
        // The schedule created as WEEKLY and updated to MONTHLY must be re-read as MONTHLY before
        // it is emitted.
        assertEquals("MONTHLY", repository.schedule.value.frequency)

        // The amount is sent as 58_500 and read back as the Long 58_500L; the batch starts PENDING
        // and is then updated to PAID.
        val batch = awaitCallback<PayoutBatchActionResponse?> { network.createBatch(CreatePayoutBatchRequest(business, account.id, 58_500, "PENDING"), it) }!!.payload!!
        awaitCallback<PayoutBatchActionResponse?> { network.updateBatch(UpdatePayoutBatchRequest(batch.id, business, "PAID"), it) }!!
        repository.emitBatches(awaitCallback<PayoutBatchListResponse?> { network.listBatches(RetrievePayoutBatchRequest(businessId = business), it) }!!.payload!!)
        assertEquals(listOf(58_500L to "PAID"), repository.batches.value.map { it.amount to it.status })
    }

    @Test
    fun `an id the backend does not hold comes back as a server error with its status`() = runBlocking {
        // The cast fails the test if the call succeeded or failed with another kind of error.
        val error = network.retrieveBatchAsync(RetrievePayoutBatchRequest("no-such-batch", business)).exceptionOrNull() as ApiError.Server
        assertEquals(404, error.status)
    }

    @Test
    fun `retrieving a batch the backend does not hold calls back with null`() = runBlocking {
        // The callback form reports an unknown batch as null rather than as an error.
        assertNull(awaitCallback { network.retrieveBatch(RetrievePayoutBatchRequest("no-such-batch", business), it) })
    }
}

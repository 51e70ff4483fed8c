/*
 * Bodies for three payout resources: a seller's accounts, schedules and batches. Each has create,
 * update and retrieve requests plus action responses with one payload. Accounts and batches also
 * have list responses. Updates name the record by id and business and cannot change sellerId.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutAccount
import com.seldaro.core.feature.payout.model.PayoutBatch
import com.seldaro.core.feature.payout.model.PayoutSchedule
import kotlinx.serialization.Serializable

/**
 * Ties the account to both a business and a seller.
 */
@Serializable
data class CreatePayoutAccountRequest(val businessId: String = "", val sellerId: String = "", val accountNumber: String = "")

/**
 * Only the account number can change here.
 */
@Serializable
data class UpdatePayoutAccountRequest(val id: String = "", val businessId: String = "", val accountNumber: String = "")

/** Names one account by [id], or every account of the business when [id] is empty. */
@Serializable
data class RetrievePayoutAccountRequest(val id: String = "", val businessId: String = "")

/**
 * Wraps the one account that was acted on; the payload is nullable.
 */
@Serializable
data class PayoutAccountActionResponse(val status: String = "", val message: String = "", val payload: PayoutAccount? = null)

/**
 * The list payload is nullable.
 */
@Serializable
data class PayoutAccountListResponse(val status: String = "", val message: String = "", val payload: List<PayoutAccount>? = null)

/**
 * frequency is a free string; nothing here checks its values.
 */
@Serializable
data class CreatePayoutScheduleRequest(val businessId: String = "", val sellerId: String = "", val frequency: String = "")

/**
 * Only the frequency can change here.
 */
@Serializable
data class UpdatePayoutScheduleRequest(val id: String = "", val businessId: String = "", val frequency: String = "")

/**
 * Schedules have only the single-item response shown here, with no list response.
 */
@Serializable
data class RetrievePayoutScheduleRequest(val id: String = "", val businessId: String = "")

/**
 * The payload is nullable.
 */
@Serializable
data class PayoutScheduleActionResponse(val status: String = "", val message: String = "", val payload: PayoutSchedule? = null)

/**
 * amount is a Long, and the status is set by the caller at creation.
 */
@Serializable
data class CreatePayoutBatchRequest(val businessId: String = "", val accountId: String = "", val amount: Long = 0L, val status: String = "")

/**
 * Only the status can change here, not the account or the amount.
 */
@Serializable
data class UpdatePayoutBatchRequest(val id: String = "", val businessId: String = "", val status: String = "")

/** Names one batch by [id], or every batch of the business when [id] is empty. */
@Serializable
data class RetrievePayoutBatchRequest(val id: String = "", val businessId: String = "")

/**
 * The payload is nullable.
 */
@Serializable
data class PayoutBatchActionResponse(val status: String = "", val message: String = "", val payload: PayoutBatch? = null)

/**
 * The list payload is nullable.
 */
@Serializable
data class PayoutBatchListResponse(val status: String = "", val message: String = "", val payload: List<PayoutBatch>? = null)

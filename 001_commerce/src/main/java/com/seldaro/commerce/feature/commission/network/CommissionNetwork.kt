/*
 * Talks to the commission service. Each of the nine callback methods launches its *Async twin, and
 * each twin calls one private post with a base path, the action sent to the server and a shorter
 * name used only in log lines. post is inline with reified types, so each call site fixes the
 * request and response types without passing serializers. The Json and the scope are the only
 * state, and all calls share them.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionEarningResponse
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.CreatePayoutResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesResponse
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsResponse
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusResponse
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Commission rules, earnings and payouts. Like the payout network, each operation has a callback
 * form that launches on an internal scope and gives onResult null on failure, and a suspend form
 * that returns a Result whose failure is an [ApiError]. Every request is a JSON POST to
 * `/api/commission/<rule|earning|payout>/` plus an operation segment.
 */
class CommissionNetwork : ICommissionNetwork {

    companion object {
        /**
         * Tag for every log line from this class; it is also passed to the body reader and the
         * error mappers.
         */
        private const val TAG = "CommissionNetwork"

        /**
         * Looks the instance up in Koin instead of building one.
         */
        fun shared(): CommissionNetwork = SeldaroKoin.get<CommissionNetwork>()
    }

    /**
     * Decodes response bodies in post; request bodies are not encoded through it.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the handler logs anything
     * that escapes a launch. Callbacks run on a Dispatchers.Default thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    override fun createRule(request: CreateCommissionRuleRequest, onResult: (CreateCommissionRuleResponse?) -> Unit) {
        // Success and failure both reach onResult on a Dispatchers.Default thread; a failure
        // arrives as null and its ApiError is dropped.
        scope.launch { onResult(createRuleAsync(request).getOrNull()) }
    }

    override fun updateRule(request: UpdateCommissionRuleRequest, onResult: (UpdateCommissionRuleResponse?) -> Unit) {
        scope.launch { onResult(updateRuleAsync(request).getOrNull()) }
    }

    override fun retrieveRules(request: RetrieveCommissionRulesRequest, onResult: (RetrieveCommissionRulesResponse?) -> Unit) {
        // Listing calls use the same POST path as writes; only the action differs, here
        // RETRIEVE_COMMISSION_RULES.
        scope.launch { onResult(retrieveRulesAsync(request).getOrNull()) }
    }

    override fun createEarning(request: CreateCommissionEarningRequest, onResult: (CreateCommissionEarningResponse?) -> Unit) {
        scope.launch { onResult(createEarningAsync(request).getOrNull()) }
    }

    override fun updateEarningStatus(request: UpdateEarningStatusRequest, onResult: (UpdateEarningStatusResponse?) -> Unit) {
        // Earning status changes are posted to the earning path with UPDATE_EARNING_STATUS.
        scope.launch { onResult(updateEarningStatusAsync(request).getOrNull()) }
    }

    override fun retrieveEarnings(request: RetrieveCommissionEarningsRequest, onResult: (RetrieveCommissionEarningsResponse?) -> Unit) {
        scope.launch { onResult(retrieveEarningsAsync(request).getOrNull()) }
    }

    override fun createPayout(request: CreatePayoutRequest, onResult: (CreatePayoutResponse?) -> Unit) {
        scope.launch { onResult(createPayoutAsync(request).getOrNull()) }
    }

    override fun updatePayoutStatus(request: UpdatePayoutStatusRequest, onResult: (UpdatePayoutStatusResponse?) -> Unit) {
        scope.launch { onResult(updatePayoutStatusAsync(request).getOrNull()) }
    }

    override fun retrievePayouts(request: RetrievePayoutsRequest, onResult: (RetrievePayoutsResponse?) -> Unit) {
        scope.launch { onResult(retrievePayoutsAsync(request).getOrNull()) }
    }

    /**
     * Example: the URL is built from /api/commission/rule/ and CREATE_COMMISSION_RULE, while the
     * logs say createRule.
     */
    suspend fun createRuleAsync(request: CreateCommissionRuleRequest): Result<CreateCommissionRuleResponse> =
        post("/api/commission/rule/", "CREATE_COMMISSION_RULE", "createRule", request)

    suspend fun updateRuleAsync(request: UpdateCommissionRuleRequest): Result<UpdateCommissionRuleResponse> =
        post("/api/commission/rule/", "UPDATE_COMMISSION_RULE", "updateRule", request)

    suspend fun retrieveRulesAsync(request: RetrieveCommissionRulesRequest): Result<RetrieveCommissionRulesResponse> =
        post("/api/commission/rule/", "RETRIEVE_COMMISSION_RULES", "retrieveRules", request)

    suspend fun createEarningAsync(request: CreateCommissionEarningRequest): Result<CreateCommissionEarningResponse> =
        post("/api/commission/earning/", "CREATE_COMMISSION_EARNING", "createEarning", request)

    suspend fun updateEarningStatusAsync(request: UpdateEarningStatusRequest): Result<UpdateEarningStatusResponse> =
        post("/api/commission/earning/", "UPDATE_EARNING_STATUS", "updateEarningStatus", request)

    suspend fun retrieveEarningsAsync(request: RetrieveCommissionEarningsRequest): Result<RetrieveCommissionEarningsResponse> =
        post("/api/commission/earning/", "RETRIEVE_COMMISSION_EARNINGS", "retrieveEarnings", request)

    suspend fun createPayoutAsync(request: CreatePayoutRequest): Result<CreatePayoutResponse> =
        post("/api/commission/payout/", "CREATE_PAYOUT", "createPayout", request)

    suspend fun updatePayoutStatusAsync(request: UpdatePayoutStatusRequest): Result<UpdatePayoutStatusResponse> =
        post("/api/commission/payout/", "UPDATE_PAYOUT_STATUS", "updatePayoutStatus", request)

    /**
     * Payout listing goes through the same payout path with RETRIEVE_PAYOUTS.
     */
    suspend fun retrievePayoutsAsync(request: RetrievePayoutsRequest): Result<RetrievePayoutsResponse> =
        post("/api/commission/payout/", "RETRIEVE_PAYOUTS", "retrievePayouts", request)

    /**
     * One POST with a fresh Idempotency-Key: the capped body is read first, a non-2xx status or a
     * blank or undecodable body becomes an [ApiError.Server], timeouts and I/O failures an
     * [ApiError.Timeout] or [ApiError.Network]; only cancellation is thrown.
     */
    private suspend inline fun <reified REQ, reified RES> post(path: String, op: String, fn: String, request: REQ): Result<RES> =
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, op)) {
                contentType(ContentType.Application.Json)
                // A new key is made for each post call, so calling createPayout a second time
                // sends a different key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                // The request object is passed as is, so its JSON encoding is left to how
                // seldaroClient is set up; the response, by contrast, is decoded by post itself.
                setBody(request)
            }
            val httpCode = response.status.value
            // Reading the capped body first lets an error status be mapped from its text; if
            // reading fails, post returns that failure immediately.
            val body = readCappedResponseBody(response, TAG, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$fn: HTTP error ($httpCode)")
                // Example: a 409 with a JSON error body becomes whatever apiErrorForErrorBody
                // makes of 409 and that body.
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$fn: blank response body")
                // A 2xx with a blank body, e.g. a 204 with nothing in it, fails as empty_response
                // with code 204.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // decodeFromString uses the reified RES, so the return type of each *Async
                    // method picks the decoder.
                    Result.success(json.decodeFromString<RES>(body)).also { SeldaroLogger.d(TAG, "$fn: success") }
                } catch (e: CancellationException) {
                    // Kept apart so that the Exception catch below cannot wrap a cancellation as
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                    // The HTTP code is kept, so callers can tell a malformed 200 from other
                    // failures.
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still stops the launching coroutine rather than
            // yielding a Result.
            throw e
        } catch (e: ResponseException) {
            // Ktor's ResponseException is mapped using the log name fn, not the server action.
            Result.failure(apiErrorForResponseException(e, TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay before IOException, which Ktor's timeout exception extends; otherwise
            // timeouts would read as network_error.
            SeldaroLogger.e(TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures become network_error, with a fallback message when
            // the exception has none.
            SeldaroLogger.e(TAG, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything left, Errors included, is also network_error, so post throws nothing but
            // cancellation.
            SeldaroLogger.e(TAG, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
}

/*
 * Sends loyalty operations (retrieve program, enroll, earn, redeem, balance, history) as JSON
 * POSTs under "/api/loyalty" and turns each reply into a Kotlin Result. Each suspend method makes
 * a new Idempotency-Key, posts the request, reads a capped body and then maps the outcome to
 * success or an ApiError: HTTP error status, blank body, decode failure, timeout, I/O failure or
 * any other throwable. Each callback method launches its suspend twin on a private scope and hands
 * only the success value, or null, to the callback. The only shared state is the json decoder and
 * that scope, which runs on Dispatchers.Default under a SupervisorJob.
 */
package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyAccountResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyProgramResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionListResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionResponse
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest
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

import org.koin.mp.KoinPlatform

/**
 * The Async methods are public next to the interface's callback methods, so callers that need to
 * know why a call failed can get the ApiError from the Result.
 */
class LoyaltyCommerceNetwork : ILoyaltyCommerceNetwork {

    companion object {
        /**
         * Used as the log tag here and also passed to readCappedResponseBody and
         * apiErrorForResponseException, so their logs carry the same tag as this class.
         */
        private const val TAG = "LoyaltyCommerceNetwork"

        /**
         * Looks the instance up in the global Koin container on every call, so Koin must be
         * started with a definition for this class first. Whether callers get one shared instance
         * depends on how that definition is declared.
         */
        fun shared(): LoyaltyCommerceNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Every 2xx body is decoded with this shared AppJson instance. Its configuration, not anything
     * set in this class, decides how strict decoding is, for example about unknown or missing
     * fields.
     */
    val json = AppJson.json

    // ---- Callback surface (ILoyaltyCommerceNetwork) -- launch the suspend body on [scope] ----

    override fun retrieveProgram(
        request: RetrieveLoyaltyProgramRequest,
        onResult: (LoyaltyProgramResponse?) -> Unit,
    ) {
        // onResult is called on a Dispatchers.Default thread, with null on failure, so callers
        // that need the ApiError must call the suspend form instead.
        scope.launch { onResult(retrieveProgramAsync(request).getOrNull()) }
    }

    override fun enrollCustomer(
        request: EnrollCustomerRequest,
        onResult: (LoyaltyAccountResponse?) -> Unit,
    ) {
        // The Job from launch is discarded, so a caller cannot cancel this request. It runs until
        // it finishes or the scope is cancelled.
        scope.launch { onResult(enrollCustomerAsync(request).getOrNull()) }
    }

    override fun earnPoints(
        request: EarnPointsRequest,
        onResult: (LoyaltyTransactionResponse?) -> Unit,
    ) {
        // Null reaches onResult for an HTTP error status, a transport failure and a 2xx reply
        // whose body failed to decode alike. A null therefore does not show whether the server
        // recorded the points.
        scope.launch { onResult(earnPointsAsync(request).getOrNull()) }
    }

    override fun redeemPoints(
        request: RedeemPointsRequest,
        onResult: (LoyaltyTransactionResponse?) -> Unit,
    ) {
        // If onResult itself throws, the exception leaves the launched coroutine and goes to the
        // scope's logging handler. The SupervisorJob keeps the other launched calls running.
        scope.launch { onResult(redeemPointsAsync(request).getOrNull()) }
    }

    override fun getBalance(
        request: GetLoyaltyBalanceRequest,
        onResult: (LoyaltyAccountResponse?) -> Unit,
    ) {
        // Each call is its own coroutine, so two overlapping balance requests can deliver their
        // results in either order.
        scope.launch { onResult(getBalanceAsync(request).getOrNull()) }
    }

    override fun getHistory(
        request: GetHistoryRequest,
        onResult: (LoyaltyTransactionListResponse?) -> Unit,
    ) {
        // Same launch-and-unwrap pattern as the other callback methods; a failure in the history
        // call reaches onResult as null.
        scope.launch { onResult(getHistoryAsync(request).getOrNull()) }
    }

    // ---- Suspend bodies (POST with a fresh per-call Idempotency-Key, Result<> surface) ----

    suspend fun retrieveProgramAsync(request: RetrieveLoyaltyProgramRequest): Result<LoyaltyProgramResponse> {
        // Created before the try, so it stays fixed for this one request. Calling the method again
        // creates a different key, so the server sees two calls as two separate operations.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The URL is resolved from SeldaroConfig on every call from the group prefix and the
            // operation path, so a configuration change applies to the next request.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/retrieve_program")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is read first so the empty_response and decode_error branches can
            // attach it to their ApiError. If reading the capped body fails, the getOrElse below
            // returns that failure before any status check runs.
            val code = response.status.value

            // Read capped body
            val body = response.readCappedResponseBody(TAG, "retrieveProgram")
                .getOrElse { return Result.failure(it) }

            // The error status is checked before blankness, so a non-2xx reply with an empty body
            // still goes to apiErrorForErrorBody. For example, a 404 with no content yields
            // apiErrorForErrorBody(404, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveProgram: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveProgram: blank response body")
                // Only a 2xx reply gets here. A reply that is empty or only whitespace, such as a
                // 204, becomes "empty_response" with its status code instead of reaching the
                // decoder.
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // decodeFromString throws on malformed JSON or on fields that don't fit the
                    // response type. Both are caught as Exception below and reported as a decode
                    // error.
                    val decoded = json.decodeFromString<LoyaltyProgramResponse>(body)
                    SeldaroLogger.d(TAG, "retrieveProgram: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled coroutine is not reported as a
                    // decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "retrieveProgram: 2xx body failed to decode: ${e.message}", e)
                    // The request succeeded at the HTTP level, so this is reported as a Server
                    // error carrying the 2xx code and the decoder's message, not as a network
                    // failure.
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (thrown: CancellationException) {
            // This clause must stay first. The Throwable catch-all below would otherwise catch
            // cancellation and return it as a Network failure, which breaks structured
            // cancellation for the calling coroutine.
            throw thrown
        } catch (thrown: ResponseException) {
            // This branch runs only if the client's status validation throws. Then a non-2xx reply
            // takes this path instead of the status check above. Nothing is logged here; the
            // helper gets TAG and the operation name.
            Result.failure(apiErrorForResponseException(thrown, TAG, "retrieveProgram"))
        } catch (thrown: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieveProgram timed out: ${thrown.message}", thrown)
            // This clause must stay above the IOException one. Ktor's timeout exception is an
            // IOException on the JVM, so swapping the two would report timeouts as network_error.
            Result.failure(ApiError.Timeout(message = thrown.message ?: "Request timed out", cause = thrown))
        } catch (thrown: IOException) {
            SeldaroLogger.e(TAG, "retrieveProgram I/O error: ${thrown.message}", thrown)
            // Remaining I/O failures, such as a refused connection or a failed DNS lookup, become
            // Network errors with the code "network_error". The exception is kept as the cause.
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network I/O error", thrown))
        } catch (thrown: Throwable) {
            SeldaroLogger.e(TAG, "retrieveProgram failed: ${thrown.message}", thrown)
            // The catch-all covers any other throwable. Apart from cancellation, a failure inside
            // the try comes back as Result.failure instead of being thrown to the caller.
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network request failed", thrown))
        }
    }

    /**
     * Same flow as retrieveProgramAsync, but it posts to "/enroll", decodes a
     * LoyaltyAccountResponse and logs under the name "enrollCustomer".
     */
    suspend fun enrollCustomerAsync(request: EnrollCustomerRequest): Result<LoyaltyAccountResponse> {
        // A new key on each call means that calling enrollCustomerAsync again after an unclear
        // failure sends a new key, not the first one.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/enroll")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value

            // Read capped body
            val body = response.readCappedResponseBody(TAG, "enrollCustomer")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "enrollCustomer: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "enrollCustomer: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // This is the same account type that getBalanceAsync returns, so a successful
                    // enrollment reply has the same shape as a balance reply.
                    val decoded = json.decodeFromString<LoyaltyAccountResponse>(body)
                    SeldaroLogger.d(TAG, "enrollCustomer: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "enrollCustomer: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: ResponseException) {
            Result.failure(apiErrorForResponseException(thrown, TAG, "enrollCustomer"))
        } catch (thrown: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "enrollCustomer timed out: ${thrown.message}", thrown)
            Result.failure(ApiError.Timeout(message = thrown.message ?: "Request timed out", cause = thrown))
        } catch (thrown: IOException) {
            SeldaroLogger.e(TAG, "enrollCustomer I/O error: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network I/O error", thrown))
        } catch (thrown: Throwable) {
            SeldaroLogger.e(TAG, "enrollCustomer failed: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network request failed", thrown))
        }
    }

    /**
     * Posts to "/earn" and decodes a LoyaltyTransactionResponse, the same result type that
     * redeemPointsAsync uses.
     */
    suspend fun earnPointsAsync(request: EarnPointsRequest): Result<LoyaltyTransactionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/earn")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value

            // Read capped body
            val body = response.readCappedResponseBody(TAG, "earnPoints")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "earnPoints: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "earnPoints: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // A 2xx reply whose body fails to decode here becomes decode_error, even
                    // though the server answered with success.
                    val decoded = json.decodeFromString<LoyaltyTransactionResponse>(body)
                    SeldaroLogger.d(TAG, "earnPoints: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "earnPoints: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: ResponseException) {
            Result.failure(apiErrorForResponseException(thrown, TAG, "earnPoints"))
        } catch (thrown: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "earnPoints timed out: ${thrown.message}", thrown)
            Result.failure(ApiError.Timeout(message = thrown.message ?: "Request timed out", cause = thrown))
        } catch (thrown: IOException) {
            SeldaroLogger.e(TAG, "earnPoints I/O error: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network I/O error", thrown))
        } catch (thrown: Throwable) {
            SeldaroLogger.e(TAG, "earnPoints failed: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network request failed", thrown))
        }
    }

    /**
     * Posts to "/redeem" and follows the same status, blank-body, decode and exception mapping as
     * the other suspend methods.
     */
    suspend fun redeemPointsAsync(request: RedeemPointsRequest): Result<LoyaltyTransactionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/redeem")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // As in the other methods, this code is attached only to the Server errors. The
            // Timeout and Network branches never see it.
            val code = response.status.value

            // Read capped body
            val body = response.readCappedResponseBody(TAG, "redeemPoints")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "redeemPoints: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "redeemPoints: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    val decoded = json.decodeFromString<LoyaltyTransactionResponse>(body)
                    SeldaroLogger.d(TAG, "redeemPoints: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "redeemPoints: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: ResponseException) {
            Result.failure(apiErrorForResponseException(thrown, TAG, "redeemPoints"))
        } catch (thrown: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "redeemPoints timed out: ${thrown.message}", thrown)
            Result.failure(ApiError.Timeout(message = thrown.message ?: "Request timed out", cause = thrown))
        } catch (thrown: IOException) {
            SeldaroLogger.e(TAG, "redeemPoints I/O error: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network I/O error", thrown))
        } catch (thrown: Throwable) {
            SeldaroLogger.e(TAG, "redeemPoints failed: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network request failed", thrown))
        }
    }

    /**
     * Even this read-style call is a POST with an Idempotency-Key, so the balance query travels in
     * the JSON body and not in the URL.
     */
    suspend fun getBalanceAsync(request: GetLoyaltyBalanceRequest): Result<LoyaltyAccountResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/balance")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value

            // Read capped body
            val body = response.readCappedResponseBody(TAG, "getBalance")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "getBalance: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "getBalance: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // Decoded into LoyaltyAccountResponse, the type also used by
                    // enrollCustomerAsync.
                    val decoded = json.decodeFromString<LoyaltyAccountResponse>(body)
                    SeldaroLogger.d(TAG, "getBalance: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "getBalance: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: ResponseException) {
            Result.failure(apiErrorForResponseException(thrown, TAG, "getBalance"))
        } catch (thrown: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "getBalance timed out: ${thrown.message}", thrown)
            Result.failure(ApiError.Timeout(message = thrown.message ?: "Request timed out", cause = thrown))
        } catch (thrown: IOException) {
            SeldaroLogger.e(TAG, "getBalance I/O error: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network I/O error", thrown))
        } catch (thrown: Throwable) {
            SeldaroLogger.e(TAG, "getBalance failed: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network request failed", thrown))
        }
    }

    /**
     * Posts to "/history" and decodes the whole reply into one LoyaltyTransactionListResponse. The
     * body is still limited by the capped read, so a reply over the cap fails at that step before
     * decoding.
     */
    suspend fun getHistoryAsync(request: GetHistoryRequest): Result<LoyaltyTransactionListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/history")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value

            // Read capped body
            val body = response.readCappedResponseBody(TAG, "getHistory")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "getHistory: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "getHistory: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    // A malformed list reply is reported as a single decode_error; no partial list
                    // is returned.
                    val decoded = json.decodeFromString<LoyaltyTransactionListResponse>(body)
                    SeldaroLogger.d(TAG, "getHistory: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "getHistory: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: ResponseException) {
            Result.failure(apiErrorForResponseException(thrown, TAG, "getHistory"))
        } catch (thrown: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "getHistory timed out: ${thrown.message}", thrown)
            Result.failure(ApiError.Timeout(message = thrown.message ?: "Request timed out", cause = thrown))
        } catch (thrown: IOException) {
            SeldaroLogger.e(TAG, "getHistory I/O error: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network I/O error", thrown))
        } catch (thrown: Throwable) {
            SeldaroLogger.e(TAG, "getHistory failed: ${thrown.message}", thrown)
            Result.failure(ApiError.Network("network_error", thrown.message ?: "Network request failed", thrown))
        }
    }

    /**
     * Set up while the instance is constructed, so it exists before any callback method can launch
     * on it. Nothing in this class cancels it. The SupervisorJob keeps one failed child from
     * cancelling the others, and exceptions that escape a launch, such as one thrown by onResult,
     * go to loggingExceptionHandler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))
}

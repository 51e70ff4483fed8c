/*
 * Sends payout account, schedule and batch operations to the REST API as JSON POSTs and turns each
 * reply into a typed response or a failed Result. Each suspend Async method resolves its endpoint,
 * attaches a newly generated Idempotency-Key, reads the body through a capped reader, then checks
 * status, blankness and decodability in that order. Every callback method launches its matching
 * Async method on a private SupervisorJob scope and passes onResult the decoded value or null, so
 * error detail reaches only the logs. The json field and that scope are the only instance state,
 * and the operations need no particular call order.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import com.seldaro.core.feature.payout.network.UpdatePayoutAccountRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest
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
import io.ktor.client.request.url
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
 * Network client for payout accounts, schedules and batches. Each operation has a callback form
 * that launches on an internal scope, and a suspend form that returns a Result. Every request is a
 * JSON POST to a path resolved through SeldaroConfig, and every outcome is mapped to an ApiError.
 */
class PayoutNetwork: IPayoutNetwork {

    companion object {
        /**
         * Each call resolves the instance from SeldaroKoin. Whether callers share one instance
         * depends on how PayoutNetwork is registered there.
         */
        fun shared(): PayoutNetwork {
            return SeldaroKoin.get<PayoutNetwork>()
        }
    }

    /**
     * Decoder for every 2xx body; its settings, such as how unknown keys are treated, come from
     * AppJson.json. Request bodies do not pass through this field: setBody hands them to whatever
     * serialization seldaroClient has installed.
     */
    val json: Json = AppJson.json

    /**
     * Returns at once and drops the Job from launch, so a caller can neither await nor cancel the
     * request through this method. createAccountAsync is the form to use when the caller needs to
     * wait for the result or keep the ApiError.
     */
    override fun createAccount(request: CreatePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit) {
        scope.launch {
            // On any failure onResult gets null; the error is only logged in the async function.
            onResult(createAccountAsync(request).getOrNull())
        }
    }

    /**
     * Same contract as createAccount: onResult runs on a background thread, with null on failure.
     */
    override fun retrieveAccount(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit) {
        scope.launch {
            // The Result's error is discarded by getOrNull. A caller that must tell a timeout from
            // an HTTP 404 has to call retrieveAccountAsync instead.
            onResult(retrieveAccountAsync(request).getOrNull())
        }
    }

    override fun listAccounts(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountListResponse?) -> Unit) {
        scope.launch {
            // A null here stands for any failure, including a 2xx with a blank body. A non-blank
            // 2xx body that decodes still arrives as a PayoutAccountListResponse, even if it holds
            // no entries.
            onResult(listAccountsAsync(request).getOrNull())
        }
    }

    override fun updateAccount(request: UpdatePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit) {
        // If onResult throws, the exception escapes the launched coroutine and is handled through
        // the scope's context. Because of the SupervisorJob, that failure does not cancel the
        // scope, so later calls still launch.
        scope.launch {
            onResult(updateAccountAsync(request).getOrNull())
        }
    }

    override fun deleteAccount(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountActionResponse?) -> Unit) {
        // Calling this again, for example after a null result, runs deleteAccountAsync again,
        // which generates a new Idempotency-Key. The two calls are therefore two distinct requests
        // as far as the headers show.
        scope.launch {
            onResult(deleteAccountAsync(request).getOrNull())
        }
    }

    /**
     * Schedule operations follow the account pattern. onResult runs on a Dispatchers.Default
     * thread, with null on failure.
     */
    override fun createSchedule(request: CreatePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit) {
        scope.launch {
            onResult(createScheduleAsync(request).getOrNull())
        }
    }

    override fun retrieveSchedule(request: RetrievePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit) {
        // Each launch is independent, so overlapping retrieveSchedule calls may call back in
        // either order. A caller that only wants the latest answer must match responses to
        // requests itself.
        scope.launch {
            onResult(retrieveScheduleAsync(request).getOrNull())
        }
    }

    override fun updateSchedule(request: UpdatePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit) {
        // A null after an update does not say whether the change was applied. A timeout can hit
        // after the server processed the POST. A decode_error follows a 2xx status, so the server
        // had already accepted the request.
        scope.launch {
            onResult(updateScheduleAsync(request).getOrNull())
        }
    }

    override fun deleteSchedule(request: RetrievePayoutScheduleRequest, onResult: (PayoutScheduleActionResponse?) -> Unit) {
        // Takes RetrievePayoutScheduleRequest, the same input type retrieveSchedule uses, to name
        // the schedule to delete.
        scope.launch {
            onResult(deleteScheduleAsync(request).getOrNull())
        }
    }

    /**
     * Batch operations follow the account pattern. onResult runs on a Dispatchers.Default
     * thread, with null on failure.
     */
    override fun createBatch(request: CreatePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit) {
        // A null can arrive even when the batch was created, for example when a timeout hits after
        // the server accepted the POST. A new createBatch call then sends a different
        // Idempotency-Key.
        scope.launch {
            onResult(createBatchAsync(request).getOrNull())
        }
    }

    override fun retrieveBatch(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit) {
        scope.launch {
            onResult(retrieveBatchAsync(request).getOrNull())
        }
    }

    override fun listBatches(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchListResponse?) -> Unit) {
        // onResult gets null when the list fails to load. It is never given an empty list in its
        // place.
        scope.launch {
            onResult(listBatchesAsync(request).getOrNull())
        }
    }

    override fun updateBatch(request: UpdatePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit) {
        // Two quick updateBatch calls send two POSTs with different keys. Nothing here orders
        // them, so the later call is not guaranteed to reach the server last.
        scope.launch {
            onResult(updateBatchAsync(request).getOrNull())
        }
    }

    override fun deleteBatch(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchActionResponse?) -> Unit) {
        // The scope belongs to this instance, not to the caller, so the request and onResult still
        // run after the caller has finished. Anything the callback captures stays reachable until
        // then.
        scope.launch {
            onResult(deleteBatchAsync(request).getOrNull())
        }
    }

    /**
     * Posts to the account path under the CREATE_PAYOUT_ACCOUNT key and decodes a
     * PayoutAccountActionResponse. Apart from cancellation, which is rethrown, every exception
     * raised inside the try becomes a Result.failure. That includes one raised while resolving the
     * endpoint or building the request.
     */
    suspend fun createAccountAsync(request: CreatePayoutAccountRequest): Result<PayoutAccountActionResponse> {
        // Generated once per call, before the try, and sent on the single POST below. A caller
        // that retries by calling again sends a different key on each attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        // tag and fn label every log line and are passed to both shared helpers, so failures log
        // as "createAccount: ..." under PayoutNetwork.
        val tag = "PayoutNetwork"
        val fn = "createAccount"
        return try {
            // Read inside the try, so a failure while obtaining the client is caught by the
            // Throwable branch and reported as network_error.
            val client = seldaroClient
            // Resolved again on every call rather than stored, so the endpoint comes from whatever
            // SeldaroConfig.shared() returns at the moment of the request.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/account/", "CREATE_PAYOUT_ACCOUNT"
            )

            // Every operation in this class uses POST, including retrieve and delete, and sends
            // the typed request as the JSON body.
            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // With the JSON content type set above, encoding the typed request object depends
                // on the content negotiation installed on seldaroClient.
                setBody(request)
            }
            // Captured before the body is read so the status can be recorded in the empty_response
            // and decode_error failures below.
            val httpCode = response.status.value
            // getOrElse is inline, so this return leaves createAccountAsync itself and passes the
            // reader's failure on unchanged, skipping the status check. The body is read before
            // that check so an error response's body can reach apiErrorForErrorBody.
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            // isSuccess accepts 200 through 299. Any other status, for example 409, goes to
            // apiErrorForErrorBody with the code and the raw body, and that helper builds the
            // error from them.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Decoding is reached only after the status and blank checks pass, so a
                    // failure here always means a non-blank 2xx body that does not fit
                    // PayoutAccountActionResponse.
                    val decoded = json.decodeFromString<PayoutAccountActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    // For example, a 200 whose body lacks a required field yields
                    // Server("decode_error", "Response could not be decoded: " followed by the
                    // serializer's message, 200).
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            // Listed first so that cancelling the calling coroutine propagates. Otherwise the
            // Throwable branch would catch it and report it as a network failure.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws on non-2xx statuses. Otherwise those statuses
            // arrive as a normal response and take the isSuccess branch above. This branch writes
            // no log line of its own; tag and fn go to the mapper.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException branch: HttpRequestTimeoutException from the Ktor
            // client plugins package is an IOException subtype, so reordering would report
            // timeouts as network_error.
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            // A null message falls back to "Request timed out", and the exception is kept as the
            // cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Socket-level failures such as an unknown host or a reset connection are IOExceptions
            // and end up here as network_error.
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            // Last resort for anything not matched above, such as an Error or a failure resolving
            // the endpoint. All of these share the code network_error, so that code alone does not
            // prove the network was at fault.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow as createAccountAsync under the RETRIEVE_PAYOUT_ACCOUNT key. The lookup is sent as
     * a POST body rather than as query parameters, and it still carries a new Idempotency-Key.
     */
    suspend fun retrieveAccountAsync(request: RetrievePayoutAccountRequest): Result<PayoutAccountActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "retrieveAccount"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/account/", "RETRIEVE_PAYOUT_ACCOUNT"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // As in every Async method, a failed read returns before the status is examined. So
            // even a 404 whose body the reader rejects surfaces as the reader's failure, not as
            // apiErrorForErrorBody's error.
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Decoded with the same response type as create, update and delete, so the
                    // callback signatures of all four share PayoutAccountActionResponse.
                    val decoded = json.decodeFromString<PayoutAccountActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Resolves the same path and RETRIEVE_PAYOUT_ACCOUNT key as retrieveAccountAsync and takes the
     * same request type. Only the fn label and the decode target, PayoutAccountListResponse,
     * differ, so the reply must fit the list type or the call ends in decode_error.
     */
    suspend fun listAccountsAsync(request: RetrievePayoutAccountRequest): Result<PayoutAccountListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "listAccounts"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/account/", "RETRIEVE_PAYOUT_ACCOUNT"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // If the reader rejects a long list body, the call ends with that failure and no
            // decode is attempted.
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // A 2xx body that does not fit PayoutAccountListResponse fails here as
                    // decode_error, carrying the status, for example 200.
                    val decoded = json.decodeFromString<PayoutAccountListResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow under the UPDATE_PAYOUT_ACCOUNT key, sending an UpdatePayoutAccountRequest and
     * decoding a PayoutAccountActionResponse.
     */
    suspend fun updateAccountAsync(request: UpdatePayoutAccountRequest): Result<PayoutAccountActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "updateAccount"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/account/", "UPDATE_PAYOUT_ACCOUNT"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            // The status check comes before the blank check. A 422 with a JSON error body and a
            // 422 with a blank body both go to apiErrorForErrorBody(422, body); neither becomes
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Nothing checks the decoded fields. Any 2xx body that fits
                    // PayoutAccountActionResponse counts as success, whatever values it carries.
                    val decoded = json.decodeFromString<PayoutAccountActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Names the account with a RetrievePayoutAccountRequest and posts it under
     * DELETE_PAYOUT_ACCOUNT. A deletion answered with a blank 2xx body is still reported as the
     * empty_response failure, because a PayoutAccountActionResponse is required.
     */
    suspend fun deleteAccountAsync(request: RetrievePayoutAccountRequest): Result<PayoutAccountActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "deleteAccount"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/account/", "DELETE_PAYOUT_ACCOUNT"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A delete whose reply cannot be read ends here with the reader's failure. The server
            // may still have removed the account, since the status was already received.
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<PayoutAccountActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow on the schedule path under the CREATE_PAYOUT_SCHEDULE key, decoding a
     * PayoutScheduleActionResponse.
     */
    suspend fun createScheduleAsync(request: CreatePayoutScheduleRequest): Result<PayoutScheduleActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "createSchedule"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/schedule/", "CREATE_PAYOUT_SCHEDULE"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                // The schedule create gets its own new key, independent of any account or batch
                // call made just before.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Every schedule operation decodes into this one response type; only the
                    // account and batch groups have a separate list type.
                    val decoded = json.decodeFromString<PayoutScheduleActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Schedule path under RETRIEVE_PAYOUT_SCHEDULE. There is no list operation for schedules here,
     * so retrieval returns a single PayoutScheduleActionResponse.
     */
    suspend fun retrieveScheduleAsync(request: RetrievePayoutScheduleRequest): Result<PayoutScheduleActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "retrieveSchedule"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/schedule/", "RETRIEVE_PAYOUT_SCHEDULE"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A read failure is returned without further logging in this method; tag and fn are
            // handed to the reader alongside the response.
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<PayoutScheduleActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Schedule path under UPDATE_PAYOUT_SCHEDULE, sending an UpdatePayoutScheduleRequest.
     */
    suspend fun updateScheduleAsync(request: UpdatePayoutScheduleRequest): Result<PayoutScheduleActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "updateSchedule"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/schedule/", "UPDATE_PAYOUT_SCHEDULE"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            // For example, a 404 for an unknown schedule goes to apiErrorForErrorBody(404, body)
            // and is logged as "updateSchedule: HTTP error (404)".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<PayoutScheduleActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Schedule path under DELETE_PAYOUT_SCHEDULE, naming the schedule with a
     * RetrievePayoutScheduleRequest and expecting a non-blank PayoutScheduleActionResponse.
     */
    suspend fun deleteScheduleAsync(request: RetrievePayoutScheduleRequest): Result<PayoutScheduleActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "deleteSchedule"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/schedule/", "DELETE_PAYOUT_SCHEDULE"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // If this decode fails after a 2xx status, the result is decode_error even
                    // though the server reported the delete as successful.
                    val decoded = json.decodeFromString<PayoutScheduleActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow on the batch path under CREATE_PAYOUT_BATCH, decoding a PayoutBatchActionResponse.
     */
    suspend fun createBatchAsync(request: CreatePayoutBatchRequest): Result<PayoutBatchActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "createBatch"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/batch/", "CREATE_PAYOUT_BATCH"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                // The key is generated before the try, so a failure while resolving the endpoint
                // still consumes a key without any request being sent.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Batch create, retrieve, update and delete all decode into this type; only
                    // listBatchesAsync uses the list type.
                    val decoded = json.decodeFromString<PayoutBatchActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Batch path under RETRIEVE_PAYOUT_BATCH, returning one PayoutBatchActionResponse.
     */
    suspend fun retrieveBatchAsync(request: RetrievePayoutBatchRequest): Result<PayoutBatchActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "retrieveBatch"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/batch/", "RETRIEVE_PAYOUT_BATCH"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A read failure skips both the status and decode checks, so the logged status for
            // this call may be missing even though httpCode was captured.
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<PayoutBatchActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Resolves the same path and RETRIEVE_PAYOUT_BATCH key as retrieveBatchAsync with the same
     * request type. Only the fn label and the decode target, PayoutBatchListResponse, differ.
     */
    suspend fun listBatchesAsync(request: RetrievePayoutBatchRequest): Result<PayoutBatchListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "listBatches"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/batch/", "RETRIEVE_PAYOUT_BATCH"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // A reply that fits only the single-batch type fails here as decode_error.
                    val decoded = json.decodeFromString<PayoutBatchListResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Batch path under UPDATE_PAYOUT_BATCH, sending an UpdatePayoutBatchRequest.
     */
    suspend fun updateBatchAsync(request: UpdatePayoutBatchRequest): Result<PayoutBatchActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "updateBatch"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/batch/", "UPDATE_PAYOUT_BATCH"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // A decode failure after a 2xx status still means the server accepted the
                    // update; the failed Result reports only that the reply could not be read.
                    val decoded = json.decodeFromString<PayoutBatchActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Batch path under DELETE_PAYOUT_BATCH, naming the batch with a RetrievePayoutBatchRequest and
     * requiring a non-blank PayoutBatchActionResponse.
     */
    suspend fun deleteBatchAsync(request: RetrievePayoutBatchRequest): Result<PayoutBatchActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PayoutNetwork"
        val fn = "deleteBatch"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/payout/batch/", "DELETE_PAYOUT_BATCH"
            )

            val response = client.post {
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString<PayoutBatchActionResponse>(responseBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (decodeError: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // As in the other Async methods, this branch also catches Errors, so the callback form
            // gets null rather than a crash for them.
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Declared last, but initialized with the other properties during construction, before any
     * callback can launch. SupervisorJob keeps one failed launch from cancelling the rest.
     * Dispatchers.Default runs both the request and onResult off the main thread.
     * loggingExceptionHandler, named for this class, handles exceptions that escape a launch.
     * Nothing in this class cancels the scope, so launched requests run to completion.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PayoutNetwork"))
}

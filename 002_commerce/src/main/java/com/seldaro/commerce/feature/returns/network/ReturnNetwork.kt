/*
 * Sends return-request calls to the REST backend: create, retrieve and four state actions
 * (approve, reject, receive and refund). All of them use one endpoint path and differ only by a
 * request-type string. Each callback method launches on a private background scope and calls the
 * matching suspend method. That method builds the POST, reads a size-capped body and turns the
 * outcome into a Result. The three suspend workers (createAsync, retrieveAsync and actionAsync)
 * repeat one sequence: a status check, a blank-body check, decoding, and then mapping exceptions
 * to ApiError subtypes.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.CreateReturnResponse
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnResponse
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.network.ReturnActionResponse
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
 * REST implementation of [IReturnNetwork]. Every verb posts to `/api/return/request/`
 * with a fresh Idempotency-Key header.
 */
class ReturnNetwork : IReturnNetwork {
    /** Single shared decoder for every return response. */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the scope and its siblings.
     * The logging handler receives anything that still escapes a launch, such as an exception
     * thrown by a caller's onResult, because the Async methods return their failures as Result
     * values.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(
                    "ReturnNetwork"
                )
    )

    /**
     * Returns at once and hands back no job, so the caller cannot await or cancel the request; the
     * result arrives only through onResult.
     */
    override fun create(request: CreateReturnRequestBody, onResult: (CreateReturnResponse?) -> Unit) {
        scope.launch {
            // onResult runs on a Dispatchers.Default thread. A failure is handed on as null, so
            // callers who need errors must use the suspend variants.
            onResult(createAsync(request).getOrNull())
        }
    }

    /**
     * Same pattern as create: only the decoded response or null reaches the callback, never the
     * error detail.
     */
    override fun retrieve(request: RetrieveReturnRequestBody, onResult: (RetrieveReturnResponse?) -> Unit) {
        scope.launch {
            onResult(retrieveAsync(request).getOrNull())
        }
    }

    /**
     * The four action verbs differ only in the request-type string passed down. For example,
     * approve sends "APPROVE", which selects the endpoint variant and also appears as the log
     * method name, as in "APPROVE: HTTP error (409)".
     */
    override fun approve(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("APPROVE", request, onResult)

    override fun reject(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("REJECT", request, onResult)

    override fun receive(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("RECEIVE", request, onResult)

    override fun refund(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit) =
        postAction("REFUND", request, onResult)

    /**
     * Shared launcher for the four action verbs, so their callbacks run on the same scope and
     * thread pool as create and retrieve.
     */
    private fun postAction(
        event: String,
        request: ReturnActionRequest,
        onResult: (ReturnActionResponse?) -> Unit,
    ) {
        scope.launch {
            onResult(actionAsync(event, request).getOrNull())
        }
    }

    /**
     * Suspend, Result-returning variants of every verb above. Transport, HTTP and
     * decode failures are mapped to [ApiError] failures.
     */
    suspend fun createAsync(request: CreateReturnRequestBody): Result<CreateReturnResponse> {
        // A new key is generated for each call before the request is built, so two separate calls
        // with identical bodies still carry different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ReturnNetwork"
        val method = "create"
        return try {
            // The request-type string is passed alongside the shared path, and SeldaroConfig
            // decides how the two combine into the final URL.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", "CREATE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read so that every error built below can carry the
            // status, including the decode failure.
            val httpCode = response.status.value
            // getOrElse is inline, so the return inside it leaves createAsync at once with the
            // read failure and skips the status and decode checks.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // Non-2xx is checked before the blank case, so an error response with an empty body
            // still goes to apiErrorForErrorBody with its code rather than becoming
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                // Decoding has its own try so that a malformed 2xx body becomes decode_error with
                // the real status code, instead of falling to the outer Throwable clause as a
                // network error.
                try {
                    val decoded = json.decodeFromString(CreateReturnResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must come before the Throwable clause, which would otherwise capture cancellation
            // and return it as a network_error result.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client is configured to throw on non-success statuses; the error
            // is then mapped from the exception rather than from a body read here.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts get their own ApiError.Timeout so callers can tell them apart from other
            // transport failures. A null exception message falls back to fixed text.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Catch-all for anything the clauses above do not match, reported under the same
            // network_error code as I/O failures.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as createAsync, differing only in the RETRIEVE request type and the response
     * serializer.
     */
    suspend fun retrieveAsync(request: RetrieveReturnRequestBody): Result<RetrieveReturnResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ReturnNetwork"
        val method = "retrieve"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", "RETRIEVE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(RetrieveReturnResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Public suspend counterparts of the four action callbacks; each one only fixes the event
     * string.
     */
    suspend fun approveAsync(request: ReturnActionRequest): Result<ReturnActionResponse> =
        actionAsync("APPROVE", request)

    suspend fun rejectAsync(request: ReturnActionRequest): Result<ReturnActionResponse> =
        actionAsync("REJECT", request)

    suspend fun receiveAsync(request: ReturnActionRequest): Result<ReturnActionResponse> =
        actionAsync("RECEIVE", request)

    suspend fun refundAsync(request: ReturnActionRequest): Result<ReturnActionResponse> =
        actionAsync("REFUND", request)

    /** Posts a return action; [event] is both the endpoint's request type and the log method name. */
    private suspend fun actionAsync(event: String, request: ReturnActionRequest): Result<ReturnActionResponse> {
        // Shared by all four actions, so any change to status, body or error handling here affects
        // approve, reject, receive and refund alike.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ReturnNetwork"
        val method = event
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/return/request/", event)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // For actions the event itself is passed as the method name, so a REFUND read failure
            // is reported under REFUND rather than a fixed label.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // All four actions decode into the same ReturnActionResponse type, whatever
                    // the event.
                    val decoded = json.decodeFromString(ReturnActionResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Callers get the instance registered in SeldaroKoin, so they share one scope.
     */
    companion object {
        /** Canonical lookup. */
        fun shared(): ReturnNetwork = SeldaroKoin.get()
    }
}

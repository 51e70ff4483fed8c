/*
 * Sends audit-log create and retrieve requests to the REST API and turns each outcome into a
 * Result, or into a nullable callback value. The callback methods launch the suspend methods on a
 * scope the class owns and pass getOrNull() of the Result to the caller. Each suspend method
 * resolves an endpoint from SeldaroConfig and POSTs the JSON request with a new idempotency key.
 * It then reads a capped body and checks status, blankness and decoding in that order. Thrown
 * errors are mapped to ApiError kinds, except cancellation, which is rethrown.
 */
package com.seldaro.commerce.feature.auditlog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.CreateAuditLogResponse
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogResponse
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
import io.ktor.client.statement.HttpResponse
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

class AuditLogNetwork : IAuditLogNetwork {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and any later launches. The
     * handler logs anything uncaught, including exceptions thrown by an onResult callback. Work
     * runs on Dispatchers.Default, so callbacks run on a background thread, not the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
            "AuditLogNetwork"
        )
    )
    val json: Json = AppJson.json

    companion object {
        /**
         * Looks the instance up in Koin on each call; whether callers share one instance depends
         * on how the Koin module declares it.
         */
        fun shared(): AuditLogNetwork = SeldaroKoin.get<AuditLogNetwork>()
    }

    override fun create(
        request: CreateAuditLogRequest,
        onResult: (CreateAuditLogResponse?) -> Unit
    ) {
        // On any error onResult gets null.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    override fun retrieve(
        request: RetrieveAuditLogRequest,
        onResult: (RetrieveAuditLogResponse?) -> Unit
    ) {
        // As with create, every failure arrives as null, so the caller cannot tell a network error
        // from an HTTP or decode error.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    suspend fun createAsync(request: CreateAuditLogRequest): Result<CreateAuditLogResponse> {
        // Generated once per call and sent as the Idempotency-Key header, so two calls with equal
        // requests get different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuditLogNetwork"
        val method = "create"
        return try {
            // Resolved inside the try, so a failure to look up the endpoint becomes a failed
            // Result instead of a throw.
            val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/audit-log/",
                "CREATE_AUDIT_LOG"
            )
            val response: HttpResponse = seldaroClient.post(apiEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so that error responses can be handed to
            // apiErrorForErrorBody. getOrElse is inline, so this return exits createAsync with the
            // read failure.
            val body = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx whose body is empty or only whitespace fails with empty_response and the real
            // status, for example 204, rather than reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        httpCode,
                    )
                )
            }
            // This inner try is the value of the outer try. It yields either success or a
            // decode_error failure that keeps the status code and the decoder's message.
            try {
                val decoded = json.decodeFromString<CreateAuditLogResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into a decode failure.
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$method: 2xx body failed to decode: ${decodeError.message}",
                    decodeError
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeError.message}",
                        httpCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the Throwable branch below can
            // catch it.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException for non-2xx statuses only when response validation is
            // on; the helper maps it to an ApiError.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // A timeout with a null message gets "Request timed out" instead.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Any other throwable, including failures from endpoint lookup or from building the
            // request, is reported as network_error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Mirrors createAsync step for step; only the endpoint key, the method label in logs and the
     * decoded type differ.
     */
    suspend fun retrieveAsync(request: RetrieveAuditLogRequest): Result<RetrieveAuditLogResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuditLogNetwork"
        val method = "retrieve"
        return try {
            val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/audit-log/",
                "RETRIEVE_AUDIT_LOG"
            )
            val response: HttpResponse = seldaroClient.post(apiEndpoint) {
                contentType(ContentType.Application.Json)
                // Sent even though this call only reads data, and each call gets its own key.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read returns straight from retrieveAsync, so no status or decode check
            // runs.
            val body = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Only reached for 2xx statuses, because error statuses have already returned above.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        httpCode,
                    )
                )
            }
            try {
                val decoded = json.decodeFromString<RetrieveAuditLogResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Keeps cancellation from being reported as decode_error.
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$method: 2xx body failed to decode: ${decodeError.message}",
                    decodeError
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeError.message}",
                        httpCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable branch, or cancellation would be returned as a
            // network_error failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Catch-all, so other exceptions from the request become a failed Result rather than
            // escaping to the caller.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

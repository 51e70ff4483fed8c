/*
 * Wraps the four notification config endpoints (create, update, retrieve, delete) as JSON POST
 * calls, each in two styles. The callback methods launch on a private background scope and report
 * a decoded body or null through onResult, collapsing every kind of failure into null. The suspend
 * methods return a Result whose failure carries an ApiError saying whether the call hit an HTTP
 * error, an empty or undecodable body, a timeout or an I/O problem. All eight methods share the
 * same JSON instance, URL builder and HTTP client. Every call creates a new idempotency key, so
 * calling a method twice sends two different keys.
 */
package com.seldaro.commerce.feature.notification.config.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.DeleteNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.NotificationConfigListResponse
import com.seldaro.core.feature.notification.config.network.NotificationConfigResponse
import com.seldaro.core.feature.notification.config.network.RetrieveNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.UpdateNotificationConfigRequest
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Notification config create/update/retrieve/delete calls.
 *
 * Every request carries an `Idempotency-Key` header; the suspend variants read
 * response bodies through `readCappedResponseBody`.
 */
class NotificationConfigNetwork : INotificationConfigNetwork {

    /**
     * One serializer instance encodes every request body and decodes every response, so both
     * directions use the same AppJson settings.
     */
    internal val json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its sibling calls.
     * Dispatchers.Default means every onResult callback runs on a background thread, so callers
     * that touch UI must switch threads themselves. Exceptions that escape a launched block, other
     * than cancellation, go to the handler from SeldaroScope.loggingExceptionHandler, tagged with
     * TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    companion object {
        private const val TAG = "NotificationConfigNetwork"

        // Resolves an instance from the Koin container rather than constructing one, so whether
        // callers share an instance depends on how the container registers this class.
        fun shared(): NotificationConfigNetwork {
            return SeldaroKoin.get()
        }
    }

    /**
     * Builds the full endpoint for one action under the notification config path, for example
     * "create" or "retrieve", from the currently configured REST base.
     */
    internal fun configUrl(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/config/", action)

    /**
     * Callback create: POSTs the request as JSON and calls onResult once with the decoded
     * response, or with null on a blank body, a non-2xx status, a decode failure or any other
     * exception.
     */
    override fun create(request: CreateNotificationConfigRequest, onResult: (NotificationConfigResponse?) -> Unit) {
        scope.launch {
            // Becomes true only once a decoded value is about to be handed to onResult, so an
            // exception thrown from inside the caller's callback does not trigger a second
            // onResult(null) from the catch block.
            var delivered = false
            try {
                // Generated per invocation before the request is sent; nothing here reuses a key
                // across separate calls.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(configUrl("create")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                // Reads the whole body as text with no size cap, unlike the suspend variants,
                // which go through readCappedResponseBody.
                val rawBody = response.bodyAsText()
                // Blankness is checked before status, so a 500 with an empty body and a 200 with
                // an empty body both end here and yield null.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "create: success")
                    // A non-blank error body, for example a 404 with a JSON error object, is only
                    // logged with its status code; its content never reaches the caller.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        // Decoding to a nullable type means a literal JSON null body decodes to
                        // null, which is then delivered as a normal result with delivered set to
                        // true.
                        val decoded = json.decodeFromString<NotificationConfigResponse?>(rawBody)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                // Rethrowing cancellation lets the coroutine end as cancelled; in that case
                // onResult is never called.
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                // Covers network, serialization and decode exceptions thrown before delivery, so
                // the caller still receives exactly one null for these failures.
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create, against the "update" action, with the update request as the JSON body.
     */
    override fun update(request: UpdateNotificationConfigRequest, onResult: (NotificationConfigResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(configUrl("update")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val rawBody = response.bodyAsText()
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "update: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        val decoded = json.decodeFromString<NotificationConfigResponse?>(rawBody)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Unlike the other callbacks, this one takes raw businessId and provider values and decodes a
     * list response rather than a single config.
     */
    override fun retrieve(businessId: String, provider: String, onResult: (NotificationConfigListResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // Built inside the try, so a failure while constructing or encoding the request is
                // reported as onResult(null) rather than escaping the coroutine.
                val request = RetrieveNotificationConfigRequest(businessId, provider)
                val response = seldaroClient.post(configUrl("retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val rawBody = response.bodyAsText()
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "retrieve: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        // As in create, a literal JSON null body is delivered as a null list with
                        // delivered set to true.
                        val decoded = json.decodeFromString<NotificationConfigListResponse?>(rawBody)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create, against the "delete" action; the decoded single-config response is
     * handed to onResult.
     */
    override fun delete(request: DeleteNotificationConfigRequest, onResult: (NotificationConfigResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(configUrl("delete")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val rawBody = response.bodyAsText()
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "delete: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        val decoded = json.decodeFromString<NotificationConfigResponse?>(rawBody)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    // region Async suspend APIs

    suspend fun createAsync(request: CreateNotificationConfigRequest): Result<NotificationConfigResponse> {
        // Suspend create: POSTs the request and returns success with the decoded body, or a
        // failure whose ApiError describes what went wrong. The key is made outside the try, so an
        // exception from IdempotencyKey.fresh propagates to the caller instead of becoming a
        // Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(configUrl("create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            // Captured once so every ApiError built below reports the same status, for example 204
            // in an empty_response failure.
            val httpCode = response.status.value
            // If reading the capped body fails, its failure is returned as it is, before any
            // status or blank check runs.
            val body = readCappedResponseBody(response, TAG, "create").getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a 500 with an empty body goes to
            // apiErrorForErrorBody(500, "") rather than producing empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Reached only for 2xx, for example 204 No Content, which gives ApiError.Server with
            // code empty_response and status 204.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }
            // A separate try keeps decode failures of a 2xx body distinct from transport failures:
            // they become Server errors with code decode_error and the HTTP status, not Network
            // errors.
            try {
                val decoded = json.decodeFromString<NotificationConfigResponse>(body)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Caught ahead of the generic Exception below, which would otherwise turn a
                // cancellation during decoding into a decode_error result; the outer catch
                // rethrows it again.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Keeps coroutine cancellation from being reported as a network failure.
            throw e
        } catch (e: ResponseException) {
            // Handles clients that throw ResponseException for non-2xx statuses instead of
            // returning the response; mapping is delegated to apiErrorForResponseException with
            // the operation name for logging.
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which Ktor's timeout exception extends, so timeouts map
            // to ApiError.Timeout rather than a generic network error.
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            // Remaining I/O failures, for example a dropped connection, become ApiError.Network
            // with code network_error and the exception kept as cause.
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Final catch-all, which includes Errors: anything not matched above, such as a
            // serialization failure while encoding the request, is also reported as network_error.
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Suspend update: identical flow to createAsync against the "update" action, with the same
     * order of status, blank and decode checks and the same exception mapping.
     */
    suspend fun updateAsync(request: UpdateNotificationConfigRequest): Result<NotificationConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(configUrl("update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            // Failures from the capped read are returned before status is looked at, exactly as in
            // createAsync.
            val body = readCappedResponseBody(response, TAG, "update").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }
            // As in createAsync, a 2xx body that fails to decode yields decode_error carrying the
            // HTTP status.
            try {
                val decoded = json.decodeFromString<NotificationConfigResponse>(body)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The operation name "update" is passed through so the mapped error is logged under
            // the right call.
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Suspend retrieve: builds the request from businessId and provider, then follows the
     * createAsync flow but decodes a list response.
     */
    suspend fun retrieveAsync(businessId: String, provider: String): Result<NotificationConfigListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Created inside the outer try, so any exception from building the request falls
            // through the same catch chain as a transport failure.
            val request = RetrieveNotificationConfigRequest(businessId, provider)
            val response = seldaroClient.post(configUrl("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "retrieve").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }
            try {
                // Decoded as a non-null type, so unlike the callback retrieve a literal JSON null
                // body fails here and is reported as decode_error.
                val decoded = json.decodeFromString<NotificationConfigListResponse>(body)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx statuses reach this branch only when the client throws ResponseException;
            // otherwise they are handled by the status check above.
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Suspend delete: same flow as createAsync against the "delete" action, decoding the
     * single-config response returned by the server.
     */
    suspend fun deleteAsync(request: DeleteNotificationConfigRequest): Result<NotificationConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(configUrl("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "delete").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($httpCode)")
                // The error body is already capped, so apiErrorForErrorBody gets at most what
                // readCappedResponseBody allowed.
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }
            try {
                // A non-null target type means a JSON null body becomes decode_error here, while
                // the callback delete would deliver it as null.
                val decoded = json.decodeFromString<NotificationConfigResponse>(body)
                SeldaroLogger.d(TAG, "delete: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            // Uses the exception message when present and falls back to a fixed text, so
            // ApiError.Timeout always carries a non-null message.
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Like the other catch-all branches, this reports any unmatched throwable as
            // network_error with the original kept as cause for diagnosis.
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    // endregion
}

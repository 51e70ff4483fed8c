/*
 * Sends six notification template actions (create, update, retrieve, delete, render and preview)
 * as JSON POSTs, each with an Idempotency-Key header, to endpoints built by url, and decodes the
 * reply with the shared decoder. Each action has two forms. The callback form passes the decoded
 * object, or null, to onResult. The Async form returns a Result whose failures are ApiError values
 * or the failure from readCappedResponseBody. The callback forms check for a blank body before the
 * HTTP status, while the Async forms check the status first, so a failing reply with an empty body
 * is reported differently by the two forms. Every request method rethrows coroutine cancellation
 * instead of turning it into a null or a failure, and the methods share no state between calls
 * apart from the client and the decoder.
 */
package com.seldaro.commerce.feature.notification.template.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

@StabilityInferred(parameters = 0)
class NotificationTemplateNetwork : BaseNetwork(), INotificationTemplateNetwork {

    companion object {
        /**
         * Log tag used by create, update and retrieve; the other methods pass the same text either
         * as a literal or through logTag.
         */
        private const val TAG = "NotificationTemplateNetwork"
        /**
         * Looks the instance up in Koin's root scope on every call, so whether callers share one
         * object depends on how the definition was registered; the lookup throws if Koin has not
         * been started or has no definition for this class.
         */
        fun shared(): NotificationTemplateNetwork {
            return KoinPlatform.getKoin()
                .scopeRegistry
                .rootScope
                .get<NotificationTemplateNetwork>()
        }
    }

    /**
     * Every request method builds its endpoint here from the template prefix and an action name,
     * so changing the prefix moves all six actions at once.
     */
    private fun url(action: String): String = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/notification/template/", action)

    /**
     * Callback form of create: onResult gets the decoded template, or null when the body is blank,
     * the status is not 2xx, or sending or decoding throws.
     */
    override suspend fun create(
        request: CreateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        // Marks the point after which any exception can only come from onResult, so the catch
        // block can tell a callback failure apart from a request failure.
        var delivered = false
        try {
            // The key is made once per call and sent on the single POST below; calling create
            // again to retry calls fresh() again instead of reusing this key.
            val idem = IdempotencyKey.fresh()

            val resp = seldaroClient.post(
                url("create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }

            val text = resp.bodyAsText()
            // The blank check runs before the status check, so a non-2xx reply with an empty body
            // is logged as a blank body and never reaches the HTTP-status log; either way onResult
            // gets null.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")

            // Example: a 404 with a JSON error body logs "create: HTTP 404" and delivers null, and
            // the error body itself is dropped.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${resp.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer makes a body that is the JSON literal null decode to null,
            // which is then delivered as a normal result; a body that does not match the type
            // throws and reaches the catch while delivered is still false.
            val decoded = decoder.decodeFromString(
                NotificationTemplateResponse.serializer().nullable,
                text
            )
            // Set only after decoding succeeds, so a throw from here on comes from onResult alone.
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation is rethrown first, so the coroutine stops and onResult is not called
            // with null.
            if (t is CancellationException) throw t
            // A throw from inside onResult is passed to the caller here instead of triggering a
            // second callback with null.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "create failed", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create for the update action, with the same ordering of blank-body and status
     * checks.
     */
    override suspend fun update(
        request: UpdateNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The reified nullable type argument behaves like the explicit nullable serializer in
            // create, so a JSON null body yields null.
            val decoded = getDecoder().decodeFromString<NotificationTemplateResponse?>(responseText)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            // This separate catch sits ahead of the Throwable catch and has the same effect as the
            // is-check in create: cancellation always propagates.
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(TAG, "update failed", e)
            onResult(null)
        }
    }

    override suspend fun retrieve(
        request: RetrieveNotificationTemplateRequest,
        onResult: (NotificationTemplateListResponse?) -> Unit
    ) {
        // Same callback flow as update, but the reply decodes into the list response type.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable list type: a JSON null body is delivered as null, just like the failure
            // cases, so the caller cannot tell the two apart from the argument alone.
            val decoded = getDecoder().decodeFromString<NotificationTemplateListResponse?>(responseText)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e(TAG, "retrieve failed", e)
            onResult(null)
        }
    }

    // ── delete ────────────────────────────────────────────────────────────────

    override suspend fun delete(
        request: DeleteNotificationTemplateRequest,
        onResult: (NotificationTemplateResponse?) -> Unit
    ) {
        // Callback form of delete, with the same outcomes as create: a blank body, a non-2xx
        // status and any thrown error all end in onResult(null).
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "delete: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The reified nullable type lets a JSON null reply through as a delivered null.
            val decoded = decoder.decodeFromString<NotificationTemplateResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is checked before delivered, so it propagates even when onResult is the
            // code that threw it.
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("NotificationTemplateNetwork", "delete failed", e)
            onResult(null)
        }
    }

    // ── render ────────────────────────────────────────────────────────────────

    override suspend fun render(
        request: RenderNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    ) {
        // Callback form of render. It uses the same flow as delete and decodes the render response
        // type, which preview shares.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "render: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "render: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A body that does not match NotificationTemplateRenderResponse throws here, before
            // delivered is set, so the catch logs "render failed" and delivers null.
            val decoded = decoder.decodeFromString<NotificationTemplateRenderResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("NotificationTemplateNetwork", "render failed", e)
            onResult(null)
        }
    }

    // Posts a template preview request and passes the decoded result, or null on failure, to the callback.
    override suspend fun preview(
        request: PreviewNotificationTemplateRequest,
        onResult: (NotificationTemplateRenderResponse?) -> Unit
    ) {
        // Same flag rule as the other callback methods: once decoding succeeds, a failure inside
        // onResult is rethrown rather than answered with null.
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(url("preview")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("NotificationTemplateNetwork", "preview: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("NotificationTemplateNetwork", "preview: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // Uses the explicit nullable serializer, like create, so a JSON null body reaches
            // onResult as null.
            val decoded = decoder.decodeFromString(
                NotificationTemplateRenderResponse.serializer().nullable, body
            )
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Only errors raised before delivered is set become null results; a throw from
            // onResult goes to the caller.
            if (delivered) throw t
            SeldaroLogger.e("NotificationTemplateNetwork", "preview failed", t)
            onResult(null)
        }
    }

    /**
     * Creates a notification template. Each call sends a fresh idempotency key.
     * Failures of any kind are mapped to an [ApiError] inside the returned [Result].
     */
    suspend fun createAsync(
        request: CreateNotificationTemplateRequest,
    ): Result<NotificationTemplateResponse> {
        // The key is created before the try, so it stays the same even though the body is read
        // after the POST returns.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val method = "create"
        val json = decoder
        return try {
            val response = seldaroClient.post(url("create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is captured once so that every ApiError built below carries the same
            // HTTP code.
            val httpCode = response.status.value
            // A failed read is passed on unchanged through onFailure, so that error reaches the
            // caller as is and is not remapped by the catch blocks below.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode),
                        )
                    } else {
                        try {
                            // The non-null serializer makes a 2xx body of the JSON literal null
                            // fail here, so it becomes decode_error rather than a success.
                            val decoded = json.decodeFromString<NotificationTemplateResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Decoding has its own catch so that a malformed 2xx body becomes a
                            // Server decode_error carrying the HTTP code; without it the outer
                            // Throwable catch would label the failure network_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This branch passes tag and method on to apiErrorForResponseException and makes no
            // log call of its own, unlike the branches below.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay above the IOException catch: Ktor's HttpRequestTimeoutException
            // is an IOException, so moving it down would report timeouts as network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            // Anything not matched above becomes network_error with the exception's message, or a
            // fixed text when the message is null.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    /**
     * Same text as TAG; only updateAsync reads it.
     */
    private val logTag = "NotificationTemplateNetwork"

    /**
     * Holds the header name for updateAsync only; the other methods spell the same header inline,
     * so renaming the header means editing both places.
     */
    private object RequestKeys {
        const val IDEMPOTENCY = "Idempotency-Key"
    }

    /**
     * POST {prefix}/update
     * Body: UpdateNotificationTemplateRequest (application/json)
     * Plus header: Idempotency-Key
     *
     * Maps the response, or any failure, to a Result.
     */
    suspend fun updateAsync(
        request: UpdateNotificationTemplateRequest
    ): Result<NotificationTemplateResponse> {
        val method = "update"
        val key = IdempotencyKey.fresh()
        // This local copy shadows the decoder property for the rest of the method.
        val decoder = this.decoder

        return try {
            // preparePost builds a statement, and execute() without a block downloads the whole
            // response before returning, so the body can still be read afterwards, as with post in
            // the other methods.
            val response = seldaroClient.preparePost(url("update")) {
                contentType(ContentType.Application.Json)
                header(RequestKeys.IDEMPOTENCY, key)
                setBody(request)
            }.execute()

            val http = response.status.value
            // getOrElse with a non-local return ends updateAsync with the read failure unchanged,
            // and the catch blocks below never see it.
            val bodyString = response.readCappedResponseBody(logTag, method)
                .getOrElse { return Result.failure(it) }

            // The non-2xx check comes first: a 409 with a blank body goes to
            // apiErrorForErrorBody(409, "") and never reaches the empty_response branch.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($http)")
                return Result.failure(apiErrorForErrorBody(http, bodyString))
            }

            if (bodyString.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        http
                    )
                )
            }

            try {
                // The explicit non-null serializer rejects a JSON null body, which then becomes
                // decode_error with the reply status.
                val data: NotificationTemplateResponse =
                    decoder.decodeFromString(NotificationTemplateResponse.serializer(), bodyString)

                SeldaroLogger.d(logTag, "$method: success")
                Result.success(data)
            } catch (ce: CancellationException) {
                // Cancellation raised during decoding is rethrown before the general Exception
                // catch, so it is never reported as decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        http
                    )
                )
            }

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // The same mapping order as in createAsync follows: response exception, then timeout,
            // then I/O, then everything else.
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // Sends the retrieve request with an idempotency key, reads the capped response body,
    // decodes it into a notification template list, and maps each failure to a Result.
    suspend fun retrieveAsync(request: RetrieveNotificationTemplateRequest): Result<NotificationTemplateListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val action = "retrieve"
        val json = decoder
        return try {
            val response = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyResult = response.readCappedResponseBody(tag, action)
            // isFailure guarantees that exceptionOrNull() is non-null at this point, and on the
            // next line getOrThrow returns the body without throwing.
            if (bodyResult.isFailure) return Result.failure(bodyResult.exceptionOrNull()!!)
            val body = bodyResult.getOrThrow()
            // Branch order matters here: a non-2xx status wins over a blank body, and decoding is
            // tried only for a non-blank 2xx body.
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$action: HTTP error (${response.status.value})")
                    Result.failure(apiErrorForErrorBody(response.status.value, body))
                }

                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response", message = "Server returned empty response",
                            status = response.status.value
                        )
                    )
                }

                else -> try {
                    // Decodes into the list response with the non-null serializer, so a JSON null
                    // or a body of the wrong shape becomes decode_error carrying the reply status.
                    val decoded = json
                        .decodeFromString(NotificationTemplateListResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$action: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (ex: Exception) {
                    SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${ex.message}", ex)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${ex.message}",
                            status = response.status.value
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch because the timeout exception is also an
            // IOException.
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same outcomes as createAsync for the delete action, but every result leaves the method
     * through a non-local return inside the onFailure or onSuccess lambdas, which Kotlin allows
     * because both are inline.
     */
    suspend fun deleteAsync(request: DeleteNotificationTemplateRequest): Result<NotificationTemplateResponse> {
        val requestId = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val action = "delete"
        val json = decoder
        try {
            val resp: HttpResponse = seldaroClient.post(url(action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val http = resp.status.value
            // onFailure returns at once when the read failed; otherwise onSuccess runs, and each
            // of its branches returns, so a read that yields a body exits the method inside that
            // lambda.
            readCappedResponseBody(resp, tag, action).onFailure { return Result.failure(it) }.onSuccess { body ->
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$action: HTTP error ($http)")
                    return Result.failure(apiErrorForErrorBody(http, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = http
                        )
                    )
                } else {
                    try {
                        val dto = json.decodeFromString(NotificationTemplateResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$action: success")
                        return Result.success(dto)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                status = http
                            )
                        )
                    }
                }
            }
            // This line runs only if neither lambda returned; error() throws
            // IllegalStateException, which the Throwable catch below turns into a network_error
            // result.
            error("readCappedResponseBody covers success and failure and every path above returns")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each catch here uses an explicit return, because the try is a statement in this
            // method and not an expression.
            return Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t)
            )
        }
    }

    // Posts the render request, reads the capped reply body and decodes it,
    // mapping each kind of failure to an ApiError result.
    suspend fun renderAsync(request: RenderNotificationTemplateRequest): Result<NotificationTemplateRenderResponse> {
        val tag = "NotificationTemplateNetwork"
        val method = "render"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()
        // Starts at 0 and is set as soon as the POST returns; the ApiError values built inside the
        // block read it.
        var statusCode = 0
        // runCatching is inline, so the returns inside the block leave renderAsync directly with
        // their failure; only the decoded body, or an exception thrown before any return, reaches
        // fold.
        return runCatching {
            val response: HttpResponse = seldaroClient.post(url("render")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            statusCode = response.status.value

            // A failed read returns straight out of renderAsync and skips the when-mapping in
            // fold.
            val text = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${statusCode})")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode,
                    )
                )
            }
            val body = try {
                json.decodeFromString(NotificationTemplateRenderResponse.serializer(), text)
            } catch (e: CancellationException) {
                // Cancellation rethrown here is caught by runCatching, and fold's onFailure
                // rethrows it again, so it still propagates to the caller.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = statusCode,
                    )
                )
            }
            // Reached only for a decoded 2xx body; this value becomes the success result in fold.
            SeldaroLogger.d(tag, "$method: success")
            body
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                val typed = when (e) {
                    is CancellationException -> throw e
                    is ResponseException -> apiErrorForResponseException(e, tag, method)
                    is HttpRequestTimeoutException -> {
                        // This branch must come before the IOException branch: when picks the
                        // first matching type, and Ktor's timeout exception is also an
                        // IOException.
                        SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
                        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
                    }
                    is IOException -> {
                        SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
                        ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
                    }
                    else -> {
                        SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
                        ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
                    }
                }
                Result.failure(typed)
            },
        )
    }

    /**
     * Same flow and error mapping as createAsync for the preview action, decoding the render
     * response type like renderAsync.
     */
    suspend fun previewAsync(
        request: PreviewNotificationTemplateRequest
    ): Result<NotificationTemplateRenderResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationTemplateNetwork"
        val method = "preview"
        val json = getDecoder()
        return try {
            val response: HttpResponse = seldaroClient.post(url("preview")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is read before the body so that every branch below reports the same
            // code.
            val statusCode = response.status.value
            readCappedResponseBody(response, tag, method)
                .fold(
                    onSuccess = { body ->
                        when {
                            // Example: a 200 reply whose body is three spaces skips this branch,
                            // matches body.isBlank(), and yields empty_response with status 200.
                            !response.status.isSuccess() -> {
                                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                                Result.failure(apiErrorForErrorBody(statusCode, body))
                            }
                            body.isBlank() -> {
                                SeldaroLogger.e(tag, "$method: blank response body")
                                Result.failure(
                                    ApiError.Server(
                                        code = "empty_response",
                                        message = "Server returned empty response",
                                        status = statusCode,
                                    ),
                                )
                            }
                            else -> {
                                try {
                                    // A non-blank 2xx body that fails to match the render response
                                    // type, or is the JSON literal null, throws here and becomes
                                    // decode_error.
                                    val decoded = json.decodeFromString(NotificationTemplateRenderResponse.serializer(), body)
                                    SeldaroLogger.d(tag, "$method: success")
                                    Result.success(decoded)
                                } catch (decodeError: CancellationException) {
                                    // Rethrows cancellation so that only other exceptions become
                                    // decode_error.
                                    throw decodeError
                                } catch (e: Exception) {
                                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                                    Result.failure(
                                        ApiError.Server(
                                            code = "decode_error",
                                            message = "Response could not be decoded: ${e.message}",
                                            status = statusCode,
                                        ),
                                    )
                                }
                            }
                        }
                    },
                    onFailure = { Result.failure(it) },
                )
        } catch (ce: CancellationException) {
            // Cancellation from the POST or the body read is rethrown before the catches that
            // build failure results.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Anything not matched above is reported as network_error, using the exception's
            // message when one is present.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}

/*
 * Sends webhook-subscription operations (subscribe, unsubscribe, list, test, delivery logs) to the
 * REST API through seldaroClient and turns the replies into typed responses. Each operation exists
 * in two forms: a callback form that gives onResult the decoded object or null, and an Async form
 * that returns a Result carrying an ApiError on failure. Both forms build the URL from
 * SeldaroConfig with the same path and an operation-specific state string. They then send one
 * request, check the body and status, and decode. Nothing is kept between calls apart from the
 * json instance and the tag, so the methods need no call order.
 */
package com.seldaro.commerce.feature.webhook.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.webhook.network.ListWebhooksRequest
import com.seldaro.core.feature.webhook.network.RetrieveDeliveryLogsRequest
import com.seldaro.core.feature.webhook.network.SubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.TestWebhookRequest
import com.seldaro.core.feature.webhook.network.UnsubscribeWebhookRequest
import com.seldaro.core.feature.webhook.network.WebhookDeliveryLogResponse
import com.seldaro.core.feature.webhook.network.WebhookSubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Webhook-subscription REST endpoints (ktor).
 *
 * All operations are POST requests carrying the request object as JSON and a fresh
 * `Idempotency-Key` header. The callback variants report `null` on any failure; the
 * async variants return a [Result] with an [ApiError] on failure.
 */
class WebhookNetwork : BaseNetwork(), IWebhookNetwork {

    /**
     * Used only by the Async variants. The callback variants call `decoder` instead, and that code
     * cannot see this private field, so changing it leaves their parsing untouched.
     */
    private val json: Json = AppJson.json

    companion object {
        /**
         * Tag for every log line here. It is also handed, together with the function name, to
         * readCappedResponseBody and apiErrorForResponseException.
         */
        private const val TAG = "WebhookNetwork"
        /**
         * Looks the instance up in Koin on every call, so WebhookNetwork must already be
         * registered in a started Koin graph. Whether callers share one object depends on that
         * registration, not on this method.
         */
        fun shared(): WebhookNetwork = KoinPlatform.getKoin().get<WebhookNetwork>()
    }

    /**
     * Reports through onResult: null for a blank body, a non-2xx status or a caught failure, and
     * otherwise the decoded response. The blank check runs before the status check, so an error
     * status with an empty body is logged as a blank body. The URL is built before the try, so an
     * exception from getRestApiEndPointFor reaches the caller and onResult is not called.
     */
    override suspend fun subscribe(
        request: SubscribeWebhookRequest,
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val path = "/api/webhook-subscription/"
        // The state argument is the only thing that tells the five operations apart. They all use
        // the same path, so routing between them depends on how getRestApiEndPointFor uses this
        // string.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "SUBSCRIBE")
        // Set just before onResult receives a decoded value. This lets the catch tell a request or
        // decode failure apart from an exception thrown by the callback itself.
        var resultDelivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // A new key is generated for each call inside the request builder. The Async
                // variants create theirs once before the try instead.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // Reads the whole body as text. The Async variants read through readCappedResponseBody
            // instead.
            val body = response.bodyAsText()
            // isBlank also treats whitespace-only bodies, such as a lone newline, as empty.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "subscribe: blank response body from $url")
                onResult(null)
                return
            }
            // body.length counts UTF-16 characters, which matches the byte count only for ASCII
            // text.
            SeldaroLogger.d(TAG, "subscribe: response received, ${body.length} bytes")
            // Any non-2xx status, for example 404 or 500, gives null even when the body holds an
            // error payload. That payload is not parsed here.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "subscribe: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null, and that null
            // is handed to onResult as a delivered result. A body the decoder rejects throws
            // instead and lands in the catch, which reports null.
            val result = decoder.decodeFromString(
                WebhookSubscriptionResponse.serializer().nullable, body
            )
            resultDelivered = true
            onResult(result)
        } catch (t: Throwable) {
            // Cancellation and anything thrown by onResult for a decoded result must propagate.
            // Every other throwable is logged and reported as null,
            // so this method does not throw for request or decode failures once inside the try.
            if (t is kotlinx.coroutines.CancellationException || resultDelivered) throw t
            SeldaroLogger.e(TAG, "subscribe failed", t)
            // The throwable is logged with its stack before the callback receives null.
            onResult(null)
        }
    }

    /**
     * Same flow as subscribe with state UNSUBSCRIBE. The two rethrow checks in the catch are
     * written separately here but behave the same.
     */
    override suspend fun unsubscribe(
        request: UnsubscribeWebhookRequest,
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val path = "/api/webhook-subscription/"
        val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "UNSUBSCRIBE")
        // Plays the same role as resultDelivered in subscribe.
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "unsubscribe: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "unsubscribe: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "unsubscribe: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(
                WebhookSubscriptionResponse.serializer().nullable, body
            )
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            // Rethrowing cancellation lets the coroutine stop instead of reporting null as if the
            // request had failed.
            if (t is kotlinx.coroutines.CancellationException) throw t
            // Once delivered is true, the only code left to throw was onResult. Its exception is
            // rethrown rather than triggering a second callback with null.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "unsubscribe failed", t)
            onResult(null)
        }
    }

    /**
     * Same flow with state LIST. The reply is decoded as one WebhookSubscriptionResponse, not as a
     * list type.
     */
    override suspend fun list(
        request: ListWebhooksRequest,
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val path = "/api/webhook-subscription/"
        val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "LIST")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "list: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "list: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(
                WebhookSubscriptionResponse.serializer().nullable, body
            )
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            // Cancellation and callback exceptions propagate here exactly as in subscribe.
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "list failed", t)
            onResult(null)
        }
    }

    /**
     * Same flow with state TEST and the same response type as subscribe.
     */
    override suspend fun test(
        request: TestWebhookRequest,
        onResult: (WebhookSubscriptionResponse?) -> Unit
    ) {
        val path = "/api/webhook-subscription/"
        val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "TEST")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "test: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "test: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "test: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(
                WebhookSubscriptionResponse.serializer().nullable, body
            )
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "test failed", t)
            onResult(null)
        }
    }

    /**
     * Same flow with state DELIVERY_LOGS, but decodes WebhookDeliveryLogResponse, so onResult
     * receives that type.
     */
    override suspend fun deliveryLogs(
        request: RetrieveDeliveryLogsRequest,
        onResult: (WebhookDeliveryLogResponse?) -> Unit
    ) {
        val path = "/api/webhook-subscription/"
        val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "DELIVERY_LOGS")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "deliveryLogs: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "deliveryLogs: response received, ${body.length} bytes")
            // A non-2xx status is only checked after a non-blank body has been read, matching the
            // other callback methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "deliveryLogs: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(
                WebhookDeliveryLogResponse.serializer().nullable, body
            )
            delivered = true
            onResult(result)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "deliveryLogs failed", t)
            onResult(null)
        }
    }

    // --- async / suspend variants ---

    suspend fun subscribeAsync(request: SubscribeWebhookRequest): Result<WebhookSubscriptionResponse> {
        // Generated once before the try, so the single request carries one key for the whole call.
        // Unlike subscribe, URL construction is also inside the try, so every failure except
        // cancellation comes back as a Result instead of being thrown. The status is checked
        // before the blank-body test.
        val idempotencyKey = IdempotencyKey.fresh()
        val path = "/api/webhook-subscription/"
        // Short name used in log lines and passed to the shared helpers. It matches the name of
        // the callback method.
        val functionTag = "subscribe"
        try {
            // Built inside the try, so an exception from SeldaroConfig is caught by the clauses
            // below and usually becomes a network_error result.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "SUBSCRIBE")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured first so that every ApiError built below can carry the HTTP status.
            val code = response.status.value
            // getOrElse is inline, so the `return` inside it returns from subscribeAsync and
            // passes the helper's failure back unchanged.
            val body = response.readCappedResponseBody(TAG, functionTag)
                .getOrElse { return Result.failure(it) }
            // Error statuses are mapped from the raw body before the blank check. A 503 with an
            // empty body therefore still goes to apiErrorForErrorBody rather than producing
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$functionTag: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$functionTag: blank response body")
                // Only a 2xx reaches this point. For example, a 204 with no body gives
                // ApiError.Server("empty_response", ..., 204).
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // Decoding has its own try so that a parse failure becomes decode_error with the real
            // status code. Otherwise it would fall to the outer Throwable clause and be labelled a
            // network error.
            return try {
                // Uses the non-nullable serializer, so a body of JSON null fails here and becomes
                // decode_error. The callback subscribe would instead pass null to onResult as a
                // delivered result.
                val result = json.decodeFromString(WebhookSubscriptionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$functionTag: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$functionTag: 2xx body failed to decode: ${e.message}", e)
                // e.message is embedded so the caller sees the parser's reason. If it is null, the
                // string template writes the text "null".
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            // Kept above the Throwable clause, which would otherwise wrap cancellation as
            // network_error and stop the coroutine from being cancelled.
            throw e
        } catch (e: ResponseException) {
            // Reached when the client raises a ResponseException, which ktor does for non-2xx
            // statuses when response validation is enabled. The non-2xx branch above covers the
            // case where the response is returned instead.
            return Result.failure(apiErrorForResponseException(e, TAG, functionTag))
        } catch (e: HttpRequestTimeoutException) {
            // Catch clauses are tried top to bottom, so a timeout matches here before the broader
            // IOException clause below can claim it.
            SeldaroLogger.e(TAG, "$functionTag timed out: ${e.message}", e)
            // The elvis fallback keeps the message non-null when the exception carries none.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$functionTag I/O error: ${e.message}", e)
            // Connection and other I/O failures become ApiError.Network with the code
            // network_error.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$functionTag failed: ${t.message}", t)
            // Any other throwable, including Errors and failures from building the URL, maps to
            // the same network_error code, with its own fallback message.
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same sequence as subscribeAsync with state UNSUBSCRIBE. A change to the error mapping has to
     * be repeated in each of the five Async methods.
     */
    suspend fun unsubscribeAsync(request: UnsubscribeWebhookRequest): Result<WebhookSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val path = "/api/webhook-subscription/"
        val functionTag = "unsubscribe"
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "UNSUBSCRIBE")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // Same capped read and non-local return as in subscribeAsync.
            val body = response.readCappedResponseBody(TAG, functionTag)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$functionTag: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$functionTag: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            return try {
                val result = json.decodeFromString(WebhookSubscriptionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$functionTag: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$functionTag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, functionTag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$functionTag timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$functionTag I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$functionTag failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same sequence with state LIST. The reply is one WebhookSubscriptionResponse, decoded with
     * the non-nullable serializer.
     */
    suspend fun listAsync(request: ListWebhooksRequest): Result<WebhookSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val path = "/api/webhook-subscription/"
        val functionTag = "list"
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "LIST")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(TAG, functionTag)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$functionTag: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // Reached only for 2xx responses, as in the other Async methods.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$functionTag: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            return try {
                val result = json.decodeFromString(WebhookSubscriptionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$functionTag: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$functionTag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, functionTag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$functionTag timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$functionTag I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$functionTag failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same sequence with state TEST and the same response type as subscribeAsync.
     */
    suspend fun testAsync(request: TestWebhookRequest): Result<WebhookSubscriptionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val path = "/api/webhook-subscription/"
        val functionTag = "test"
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "TEST")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(TAG, functionTag)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$functionTag: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$functionTag: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // A decode failure reports the response status, for example 200, inside
            // ApiError.Server.
            return try {
                val result = json.decodeFromString(WebhookSubscriptionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$functionTag: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$functionTag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, functionTag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$functionTag timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$functionTag I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$functionTag failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same sequence with state DELIVERY_LOGS, decoding WebhookDeliveryLogResponse instead of the
     * subscription response.
     */
    suspend fun deliveryLogsAsync(request: RetrieveDeliveryLogsRequest): Result<WebhookDeliveryLogResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val path = "/api/webhook-subscription/"
        val functionTag = "deliveryLogs"
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(path = path, state = "DELIVERY_LOGS")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(TAG, functionTag)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$functionTag: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$functionTag: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            return try {
                // Same non-nullable decode, so a JSON null body also ends in decode_error here.
                val result = json.decodeFromString(WebhookDeliveryLogResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$functionTag: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$functionTag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, functionTag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$functionTag timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$functionTag I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last clause, which keeps this method's Result contract for anything the clauses
            // above do not match.
            SeldaroLogger.e(TAG, "$functionTag failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

/*
 * Posts JSON requests to the platform retrieve and find endpoints and decodes the replies into
 * PlatformListResponse or PlatformResponse. Each endpoint has two entry points. The callback form
 * launches on the class's own coroutine scope and hands the decoded value or null to onResult. The
 * suspending form returns a Result carrying either the value or an ApiError. Both forms build the
 * URL through url(), send a freshly generated Idempotency-Key header and share one Json instance,
 * and no state carries between calls.
 */
package com.seldaro.commerce.feature.platform.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.platform.network.PlatformListResponse
import com.seldaro.core.feature.platform.network.PlatformResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdRequest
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
import kotlinx.serialization.json.Json

/**
 * Network client for the Platform feature.
 *
 * Endpoints:
 *   POST {base}/api/platform/retrieve
 *   POST {base}/api/platform/find
 *
 * The callback API follows the `(T?) -> Unit` convention.
 */
class PlatformNetwork : IPlatformNetwork {

    /**
     * The shared application Json configuration, used both to encode the find request body and to
     * decode every response.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed callback request from cancelling the others. Throwables
     * rethrown from a launch reach the SeldaroScope exception handler, and Dispatchers.Default
     * means onResult runs on a background thread, not the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Resolves the full endpoint for an action under the /api/platform/ prefix, for example action
     * find, reading the base from the shared SeldaroConfig on every call.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/platform/", action)

    /** `POST /api/platform/retrieve` */
    override fun retrieve(onResult: (PlatformListResponse?) -> Unit) {
        scope.launch {
            // Set just before the decoded value is handed over. A throwable raised afterwards,
            // such as one thrown by onResult itself, is then rethrown instead of triggering a
            // second onResult(null) in the catch block.
            var delivered = false
            try {
                // Generated per invocation, so calling retrieve again sends a different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // retrieve takes no parameters, so the body is an empty JSON object.
                    setBody("{}")
                }
                val text = response.bodyAsText()
                // An empty or whitespace-only body yields null whatever the HTTP status.
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "retrieve: success")
                    // Only a 2xx status is decoded; a 500 with a non-blank error body logs the
                    // code and produces null. A body that fails to decode throws here, before
                    // delivered is set, so the catch block reports null.
                    val decoded = if (response.status.isSuccess()) json.decodeFromString<PlatformListResponse?>(text) else null.also { SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}") }
                    delivered = true
                    onResult(decoded)
                }
            } catch (t: Throwable) {
                // Cancellation must propagate to stop the coroutine, and after delivery the
                // throwable goes to the scope's handler so onResult is not called twice. Any other
                // failure, such as a network error, becomes a logged null result.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /** `POST /api/platform/find` */
    override fun find(id: String, onResult: (PlatformResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            // Built outside the try and serialized as the JSON body carrying the requested id.
            val body = IdRequest(id)
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("find")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(IdRequest.serializer(), body))
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "find: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "find: success")
                    // Same rule as retrieve: a non-2xx status produces null without decoding, and
                    // a decode failure falls to the catch block because delivered is still false.
                    val decoded = if (response.status.isSuccess()) json.decodeFromString<PlatformResponse?>(text) else null.also { SeldaroLogger.e(TAG, "find: HTTP ${response.status.value}") }
                    delivered = true
                    onResult(decoded)
                }
            } catch (t: Throwable) {
                // Mirrors retrieve: cancellation and post-delivery throwables are rethrown, and
                // anything else becomes null.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "find failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /** Typed [Result] form of [retrieve]. Idempotency-Key: per-call random. */
    suspend fun retrieveAsync(): Result<PlatformListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // Used both as the log prefix and as the operation name passed to the shared error
        // helpers.
        val method = "retrieve"
        return try {
            val response = seldaroClient.post(url("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody("{}")
            }
            // Captured up front so every failure branch below reports the same status code.
            val httpCode = response.status.value
            // Body read is capped; a read failure is returned as-is.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            when {
                // The return inside getOrElse above leaves the whole function on a read failure.
                // Status is checked before blankness, so a 404 with an empty body still maps
                // through apiErrorForErrorBody(404, body) rather than empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                // Reached only for 2xx; for example, a 200 whose body is only spaces gives
                // ApiError.Server with code empty_response and status 200.
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    // The target type is non-nullable, unlike the callback form, so a literal JSON
                    // null body fails decoding and becomes decode_error.
                    val decoded = json.decodeFromString<PlatformListResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown ahead of the generic Exception branch so a cancelled coroutine is
                    // not reported as a decode failure.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first; otherwise the final Throwable branch would turn it
            // into a network error result.
            throw e
        } catch (e: ResponseException) {
            // Conversion is left to the shared helper, which receives the tag and method name;
            // this branch does no logging of its own.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException branch so timeouts map to ApiError.Timeout and not
            // ApiError.Network.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // The catch-all means the function reports every failure except cancellation as a
            // Result instead of throwing.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** Typed [Result] form of [find]. Idempotency-Key: per-call random. */
    suspend fun findAsync(id: String): Result<PlatformResponse> {
        // Same flow and error mapping as retrieveAsync, with an IdRequest(id) body and
        // PlatformResponse as the decode target.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "find"
        return try {
            val request = IdRequest(id)
            val response = seldaroClient.post(url("find")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(IdRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // Body read is capped; a read failure is returned as-is.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                }
                else -> try {
                    val decoded = json.decodeFromString<PlatformResponse>(body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Holds the log tag used by all methods and the accessor for the Koin-registered instance.
     * Constructing PlatformNetwork directly instead of calling shared() gives a separate instance
     * with its own scope.
     */
    companion object {
        private const val TAG = "PlatformNetwork"

        /** Resolves the Koin-managed singleton. */
        fun shared(): PlatformNetwork = SeldaroKoin.get()
    }
}

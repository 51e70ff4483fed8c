/*
 * Calls the delivery-tracking REST endpoints: two POSTs under /api/delivery-tracking/ that look
 * tracking up by order, and a GET under the public path that looks it up by tracking number. Each
 * suspending Async method builds its URL from SeldaroConfig, sends through seldaroClient, reads
 * the body with readCappedResponseBody and turns every outcome into a Result, rethrowing only
 * cancellation. The callback methods launch on a private supervisor scope on Dispatchers.Default
 * and pass the callback a value or null. trackByOrder and listByOrder reduce their Async result
 * with getOrNull, while trackByNumber runs its own request path instead of calling
 * trackByNumberAsync.
 */
package com.seldaro.commerce.feature.delivery.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.delivery.network.DeliveryTrackingListResponse
import com.seldaro.core.feature.delivery.network.DeliveryTrackingResponse
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest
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
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Holds no per-request state; each request's URL, response and body live in local variables of the
 * method that sends it.
 */
class DeliveryTrackingNetwork : IDeliveryTrackingNetwork {
    /**
     * Every decode in this class uses this shared app-wide instance, so its settings decide which
     * response bodies parse.
     */
    private val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or sibling launches. An
     * exception that escapes a launch, such as one rethrown from a callback in trackByNumber, goes
     * to the logging handler rather than to any caller. Callbacks therefore run on Default worker
     * threads.
     */
    private val scope = CoroutineScope(
        context = SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("DeliveryTrackingNetwork")
    )

    /**
     * Absolute URL for a `/api/public/delivery-tracking/<action>` call.
     */
    private fun publicUrl(vararg segments: String): String =
        SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/public/delivery-tracking/", segments.joinToString("/"))

    /**
     * Track by order id. Callback is invoked on a background dispatcher, NOT
     * the main thread.
     */
    override fun trackByOrder(
        request: TrackByOrderRequest,
        onResult: (DeliveryTrackingResponse?) -> Unit,
    ) {
        // Any failure reaches the callback only as null, and the ApiError inside the Result is
        // dropped; callers that need the reason can call trackByOrderAsync instead.
        scope.launch { onResult(trackByOrderAsync(request).getOrNull()) }
    }

    /** List variant of [trackByOrder]. Callback on background dispatcher. */
    override fun listByOrder(
        request: TrackByOrderRequest,
        onResult: (DeliveryTrackingListResponse?) -> Unit,
    ) {
        // This is the same reduction as in trackByOrder: a failed Result becomes null and loses
        // its error.
        scope.launch { onResult(listByOrderAsync(request).getOrNull()) }
    }

    /**
     * Track by tracking number (GET). Callback is invoked on a background
     * dispatcher, NOT the main thread; it receives null on any failure.
     */
    override fun trackByNumber(
        request: TrackByNumberRequest,
        onResult: (DeliveryTrackingResponse?) -> Unit,
    ) {
        // This does not go through trackByNumberAsync. It reads the whole body with bodyAsText,
        // with no cap, checks for a blank body before the status, and builds no ApiError.
        scope.launch {
            // This flag is set just before the success callback. If onResult itself throws, the
            // catch rethrows instead of invoking onResult a second time with null.
            var delivered = false
            try {
                val url = publicUrl("track")
                val response = seldaroClient.get(url) {
                    // The tracking number goes in the query string, which Ktor URL-encodes.
                    // publicUrl("track") passes "track" as the action segment for the public
                    // delivery-tracking path.
                    parameter("tracking_number", request.trackingNumber)
                }
                val body = response.bodyAsText()
                // Because blank is checked before status, a blank error response is logged as
                // blank rather than with its HTTP code.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "trackByNumber: blank response")
                    onResult(null); return@launch
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "trackByNumber: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "trackByNumber: success")

                // The body is decoded as a nullable type, so a body of the JSON literal null gives
                // the callback null. Malformed JSON throws and lands in the catch, which also
                // yields null.
                val parsed = json.decodeFromString<DeliveryTrackingResponse?>(body)
                delivered = true
                onResult(parsed)
            } catch (e: Throwable) {
                // A CancellationException is rethrown so the launch ends as cancelled. On the JVM,
                // java.util.concurrent.CancellationException is the same class that coroutines
                // use.
                if (e is CancellationException || delivered) throw e
                SeldaroLogger.e(TAG, "trackByNumber failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Suspending variant of [trackByOrder]. Each call sends a fresh
     * `Idempotency-Key`.
     */
    suspend fun trackByOrderAsync(request: TrackByOrderRequest): Result<DeliveryTrackingResponse> {
        // The key is generated once per call, outside the try. A later call with an identical
        // request gets a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "trackByOrder"
        try {
            // This resolves the /api/delivery-tracking/ endpoint for the TRACK_BY_ORDER action,
            // and the request object is sent as the JSON body.
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/delivery-tracking/", "TRACK_BY_ORDER")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failure from readCappedResponseBody is returned as is, ahead of the status check,
            // so that body never reaches the error-body mapper.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            // Non-2xx maps the error body; a blank or undecodable 2xx becomes a server error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                // For example, a 404 with an error body becomes apiErrorForErrorBody(404, body).
                // Since this check precedes the blank check, an empty 500 also goes through this
                // mapper.
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                // For example, a 200 whose body is only whitespace fails as
                // Server("empty_response", ..., 200).
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                val decoded = json.decodeFromString<DeliveryTrackingResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Suspending variant of [listByOrder]. Each call sends a fresh
     * `Idempotency-Key`.
     */
    suspend fun listByOrderAsync(request: TrackByOrderRequest): Result<DeliveryTrackingListResponse> {
        // The flow matches trackByOrderAsync step for step. Only the LIST_BY_ORDER action and the
        // list response type differ.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "listByOrder"
        try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/delivery-tracking/", "LIST_BY_ORDER")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                val decoded = json.decodeFromString<DeliveryTrackingListResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Suspending variant of [trackByNumber]. */
    suspend fun trackByNumberAsync(request: TrackByNumberRequest): Result<DeliveryTrackingResponse> {
        // No Idempotency-Key is sent here. Unlike the two order POSTs, this is a GET to the public
        // path.
        val method = "trackByNumber"
        try {
            val url = publicUrl("track")
            val response = seldaroClient.get(url) {
                parameter("tracking_number", request.trackingNumber)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                // The body is decoded as a non-null type, so a JSON null body fails here as
                // decode_error. The callback trackByNumber passes null through instead.
                val decoded = json.decodeFromString<DeliveryTrackingResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Looks up the instance in the global Koin container. Koin must be started with a
         * DeliveryTrackingNetwork definition first, or the lookup throws. Whether repeated calls
         * return the same instance depends on that definition.
         */
        fun shared(): DeliveryTrackingNetwork = KoinPlatform.getKoin().get()

        /**
         * This tag is used for every log message in this class, and each message also names its
         * method.
         */
        private const val TAG = "DeliveryTrackingNetwork"
    }
}

/*
 * Sends analytics queries as JSON POSTs to endpoints under "/api/analytics/" and decodes the JSON
 * replies, in two styles for each of five queries. The callback methods launch on the class's own
 * coroutine scope and hand the caller a decoded payload, or an empty list or null when anything
 * goes wrong. The suspending "Async" methods run in the caller's coroutine and return a Result
 * whose failures are mapped to ApiError kinds. Every request builds its address through
 * url(action), carries a freshly generated Idempotency-Key header and shares the one Json
 * instance. No call order between methods is required.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.analytics.network.AnalyticsAggregationRequest
import com.seldaro.core.feature.analytics.network.CustomerStats
import com.seldaro.core.feature.analytics.network.CustomerStatsResponse
import com.seldaro.core.feature.analytics.network.HourBucket
import com.seldaro.core.feature.analytics.network.OrderPoint
import com.seldaro.core.feature.analytics.network.OrderSeriesResponse
import com.seldaro.core.feature.analytics.network.PopularHoursRequest
import com.seldaro.core.feature.analytics.network.PopularHoursResponse
import com.seldaro.core.feature.analytics.network.RevenuePoint
import com.seldaro.core.feature.analytics.network.RevenueSeriesResponse
import com.seldaro.core.feature.analytics.network.TopSellersRequest
import com.seldaro.core.feature.analytics.network.TopSellersResponse
import com.seldaro.core.feature.product.model.Product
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Each instance owns its own coroutine scope for the callback methods; shared() hands out the
 * instance Koin holds.
 */
class CommerceAnalyticsNetwork {

    companion object {
        /**
         * Used as the log tag and also passed to the shared REST helpers, so their log lines are
         * attributed to this class.
         */
        private const val TAG = "CommerceAnalyticsNetwork"

        // Resolves the instance registered in Koin's root scope
        fun shared(): CommerceAnalyticsNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Shared by all ten methods for decoding response bodies.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Exceptions that escape a
     * launch, such as one thrown by a callback after delivery, reach the handler added here.
     * Callbacks therefore run on a Dispatchers.Default thread, not the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CommerceAnalyticsNetwork"))

    /**
     * The action name is passed through as given, so each method's string must match the server's
     * route, for example "popularHours".
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", action)

    /**
     * Fire-and-forget: returns at once, and the result arrives later through onResult. A non-2xx
     * status, an undecodable body and a network failure all reach the caller as an empty list, the
     * same as a genuinely empty series.
     */
    fun revenue(request: AnalyticsAggregationRequest, onResult: (List<RevenuePoint>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                // Generated inside the launch, so every call, including a caller's retry, sends a
                // new key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("revenue")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                // This test runs before the status test. A blank body with, say, status 500 is
                // therefore reported as an empty list under the "blank response" log, and its HTTP
                // code is never logged.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "revenue: blank response")
                    onResult(emptyList()); return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "revenue: HTTP ${response.status.value}")
                    // error() throws IllegalStateException, which the catch below turns into a log
                    // line plus an empty-list result.
                    error("Server returned ${response.status.value}")
                }
                val decoded = json.decodeFromString(RevenueSeriesResponse.serializer(), body)
                // An exception thrown by onResult itself is rethrown by the catch below, so it does
                // not lead to a second onResult call with an empty list.
                delivered = true
                onResult(decoded.payload)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the launch ends as cancelled instead of reporting an
                // empty result. Once delivered is true, the exception came from the caller's
                // callback and is passed on to the scope's handler.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "revenue failed", t)
                // Reached for transport errors, non-2xx statuses and decode errors alike.
                onResult(emptyList())
            }
        }
    }

    /**
     * Same flow as revenue, posting to the "orders" action and decoding an OrderSeriesResponse.
     */
    fun orders(request: AnalyticsAggregationRequest, onResult: (List<OrderPoint>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("orders")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "orders: blank response")
                    // Blank bodies are answered before the status is checked, as in revenue.
                    onResult(emptyList()); return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "orders: HTTP ${response.status.value}")
                    error("Server returned ${response.status.value}")
                }
                val decoded = json.decodeFromString(OrderSeriesResponse.serializer(), body)
                // Set only after decoding succeeds, so a decode error still falls into the catch
                // and yields an empty list.
                delivered = true
                onResult(decoded.payload)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "orders failed", t)
                onResult(emptyList())
            }
        }
    }

    /**
     * The result is a single CustomerStats rather than a list, so null stands for "no data or
     * failed" on every failure path here.
     */
    fun customers(request: AnalyticsAggregationRequest, onResult: (CustomerStats?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("customers")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "customers: blank response")
                    // Null here means the server sent nothing.
                    onResult(null); return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "customers: HTTP ${response.status.value}")
                    error("Server returned ${response.status.value}")
                }
                val decoded = json.decodeFromString(CustomerStatsResponse.serializer(), body)
                delivered = true
                onResult(decoded.payload)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "customers failed", t)
                // Null here means the request, status or decode failed; the caller cannot tell
                // this apart from the blank case above.
                onResult(null)
            }
        }
    }

    /**
     * Takes a PopularHoursRequest rather than the aggregation request, but follows the same blank,
     * status and decode steps as revenue.
     */
    fun popularHours(request: PopularHoursRequest, onResult: (List<HourBucket>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("popularHours")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "popularHours: blank response")
                    onResult(emptyList()); return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "popularHours: HTTP ${response.status.value}")
                    error("Server returned ${response.status.value}")
                }
                val decoded = json.decodeFromString(PopularHoursResponse.serializer(), body)
                delivered = true
                // The decoded list is passed exactly as the server ordered it; no sorting or
                // filling of missing hours happens here.
                onResult(decoded.payload)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "popularHours failed", t)
                onResult(emptyList())
            }
        }
    }

    /**
     * Decodes into full Product objects via TopSellersResponse; failures reach the caller as an
     * empty list, as in the other list-returning callbacks.
     */
    fun topSellers(request: TopSellersRequest, onResult: (List<Product>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("topSellers")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "topSellers: blank response")
                    onResult(emptyList()); return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "topSellers: HTTP ${response.status.value}")
                    error("Server returned ${response.status.value}")
                }
                val decoded = json.decodeFromString(TopSellersResponse.serializer(), body)
                delivered = true
                // An exception thrown by the caller's callback here is rethrown past the catch, as
                // the note in revenue explains.
                onResult(decoded.payload)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "topSellers failed", t)
                onResult(emptyList())
            }
        }
    }

    // Result-based suspending variants: failures are mapped to ApiError, cancellation is rethrown.

    suspend fun revenueAsync(request: AnalyticsAggregationRequest): Result<RevenueSeriesResponse> {
        // Made once per call before the try block, so one call always sends one key. Calling the
        // method again produces a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("revenue")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // readCappedResponseBody yields a Result. On failure, getOrElse returns that failure
            // straight out of revenueAsync, skipping every catch below.
            val body = readCappedResponseBody(response, TAG, "revenue").getOrElse { return Result.failure(it) }
            // Status is checked before blankness, the reverse of the callback variant. A blank 503
            // body goes to apiErrorForErrorBody(503, "") rather than being reported as an empty
            // response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "revenue: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "revenue: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            } else {
                // This inner try gives decode failures their own "decode_error" error carrying the
                // 2xx code. Without it they would fall to the outer Throwable catch and be
                // reported as network_error.
                try {
                    val decoded = json.decodeFromString(RevenueSeriesResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "revenue: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "revenue: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "revenue"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "revenue timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "revenue I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "revenue failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as revenueAsync for the "orders" action, returning the whole OrderSeriesResponse
     * rather than only its payload.
     */
    suspend fun ordersAsync(request: AnalyticsAggregationRequest): Result<OrderSeriesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("orders")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed capped read returns here without the HTTP-error log written for non-2xx
            // statuses.
            val body = readCappedResponseBody(response, TAG, "orders").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "orders: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "orders: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            } else {
                try {
                    val decoded = json.decodeFromString(OrderSeriesResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "orders: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "orders: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "orders"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "orders timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "orders I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "orders failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as revenueAsync for "customers"; the success value is the full
     * CustomerStatsResponse.
     */
    suspend fun customersAsync(request: AnalyticsAggregationRequest): Result<CustomerStatsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("customers")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "customers").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "customers: HTTP error ($httpCode)")
                // Error bodies are passed to apiErrorForErrorBody as read, even when blank.
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "customers: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            } else {
                try {
                    val decoded = json.decodeFromString(CustomerStatsResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "customers: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "customers: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "customers"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "customers timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "customers I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "customers failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as revenueAsync for "popularHours", taking a PopularHoursRequest.
     */
    suspend fun popularHoursAsync(request: PopularHoursRequest): Result<PopularHoursResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("popularHours")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, "popularHours").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "popularHours: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "popularHours: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            } else {
                try {
                    val decoded = json.decodeFromString(PopularHoursResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "popularHours: success")
                    // Only this branch produces a success; every other path returns a failure or
                    // rethrows cancellation.
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "popularHours: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "popularHours"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "popularHours timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "popularHours I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "popularHours failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as revenueAsync for "topSellers", taking a TopSellersRequest and returning the
     * full TopSellersResponse.
     */
    suspend fun topSellersAsync(request: TopSellersRequest): Result<TopSellersResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("topSellers")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The action name passed here only labels the helper's log lines; the address comes
            // from url("topSellers") above.
            val body = readCappedResponseBody(response, TAG, "topSellers").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "topSellers: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "topSellers: blank response body")
                Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            } else {
                try {
                    val decoded = json.decodeFromString(TopSellersResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "topSellers: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "topSellers: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // No log line is written here; apiErrorForResponseException receives TAG and the
            // action name so it can do any logging itself.
            Result.failure(apiErrorForResponseException(e, TAG, "topSellers"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "topSellers timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "topSellers I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Messages are logged as they arrive.
            SeldaroLogger.e(TAG, "topSellers failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

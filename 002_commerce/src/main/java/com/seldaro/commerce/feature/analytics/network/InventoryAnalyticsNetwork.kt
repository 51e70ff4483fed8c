/*
 * Fetches four inventory analytics reports for one business ID from the REST API, each through a
 * GET to a suffix under the inventory analytics path with businessId as a query parameter. Every
 * report has two entry points: a callback method that launches on the class's own background scope
 * and hands the caller a report or null, and a suspend method that returns a Result whose failures
 * carry an ApiError. That ApiError tells HTTP, empty-body, decode, timeout and network errors
 * apart. Both paths share the url builder, the AppJson decoder and the client from
 * getSeldaroClient, and neither keeps state between calls, so the methods can be called in any
 * order. The companion's shared() returns the instance registered in Koin.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Inventory analytics network — Ktor implementation.
 *
 * GET /api/analytics/inventory/valuation         → StockValuationReport
 * GET /api/analytics/inventory/turnover          → TurnoverReport
 * GET /api/analytics/inventory/category-performance → TurnoverReport (reuses same response shape)
 * GET /api/analytics/inventory/profit-margin     → ProfitMarginReport
 *
 * Callback-based methods (fire-and-forget from a coroutine):
 *   [getValuation], [getTurnover], [getCategoryPerformance], [getProfitMargin]
 *
 * Suspend methods (returns [Result]):
 *   [getValuationAsync], [getTurnoverAsync],
 *   [getCategoryPerformanceAsync], [getProfitMarginAsync]
 */
class InventoryAnalyticsNetwork : IInventoryAnalyticsNetwork {

    /**
     * Builds each request URL from API_PATH plus an endpoint suffix such as valuation; the config
     * is looked up through SeldaroConfig.shared() on every call, not stored in a field.
     */
    private fun url(path: String) = SeldaroConfig.shared().getRestApiEndPointFor(API_PATH, path)
    /**
     * Shared decoder for both entry points. The callback methods wrap their serializers with
     * nullable while the suspend methods use them as they are, so a literal JSON null body gives
     * null to a callback but decode_error to a suspend caller.
     */
    private val json = AppJson.json
    /**
     * Long-lived scope for the callback methods. SupervisorJob keeps one failed launch from
     * cancelling the others. Dispatchers.Default means every onResult runs on a background thread,
     * so callers that touch UI state must switch threads themselves. The scope is not cancelled
     * anywhere in this class, so a launched request runs on even if its caller is gone.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Callback form of the valuation request. A blank body of any status gives null, and so does a
     * non-2xx status with a body. A 2xx body decodes to a report, and any thrown error other than
     * cancellation gives null. Null therefore cannot tell the caller which of these happened; use
     * getValuationAsync when the cause matters.
     */
    override fun getValuation(request: InventoryAnalyticsRequest, onResult: (StockValuationReport?) -> Unit) {
        scope.launch {
            runCatching {
                // The client is fetched for each request rather than held by this class.
                val client = getSeldaroClient()
                val response: HttpResponse = client.get(url("valuation")) {
                    parameter("businessId", request.businessId)
                }
                val text = response.bodyAsText()
                // The blank check runs before the status check, so a 500 with an empty body logs
                // "blank response" rather than the HTTP code; both branches still end in
                // onResult(null).
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getValuation: blank response")
                    onResult(null)
                    // return@launch leaves the coroutine from inside runCatching, so neither
                    // onFailure nor onSuccess runs and onResult is not called a second time.
                    return@launch
                }
                SeldaroLogger.d(TAG, "getValuation: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getValuation: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer turns a literal JSON null body into a null result
                // instead of an error. The decoded report is passed to onResult after runCatching,
                // so an exception thrown by onResult is not caught by the onFailure below.
                json.decodeFromString(StockValuationReport.serializer().nullable, text)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // Reached for errors from getSeldaroClient, the request, reading the body or
                // decoding. A CancellationException is rethrown just above, so a cancelled launch
                // ends without calling onResult.
                SeldaroLogger.e(TAG, "getValuation failed: ${e.message}", e)
                onResult(null)
            }.onSuccess { onResult(it) }
        }
    }

    /**
     * Same flow as getValuation against the turnover suffix, decoding a TurnoverReport.
     */
    override fun getTurnover(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit) {
        scope.launch {
            runCatching {
                val client = getSeldaroClient()
                val response: HttpResponse = client.get(url("turnover")) {
                    parameter("businessId", request.businessId)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getTurnover: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getTurnover: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getTurnover: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                json.decodeFromString(TurnoverReport.serializer().nullable, text)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "getTurnover failed: ${e.message}", e)
                onResult(null)
            }.onSuccess { onResult(it) }
        }
    }

    /**
     * Same flow against category-performance, and it decodes into TurnoverReport as well, so that
     * endpoint's body must match the turnover shape or the call ends in onResult(null).
     */
    override fun getCategoryPerformance(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit) {
        scope.launch {
            runCatching {
                val client = getSeldaroClient()
                val response: HttpResponse = client.get(url("category-performance")) {
                    parameter("businessId", request.businessId)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getCategoryPerformance: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getCategoryPerformance: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getCategoryPerformance: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                json.decodeFromString(TurnoverReport.serializer().nullable, text)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "getCategoryPerformance failed: ${e.message}", e)
                onResult(null)
            }.onSuccess { onResult(it) }
        }
    }

    /**
     * Same flow against profit-margin, decoding a ProfitMarginReport.
     */
    override fun getProfitMargin(request: InventoryAnalyticsRequest, onResult: (ProfitMarginReport?) -> Unit) {
        scope.launch {
            runCatching {
                val client = getSeldaroClient()
                val response: HttpResponse = client.get(url("profit-margin")) {
                    parameter("businessId", request.businessId)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "getProfitMargin: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getProfitMargin: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getProfitMargin: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                json.decodeFromString(ProfitMarginReport.serializer().nullable, text)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "getProfitMargin failed: ${e.message}", e)
                onResult(null)
            }.onSuccess { onResult(it) }
        }
    }

    /**
     * Suspend form of the valuation request, run on the caller's coroutine context rather than the
     * class scope. Checks go in this order: capped body read, HTTP status, blank body, decode; the
     * first that fails decides the error. Example: a 204 with an empty body passes the status
     * check and fails as empty_response carrying 204. A 500 with an empty body stops at the status
     * check and goes to apiErrorForErrorBody(500, "").
     */
    suspend fun getValuationAsync(request: InventoryAnalyticsRequest): Result<StockValuationReport> {
        val operation = "getValuation"
        return try {
            val client = getSeldaroClient()
            val response: HttpResponse = client.get(url("valuation")) {
                parameter("businessId", request.businessId)
            }
            // Captured once so the status code can be attached to every ApiError built from this
            // response.
            val httpCode = response.status.value
            // The body is read before the status is checked so error responses can hand their text
            // to apiErrorForErrorBody. If readCappedResponseBody yields a failure, getOrElse
            // returns it from the whole function unchanged, without passing through the catches
            // below.
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoding has its own try so a bad 2xx body becomes decode_error with the HTTP code
            // instead of falling to the outer Throwable catch, which would label it network_error.
            // The serializer is not nullable here, so a body of the literal null also ends as
            // decode_error.
            try {
                val model = json.decodeFromString(StockValuationReport.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(model)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps and error mapping as getValuationAsync, using the turnover suffix and
     * TurnoverReport. The operation name appears in each log line and is passed to the body reader
     * and the error mapper.
     */
    suspend fun getTurnoverAsync(request: InventoryAnalyticsRequest): Result<TurnoverReport> {
        val operation = "getTurnover"
        return try {
            val client = getSeldaroClient()
            val response: HttpResponse = client.get(url("turnover")) {
                parameter("businessId", request.businessId)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val model = json.decodeFromString(TurnoverReport.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(model)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as getValuationAsync against category-performance, decoded as TurnoverReport like
     * the turnover call, so a body of another shape surfaces as decode_error.
     */
    suspend fun getCategoryPerformanceAsync(request: InventoryAnalyticsRequest): Result<TurnoverReport> {
        val operation = "getCategoryPerformance"
        return try {
            val client = getSeldaroClient()
            val response: HttpResponse = client.get(url("category-performance")) {
                parameter("businessId", request.businessId)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val model = json.decodeFromString(TurnoverReport.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(model)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps as getValuationAsync against profit-margin, returning a ProfitMarginReport.
     */
    suspend fun getProfitMarginAsync(request: InventoryAnalyticsRequest): Result<ProfitMarginReport> {
        val operation = "getProfitMargin"
        return try {
            val client = getSeldaroClient()
            val response: HttpResponse = client.get(url("profit-margin")) {
                parameter("businessId", request.businessId)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val model = json.decodeFromString(ProfitMarginReport.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(model)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /**
         * Log tag for every message here, also passed to SeldaroScope.loggingExceptionHandler and
         * the shared REST helpers.
         */
        private const val TAG = "InventoryAnalyticsNetwork"
        /**
         * Prefix given to getRestApiEndPointFor together with each endpoint suffix.
         */
        private const val API_PATH = "/api/analytics/inventory/"

        /**
         * Resolves the instance from Koin's root scope rather than constructing one, so a
         * definition for this class must be registered before the first call; Koin throws if none
         * is found.
         */
        fun shared(): InventoryAnalyticsNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}

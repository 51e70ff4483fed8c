/*
 * Fetches three dashboard analytics reports (metrics, customer and sales) with HTTP GET, and
 * offers two ways to call each. The callback methods launch on a private background scope, decode
 * the body with a nullable serializer and report every failure as a null result. The suspend Async
 * methods instead return a Result whose failures tell apart HTTP errors, empty bodies, decode
 * errors, timeouts and I/O errors. All six methods build the same query from a
 * DashboardAnalyticsRequest and differ only in the action passed to url and in the model
 * serializer. The JSON configuration, the URL helper and the scope are the only state they share.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.analytics.model.CustomerAnalytics
import com.seldaro.core.feature.analytics.model.DashboardMetrics
import com.seldaro.core.feature.analytics.model.SalesAnalytics
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class DashboardAnalyticsNetwork : IDashboardAnalyticsNetwork {

    /**
     * Every decode below uses this shared configuration, so its settings decide which response
     * shapes are accepted.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling sibling requests launched here. Work
     * runs on Dispatchers.Default, so onResult callbacks are invoked off the main thread, and
     * throwables that escape a launch go to the installed exception handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("DashboardAnalyticsNetwork"),
    )

    /**
     * Builds the endpoint for one action under the dashboard analytics path; this class uses the
     * actions metrics, customer and sales. The config is looked up on every call, so each request
     * uses whatever the config holds at that moment.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/dashboard/", action)

    /**
     * Returns at once and calls onResult at most once, with the decoded metrics or with null. Null
     * covers a blank body, a non-2xx status, any thrown error and a body that is the JSON literal
     * null. If the coroutine is cancelled, the callback is never called.
     */
    override fun getMetrics(
        request: DashboardAnalyticsRequest,
        onResult: (DashboardMetrics?) -> Unit,
    ) {
        scope.launch {
            // Set only after decoding succeeds. It lets the catch block tell a failure of the
            // request apart from an exception thrown by the caller's own callback.
            var delivered = false
            try {
                val httpResponse =
                    seldaroClient.get(url("metrics")) {
                        // businessId and period are always sent, the dates only when non-null, and
                        // storeId only when non-empty. For example, a request with storeId "" and
                        // no dates sends just businessId and period.
                        parameter("businessId", request.businessId)
                        parameter("period", request.period)
                        request.startDate?.let { parameter("startDate", it) }
                        request.endDate?.let { parameter("endDate", it) }
                        if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                    }
                val body = httpResponse.bodyAsText()
                // Blankness is checked before the status, so an error response with an empty body
                // is logged as a blank response, without its status code.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "getMetrics: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getMetrics: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getMetrics: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                // With the nullable serializer, a body of null decodes to null, which is delivered
                // just like a failure. Malformed JSON throws and ends in the catch with a null
                // result.
                val metrics = json.decodeFromString<DashboardMetrics?>(
                    DashboardMetrics.serializer().nullable, body,
                )
                delivered = true
                onResult(metrics)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine ends without a callback. Once
                // delivered is true, the throwable came from onResult itself; it is rethrown to
                // the scope's handler rather than causing a second, null callback.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "getMetrics failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as getMetrics, against the customer action and decoding CustomerAnalytics.
     */
    override fun getCustomerAnalytics(
        request: DashboardAnalyticsRequest,
        onResult: (CustomerAnalytics?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val httpResponse =
                    seldaroClient.get(url("customer")) {
                        parameter("businessId", request.businessId)
                        parameter("period", request.period)
                        request.startDate?.let { parameter("startDate", it) }
                        request.endDate?.let { parameter("endDate", it) }
                        if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                    }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "getCustomerAnalytics: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getCustomerAnalytics: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getCustomerAnalytics: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                val analytics = json.decodeFromString<CustomerAnalytics?>(
                    CustomerAnalytics.serializer().nullable, body,
                )
                // Setting this before the callback means an exception thrown inside onResult is
                // not answered with onResult(null).
                delivered = true
                onResult(analytics)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "getCustomerAnalytics failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as getMetrics, against the sales action and decoding SalesAnalytics.
     */
    override fun getSalesAnalytics(
        request: DashboardAnalyticsRequest,
        onResult: (SalesAnalytics?) -> Unit,
    ) {
        scope.launch {
            var delivered = false
            try {
                val httpResponse =
                    seldaroClient.get(url("sales")) {
                        parameter("businessId", request.businessId)
                        parameter("period", request.period)
                        request.startDate?.let { parameter("startDate", it) }
                        request.endDate?.let { parameter("endDate", it) }
                        if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                    }
                val body = httpResponse.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "getSalesAnalytics: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "getSalesAnalytics: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "getSalesAnalytics: HTTP ${httpResponse.status.value}")
                    onResult(null)
                    return@launch
                }
                val analytics = json.decodeFromString<SalesAnalytics?>(
                    SalesAnalytics.serializer().nullable, body,
                )
                delivered = true
                onResult(analytics)
            } catch (t: Throwable) {
                // The same rethrow rule as in getMetrics: cancellation, or a throwable raised
                // after delivery, never produces a null callback.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "getSalesAnalytics failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Suspends until the response is handled and throws only CancellationException. Every other
     * outcome is returned as a Result, so callers branch on success or failure instead of
     * catching.
     */
    suspend fun getMetricsAsync(request: DashboardAnalyticsRequest): Result<DashboardMetrics> =
        try {
            val httpResponse =
                seldaroClient.get(url("metrics")) {
                    parameter("businessId", request.businessId)
                    parameter("period", request.period)
                    request.startDate?.let { parameter("startDate", it) }
                    request.endDate?.let { parameter("endDate", it) }
                    if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                }
            // Read before the body so that every failure built below can carry the status.
            val code = httpResponse.status.value
            // The capped reader yields the body text or a failure. onFailure passes that failure
            // through unchanged, so its error type is whatever the helper produces.
            readCappedResponseBody(httpResponse, TAG, "getMetrics").fold(
                onSuccess = { body ->
                    when {
                        // The status is checked before blankness here, unlike in the callback
                        // path. A 404 with an empty body therefore still becomes an HTTP error,
                        // built from the code and that empty body.
                        !httpResponse.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "getMetrics: HTTP error ($code)")
                            Result.failure(apiErrorForErrorBody(code, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "getMetrics: blank response body")
                            // Only a 2xx status reaches this branch. For example, a 204 with no
                            // content becomes a Server failure with code empty_response and status
                            // 204.
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        }
                        else -> try {
                            // The serializer here is non-nullable, so a body of null fails and is
                            // reported as decode_error, whereas getMetrics delivers it as null.
                            val metrics = json.decodeFromString(DashboardMetrics.serializer(), body)
                            SeldaroLogger.d(TAG, "getMetrics: success")
                            Result.success(metrics)
                        } catch (e: CancellationException) {
                            // CancellationException is an Exception, so it must be caught ahead of
                            // the generic clause; otherwise cancellation would be turned into a
                            // decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "getMetrics: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation still reaches the caller. The catch clauses are tried in
            // order, so ResponseException and timeouts are classified before the broader
            // IOException and Throwable branches.
            throw e
        } catch (e: ResponseException) {
            // The helper receives the tag and operation name and builds the failure from the
            // exception.
            Result.failure(apiErrorForResponseException(e, TAG, "getMetrics"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "getMetrics timed out: ${e.message}", e)
            // When the exception has no message, a fixed text is used, so the error message is
            // never null.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "getMetrics I/O error: ${e.message}", e)
            // Covers I/O errors during the request or while reading the body, with the exception
            // kept as cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "getMetrics failed: ${t.message}", t)
            // Catches anything left, including Errors, and reports it as a network failure with
            // the throwable as cause.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    /**
     * Same steps as getMetricsAsync, against the customer action with CustomerAnalytics as the
     * result type.
     */
    suspend fun getCustomerAnalyticsAsync(request: DashboardAnalyticsRequest): Result<CustomerAnalytics> =
        try {
            val httpResponse =
                seldaroClient.get(url("customer")) {
                    parameter("businessId", request.businessId)
                    parameter("period", request.period)
                    request.startDate?.let { parameter("startDate", it) }
                    request.endDate?.let { parameter("endDate", it) }
                    if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                }
            val code = httpResponse.status.value
            readCappedResponseBody(httpResponse, TAG, "getCustomerAnalytics").fold(
                onSuccess = { body ->
                    when {
                        !httpResponse.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "getCustomerAnalytics: HTTP error ($code)")
                            // Non-2xx responses become failures built from the status and body,
                            // before any decoding is tried.
                            Result.failure(apiErrorForErrorBody(code, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "getCustomerAnalytics: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        }
                        else -> try {
                            // A body that parses but does not match CustomerAnalytics fails here
                            // and becomes decode_error, with the 2xx status attached.
                            val analytics = json.decodeFromString(CustomerAnalytics.serializer(), body)
                            SeldaroLogger.d(TAG, "getCustomerAnalytics: success")
                            Result.success(analytics)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "getCustomerAnalytics: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "getCustomerAnalytics"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "getCustomerAnalytics timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "getCustomerAnalytics I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "getCustomerAnalytics failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    /**
     * Same steps as getMetricsAsync, against the sales action with SalesAnalytics as the result
     * type.
     */
    suspend fun getSalesAnalyticsAsync(request: DashboardAnalyticsRequest): Result<SalesAnalytics> =
        try {
            val httpResponse =
                seldaroClient.get(url("sales")) {
                    parameter("businessId", request.businessId)
                    parameter("period", request.period)
                    request.startDate?.let { parameter("startDate", it) }
                    request.endDate?.let { parameter("endDate", it) }
                    if (request.storeId.isNotEmpty()) parameter("storeId", request.storeId)
                }
            val code = httpResponse.status.value
            readCappedResponseBody(httpResponse, TAG, "getSalesAnalytics").fold(
                onSuccess = { body ->
                    when {
                        !httpResponse.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "getSalesAnalytics: HTTP error ($code)")
                            // Non-2xx responses become failures built from the status and body,
                            // before any decoding is tried.
                            Result.failure(apiErrorForErrorBody(code, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(TAG, "getSalesAnalytics: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        }
                        else -> try {
                            // A body that parses but does not match SalesAnalytics fails here and
                            // becomes decode_error, with the 2xx status attached.
                            val analytics = json.decodeFromString(SalesAnalytics.serializer(), body)
                            SeldaroLogger.d(TAG, "getSalesAnalytics: success")
                            Result.success(analytics)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "getSalesAnalytics: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The failure built here has the operation name getSalesAnalytics, so its logs and
            // errors can be told apart from the other two reports.
            Result.failure(apiErrorForResponseException(e, TAG, "getSalesAnalytics"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "getSalesAnalytics timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "getSalesAnalytics I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "getSalesAnalytics failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    companion object {
        /**
         * Used for every log line and passed to the shared network helpers.
         */
        private const val TAG = "DashboardAnalyticsNetwork"

        /**
         * Resolves the instance from the dependency container instead of constructing one, so
         * callers get whatever instance the container is set up to supply.
         */
        fun shared(): DashboardAnalyticsNetwork = SeldaroKoin.get<DashboardAnalyticsNetwork>()
    }
}

/*
 * Fetches a stock health report for a business, optionally narrowed to one store, from a single
 * REST endpoint, and offers two ways to do it. retrieve reports through a callback and turns every
 * failure into null. retrieveAsync returns a Result whose failures are typed ApiError values. Both
 * build the same route and query parameters, and both rethrow coroutine cancellation instead of
 * reporting it as a failure.
 */
package com.seldaro.commerce.feature.inventory.health.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * HTTP client for stock health reports.
 *
 * ### Error layer
 * 4xx/5xx → [apiErrorForErrorBody] / [apiErrorForResponseException].
 * Blank-body-on-2xx → `ApiError.Server("empty_response", …)`.
 */
class StockHealthNetwork : BaseNetwork(), IStockHealthNetwork {

    companion object {
        /**
         * Looks the instance up in the Koin root scope, so a StockHealthNetwork definition must be
         * registered before this is called.
         */
        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<StockHealthNetwork>()
    }

    /** JSON instance reused across every [retrieveAsync] call. */
    val json = AppJson.json

    /**
     * Callback variant: onResult gets null for a blank body, a non-2xx status, a decode failure or
     * any other thrown error except cancellation.
     */
    override suspend fun retrieve(
        request: RetrieveStockHealthRequest,
        onResult: (RetrieveStockHealthResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(
            path = "/api/inventory/health/", state = "report"
        )
        // Set only just before the successful onResult call, so an exception thrown by the
        // callback itself is rethrown rather than causing a second onResult(null).
        var delivered = false
        try {
            val response = seldaroClient
                .get(apiRoute) {
                    parameter("businessId", request.businessId)
                    // A blank storeId sends no storeId parameter at all, rather than an empty one.
                    if (request.storeId.isNotBlank()) {
                        parameter("storeId", request.storeId)
                    }
                }
            val body = response.bodyAsText()
            // The blank check comes before the status check, so a blank error response also ends
            // here with this log line.
            if (body.isBlank()) {
                SeldaroLogger.e("StockHealthNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("StockHealthNetwork", "retrieve: success")
            // A non-2xx response with a body yields null, and its error body is dropped without
            // being parsed.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StockHealthNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Uses the nullable serializer, so a body that is the JSON literal null delivers null
            // as a result; a body that fails to decode falls to the catch and yields null.
            val decoded = decoder.decodeFromString(
                RetrieveStockHealthResponse.serializer().nullable, body
            )
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation must escape so the calling coroutine stops instead of receiving a null
            // result.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("StockHealthNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Error-aware GET on the same endpoint as [retrieve]: 4xx/5xx →
     * [apiErrorForErrorBody]; 2xx-blank → [ApiError.Server]`("empty_response")`;
     * [ResponseException] → [apiErrorForResponseException]. Response bodies
     * are read via the shared [readCappedResponseBody] helper.
     */
    suspend fun retrieveAsync(
        request: RetrieveStockHealthRequest,
    ): Result<RetrieveStockHealthResponse> {
        // tag and method are handed to the shared helpers so their log lines match these.
        val tag = "StockHealthNetwork"
        val method = "retrieve"
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                path = "/api/inventory/health/", state = "report"
            )
            val response = seldaroClient.get(urlString) {
                parameter("businessId", request.businessId)
                if (request.storeId.isNotBlank()) {
                    parameter("storeId", request.storeId)
                }
            }
            val httpCode = response.status.value
            // The body helper returns a Result, and its failure is passed on unchanged through the
            // early return.
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            // Status is checked before blankness, so a blank 4xx or 5xx response goes to
            // apiErrorForErrorBody with an empty body, unlike retrieve.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                // An empty 2xx body is surfaced as a Server error.
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode,
                    ),
                )
            } else {
                try {
                    // Uses the non-nullable serializer, so a literal null body fails here and
                    // becomes decode_error.
                    val decoded = json.decodeFromString(
                        RetrieveStockHealthResponse.serializer(), body
                    )
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode becomes Server("decode_error").
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = httpCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The shared helper maps the exception's response into an ApiError.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before the IOException branch so that a timeout is reported as Timeout and
            // not as Network.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Anything not matched above is reported as Network with code network_error, with a
            // fixed message when the throwable has none.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}

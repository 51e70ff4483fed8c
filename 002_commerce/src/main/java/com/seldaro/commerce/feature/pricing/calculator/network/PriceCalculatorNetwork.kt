/*
 * Sends price-calculation requests as JSON POSTs to the pricing "calculate/" endpoint and offers
 * two ways to get the answer. The callback form runs on a private background scope and reports
 * either a decoded response or null for every kind of failure. The suspend form returns a Result
 * whose failure is a structured ApiError, chosen by where the request broke. Both forms build the
 * URL from the shared config and send a newly generated idempotency key with each call.
 */
package com.seldaro.commerce.feature.pricing.calculator.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.model.PriceCalculationResponse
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
 * Ktor-based adapter for Price Calculator API.
 */
class PriceCalculatorNetwork : IPriceCalculatorNetwork {
    /**
     * The shared AppJson configuration is used both to encode requests and to decode responses, so
     * the two sides follow the same rules.
     */
    private val json: Json = AppJson.json

    companion object {
        private const val TAG = "PriceCalculatorNetwork"

        /**
         * Resolves the instance from the Koin container, so callers get whatever instance is
         * registered there.
         */
        fun shared(): PriceCalculatorNetwork = SeldaroKoin.get()
    }

    override fun calculatePrice(
        request: PriceCalculationRequest,
        onResult: (PriceCalculationResponse?) -> Unit
    ) {
        // Returns at once, and the callback is invoked on a Dispatchers.Default thread, not the
        // caller's thread; a caller that updates UI must switch threads itself.
        scope.launch {
            // This flag is set just before the decoded value is handed over. If onResult itself
            // then throws, the catch rethrows to the scope's logging handler instead of calling
            // onResult a second time with null.
            var delivered = false
            try {
                // Each invocation creates its own key, so two separate calls are never treated as
                // the same request.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("calculate/")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(PriceCalculationRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // The blank check runs before the status check, so an error status with an empty
                // body also ends here; both branches pass null.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "calculatePrice: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "calculatePrice: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "calculatePrice: HTTP ${response.status.value}")
                        onResult(null)
                    } else {
                        // The nullable target type lets a literal JSON null body reach the
                        // callback as null. A malformed body throws while delivered is still
                        // false, so the catch reports null.
                        val decoded = json.decodeFromString<PriceCalculationResponse?>(body)
                        delivered = true
                        onResult(decoded)
                    }
                }
            } catch (t: Throwable) {
                // Rethrowing cancellation lets a cancelled coroutine stop instead of reporting a
                // failure.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "calculatePrice failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Async variant that surfaces a structured [ApiError] via [Result].
     */
    suspend fun calculatePriceAsync(
        request: PriceCalculationRequest
    ): Result<PriceCalculationResponse> {
        // The key is generated outside the try, so an exception here is thrown to the caller
        // instead of being wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("calculate/")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(PriceCalculationRequest.serializer(), request))
            }
            val code = response.status.value
            // A failed capped read is returned unchanged as this call's failure.
            val body = response.readCappedResponseBody(TAG, "calculatePrice").getOrElse {
                return Result.failure(it)
            }
            // The status is checked before blankness, so a 4xx with an empty body goes through
            // apiErrorForErrorBody and not empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "calculatePrice: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "calculatePrice: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // Decode explicitly so a 2xx body that fails to deserialize is a Server{decode_error}
            // (status carried) rather than the generic catch-all → Network.
            try {
                val data = json.decodeFromString(PriceCalculationResponse.serializer(), body)
                SeldaroLogger.d(TAG, "calculatePrice: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "calculatePrice: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "calculatePrice"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "calculatePrice timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "calculatePrice I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "calculatePrice failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    private fun url(endpoint: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/pricing/", endpoint)

    /**
     * Tie work to a scoped parent, and hand any stray non-cancellation
     * crash to the logging exception handler.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))
}

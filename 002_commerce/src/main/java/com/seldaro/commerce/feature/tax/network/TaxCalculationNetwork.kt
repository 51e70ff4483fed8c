/*
 * Sends a tax calculation request as a JSON POST to the "calculate/" action under the tax REST
 * path and decodes the result from a TaxCalculationEnvelope's payload. There are two entry points.
 * The callback-based calculate runs on this object's own scope and turns failures into a null
 * result. The suspending calculateAsync runs in the caller's coroutine and maps each failure to an
 * ApiError kind. Both draw a fresh idempotency key per call and share the same Json instance and
 * URL builder.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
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

import org.koin.mp.KoinPlatform

class TaxCalculationNetwork : ITaxCalculationNetwork {

    companion object {
        /**
         * Resolves the instance from the global Koin container, so Koin must be started with a
         * definition for this class before the first call.
         */
        fun shared(): TaxCalculationNetwork = KoinPlatform.getKoin().get<TaxCalculationNetwork>()
    }

    private val json: Json = AppJson.json
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope for later calls, and
     * uncaught errors reach the logging handler.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("TaxCalculationNetwork"))

    /**
     * The action is joined to the "/api/tax/" path by the shared config; for example, "calculate/"
     * is the only action used here.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/tax/", action)

    /**
     * onResult runs on a Default-dispatcher thread, not the caller's, and receives null for a
     * blank body, a non-2xx status, a missing payload or an exception before delivery.
     */
    override fun calculate(request: TaxCalculationRequest, onResult: (TaxCalculationResult?) -> Unit) {
        scope.launch {
            // This is set just before the success callback, so an exception thrown by onResult
            // itself is rethrown to the scope's handler rather than causing a second, null
            // callback.
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("calculate/")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(TaxCalculationRequest.serializer(), request))
                }
                val payload = response.bodyAsText()
                // The blank check comes before the status check, so an error response with an
                // empty body also ends here.
                if (payload.isBlank()) {
                    SeldaroLogger.e("TaxCalculationNetwork", "calculate: null response or payload")
                    onResult(null); return@launch
                }
                SeldaroLogger.d("TaxCalculationNetwork", "calculate: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("TaxCalculationNetwork", "calculate: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // The result is the envelope's payload; a missing payload gives a null result
                // instead of an exception.
                val result = json.decodeFromString(TaxCalculationEnvelope.serializer(), payload).payload
                delivered = true
                onResult(result)
            } catch (error: Throwable) {
                // Cancellation is rethrown so a cancelled call stops without a null callback.
                if (error is CancellationException || delivered) throw error
                SeldaroLogger.e("TaxCalculationNetwork", "calculate failed: ${error.message}", error)
                onResult(null)
            }
        }
    }

    /**
     * Coroutine-native tax calculation for suspend call sites; failures are returned as [ApiError]s.
     */
    suspend fun calculateAsync(request: TaxCalculationRequest): Result<TaxCalculationResult> {
        // A new key is drawn for every call, and nothing in this method reuses it across attempts.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "TaxCalculationNetwork"
        val method = "calculate"
        return try {
            val response: HttpResponse = seldaroClient.post(url("calculate/")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(TaxCalculationRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // The capped reader's failure is returned at once as this method's result; it does not
            // pass through the catch blocks below.
            val body = readCappedResponseBody(response, logTag, method).getOrElse { return Result.failure(it) }
            // The status is checked before blank-body, so an error status with an empty body is
            // still mapped through apiErrorForErrorBody with its code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(TaxCalculationEnvelope.serializer(), body).payload
                        ?: return Result.failure(ApiError.Server("empty_response", "Server returned no result", httpCode))
                    SeldaroLogger.d(logTag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
}

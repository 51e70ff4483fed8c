/*
 * Loads three lists of store settings (delivery types, payment methods and payment gateways) by
 * POSTing an empty JSON object to one REST endpoint each and decoding the reply as a
 * StoreConfigListResponse. Each list can be fetched in two ways. The callback methods run the
 * request on a private background scope and report null for any failure. The suspend methods run
 * in the caller's coroutine and return a Result whose failure is an ApiError. Every request, in
 * either form, builds its URL through url() and sends a newly generated Idempotency-Key header.
 */
package com.seldaro.commerce.feature.storeconfig.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storeconfig.network.StoreConfigListResponse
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
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Stateless apart from the shared JSON format and the scope, so one instance can serve concurrent
 * calls; the three methods of each API differ only in the action path and the log name.
 */
class StoreConfigNetwork : IStoreConfigNetwork {

    companion object {
        private const val TAG = "StoreConfigNetwork"
        /**
         * Looks up the instance registered in Koin's root scope, so a StoreConfigNetwork
         * definition must be registered before the first call, or Koin's get fails.
         */
        fun shared(): StoreConfigNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<StoreConfigNetwork>()
        }
    }

    /** Shared JSON format. */
    private val json = AppJson.json

    /** Fire-and-forget work off the main/caller thread. */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /**
     * Combines the fixed "/api/store/config/" base with an action such as
     * "payment-methods/retrieve"; the full address comes from SeldaroConfig.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", action)

    // -- Callback API ---------------------------------------------------------------------------

    override fun fetchDeliveryTypes(onResult: (StoreConfigListResponse?) -> Unit) {
        // The SupervisorJob keeps one failed fetch from cancelling other fetches on this scope,
        // and Dispatchers.Default means onResult is invoked on a background thread, not the
        // caller's.
        scope.launch {
            val method = "fetchDeliveryTypes"
            // Marks whether onResult has already received a value, so an exception thrown by the
            // callback itself reaches the catch block but does not make it call onResult a second
            // time with null.
            var delivered = false
            try {
                val idempotency = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("delivery-types/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotency)
                    setBody("{}")
                }
                val body = response.bodyAsText()
                // The body is checked before the status, so a blank error reply is logged as a
                // missing payload; either way, as with a non-2xx status such as 404, the caller
                // just gets null.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    return@launch onResult(null)
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }
                SeldaroLogger.d(TAG, "$method: success")
                // Decoding into a nullable type means a literal JSON null body is passed to
                // onResult as null without being treated as an error.
                val parsed = json.decodeFromString<StoreConfigListResponse?>(body)
                delivered = true
                onResult(parsed)
            } catch (t: Throwable) {
                // Cancellation is rethrown so scope cancellation keeps working; every other
                // failure (network, decode) is logged and reported as null.
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as fetchDeliveryTypes, against the payment-methods action.
     */
    override fun fetchPaymentMethods(onResult: (StoreConfigListResponse?) -> Unit) {
        scope.launch {
            val method = "fetchPaymentMethods"
            var delivered = false
            try {
                val idempotency = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("payment-methods/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotency)
                    setBody("{}")
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    return@launch onResult(null)
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }
                SeldaroLogger.d(TAG, "$method: success")
                val parsed = json.decodeFromString<StoreConfigListResponse?>(body)
                delivered = true
                onResult(parsed)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as fetchDeliveryTypes, against the payment-gateways action.
     */
    override fun fetchPaymentGateways(onResult: (StoreConfigListResponse?) -> Unit) {
        scope.launch {
            val method = "fetchPaymentGateways"
            var delivered = false
            try {
                val idempotency = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("payment-gateways/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotency)
                    setBody("{}")
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: null response or payload")
                    return@launch onResult(null)
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
                    return@launch onResult(null)
                }
                SeldaroLogger.d(TAG, "$method: success")
                val parsed = json.decodeFromString<StoreConfigListResponse?>(body)
                delivered = true
                onResult(parsed)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    // -- Suspend + [Result] API -----------------------------------------------------------------

    suspend fun fetchDeliveryTypesAsync(): Result<StoreConfigListResponse> {
        // The key is created once per call, so two calls to this method send two different keys
        // even if their requests are identical.
        val idempotency = IdempotencyKey.fresh()
        val method = "fetchDeliveryTypes"
        return try {
            val response = seldaroClient.post(url("delivery-types/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody("{}")
            }
            // The status code is saved first so that the empty and decode errors below can carry
            // it.
            val code = response.status.value
            // readCappedResponseBody returns a Result; on failure its error is returned as is and
            // no status or body checks run.
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a 500 with an empty body becomes
            // apiErrorForErrorBody(500, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // Only reached on 2xx; for example a 204 with no body fails with
            // ApiError.Server("empty_response", ..., 204).
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // This inner try separates a malformed success body, reported as a decode_error
            // carrying the 2xx code, from transport errors handled by the outer catches.
            try {
                val parsed = json.decodeFromString(StoreConfigListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (httpEx: ResponseException) {
            Result.failure(apiErrorForResponseException(httpEx, TAG, method))
        } catch (to: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${to.message}", to)
            Result.failure(ApiError.Timeout(message = to.message ?: "Request timed out", cause = to))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same handling as fetchDeliveryTypesAsync, against the payment-methods action; errors are
     * logged under the fetchPaymentMethods name.
     */
    suspend fun fetchPaymentMethodsAsync(): Result<StoreConfigListResponse> {
        val idempotency = IdempotencyKey.fresh()
        val method = "fetchPaymentMethods"
        return try {
            val response = seldaroClient.post(url("payment-methods/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody("{}")
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val parsed = json.decodeFromString(StoreConfigListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (httpEx: ResponseException) {
            Result.failure(apiErrorForResponseException(httpEx, TAG, method))
        } catch (to: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${to.message}", to)
            Result.failure(ApiError.Timeout(message = to.message ?: "Request timed out", cause = to))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same handling as fetchDeliveryTypesAsync, against the payment-gateways action; a blank 2xx,
     * a non-2xx status or a bad body yields the same ApiError kinds as above.
     */
    suspend fun fetchPaymentGatewaysAsync(): Result<StoreConfigListResponse> {
        val idempotency = IdempotencyKey.fresh()
        val method = "fetchPaymentGateways"
        return try {
            val response = seldaroClient.post(url("payment-gateways/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody("{}")
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val parsed = json.decodeFromString(StoreConfigListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (httpEx: ResponseException) {
            Result.failure(apiErrorForResponseException(httpEx, TAG, method))
        } catch (to: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${to.message}", to)
            Result.failure(ApiError.Timeout(message = to.message ?: "Request timed out", cause = to))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

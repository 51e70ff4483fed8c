/*
 * Sends tax-config create, update, delete and retrieve calls to the REST endpoint as JSON POSTs,
 * each carrying a newly generated Idempotency-Key header. There are two styles of call. The
 * suspend `*Async` methods go through requestAsync and then unwrapEnvelope, and return a `Result`
 * that holds either the config or a typed ApiError. The callback methods run on the class's own
 * scope, read the body directly, and use decodeTaxConfigEnvelope to hand the callback either the
 * config or null. Both styles share postJson and url, and both accept a response only when the
 * envelope status is SUCCESS (any case) and the payload is present.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest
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
import kotlinx.serialization.SerializationStrategy
import org.koin.mp.KoinPlatform

/**
 * Ktor-backed [ITaxConfigNetwork] implementation for the tax-config endpoints.
 *
 * All methods post to
 * `{restApiEndPoint}/api/tax/config/{CREATE|UPDATE|RETRIEVE|DELETE}`
 * via the shared [seldaroClient].
 */
class TaxConfigNetwork : ITaxConfigNetwork {

    /**
     * The SupervisorJob means one failed callback coroutine does not cancel the others. The
     * handler logs any exception that escapes a launch. Because of Dispatchers.Default, onResult
     * callbacks run on background threads, not the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("TaxConfigNetwork"))

    /**
     * This one instance both encodes request bodies in postJson and decodes the response
     * envelopes.
     */
    internal val json = AppJson.json

    /**
     * The endpoint is looked up from SeldaroConfig on every call, so a change to the configured
     * base URL applies to the next request.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/tax/config/", action)

    /**
     * Returns the payload only when the status equals "SUCCESS" ignoring case and the payload is
     * non-null. For example, status "success" with a payload returns that payload, while "ERROR",
     * or "SUCCESS" with no payload, logs and returns null. Malformed JSON is also logged and
     * mapped to null.
     */
    internal fun decodeTaxConfigEnvelope(body: String, operation: String): TaxConfig? {
        return try {
            val envelope = json.decodeFromString<TaxConfigEnvelope>(body)
            when {
                !envelope.status.equals("SUCCESS", ignoreCase = true) -> {
                    SeldaroLogger.e(
                        TAG,
                        "$operation: server returned status='${envelope.status}' — treating as absent",
                    )
                    null
                }
                envelope.payload == null -> {
                    SeldaroLogger.e(TAG, "$operation: SUCCESS envelope without payload — treating as absent")
                    null
                }
                else -> envelope.payload
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine still stops, rather than the cancellation
            // being turned into an absent config.
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e(TAG, "$operation: failed to decode envelope: ${t.message}", t)
            null
        }
    }

    /**
     * Envelope check for the `Result`-returning (`*Async`) path. Like [decodeTaxConfigEnvelope],
     * but reports an unusable envelope as a typed [ApiError] instead of `null`.
     */
    private fun Result<TaxConfigEnvelope>.unwrapEnvelope(operation: String): Result<TaxConfig>
        = onFailure { return Result.failure(it) }.getOrThrow().let { envelope ->
            when {
                // An upstream failure from requestAsync is passed through unchanged by the
                // onFailure early return. Otherwise the envelope must meet both the SUCCESS and
                // non-null payload conditions. For example, status "SUCCESS" with a null payload
                // fails with code "api_error".
                envelope.status.equals("SUCCESS", ignoreCase = true) && envelope.payload != null ->
                    Result.success(envelope.payload)
                else -> {
                    SeldaroLogger.e(TAG, "$operation: server returned status='${envelope.status}' without usable payload")
                    // The status passed to ApiError.Server is fixed at 200, whatever the actual
                    // 2xx code was. The envelope's own message is used when present; otherwise an
                    // operation-named fallback text is used.
                    Result.failure(ApiError.Server("api_error", envelope.message ?: "$operation: server returned ERROR envelope", 200))
                }
            }
        }

    /**
     * POSTs [request] as JSON to the [action] endpoint, tagged with the given
     * `Idempotency-Key` header.
     */
    private suspend fun <T> postJson(
        action: String,
        idempotencyKey: String,
        serializer: SerializationStrategy<T>,
        request: T,
    ): HttpResponse = seldaroClient.post(url(action)) {
        // The body is encoded to a string with the caller's explicit serializer, so the generic T
        // needs no reified type.
        contentType(ContentType.Application.Json)
        // The key comes from the caller; each public method generates a new one for each
        // invocation.
        header("Idempotency-Key", idempotencyKey)
        setBody(json.encodeToString(serializer, request))
    }

    /**
     * Posts the request with a fresh idempotency key and decodes the response envelope.
     * Every failure is reported as a typed [ApiError]; cancellation is rethrown.
     */
    private suspend fun <T> requestAsync(
        method: String,
        action: String,
        serializer: SerializationStrategy<T>,
        request: T
    ): Result<TaxConfigEnvelope> {
        // A new key is generated for each invocation, and no key is reused between calls.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = postJson(action, idempotencyKey, serializer, request)

            // The status code is captured up front because the error results built below report
            // it.
            val httpCode = response.status.value

            // Read the body under the shared size cap; a failed read short-circuits.
            val rawBody = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }

            // The body was read before this check, so apiErrorForErrorBody can build its error
            // from the server's error payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, rawBody))
            }

            // A 2xx response with an empty or whitespace-only body fails as "empty_response" and
            // is never passed to the JSON decoder.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }

            // This step only parses the envelope; the SUCCESS and payload checks happen later in
            // unwrapEnvelope. A body that cannot be parsed becomes "decode_error" with the real
            // HTTP code.
            try {
                val envelope = json.decodeFromString<TaxConfigEnvelope>(rawBody)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(envelope)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            // Never absorb cancellation into a Result.failure; rethrow it.
            throw e
        } catch (e: ResponseException) {
            // The mapping of Ktor response exceptions into ApiError is delegated to the shared
            // helper.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay before the IOException catch. Ktor's
            // HttpRequestTimeoutException is an IOException, so it would otherwise be reported as
            // a Network error instead of a Timeout.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything not matched above is reported as "network_error", so callers always receive
            // an ApiError subtype.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** CREATE. Generates a per-call [IdempotencyKey]. See [requestAsync]. */
    suspend fun createAsync(request: CreateTaxConfigRequest): Result<TaxConfig> =
        requestAsync("create", CREATE, CreateTaxConfigRequest.serializer(), request)
            .unwrapEnvelope("create")

    /** UPDATE. Generates a per-call key. See [requestAsync]. */
    suspend fun updateAsync(request: UpdateTaxConfigRequest): Result<TaxConfig> =
        requestAsync("update", UPDATE, UpdateTaxConfigRequest.serializer(), request)
            .unwrapEnvelope("update")

    /** DELETE. Generates a per-call key. See [requestAsync]. */
    suspend fun deleteAsync(id: String, businessId: String): Result<TaxConfig> =
        requestAsync("delete", DELETE, DeleteTaxConfigRequest.serializer(), DeleteTaxConfigRequest(id, businessId))
            .unwrapEnvelope("delete")

    /** RETRIEVE. Generates a per-call key. See [requestAsync]. */
    suspend fun retrieveAsync(request: RetrieveTaxConfigRequest): Result<TaxConfig> =
        requestAsync("retrieve", RETRIEVE, RetrieveTaxConfigRequest.serializer(), request)
            .unwrapEnvelope("retrieve")

    // ------------------------------------------------------------------------------------
    // ITaxConfigNetwork (fire-and-forget) — each launches on [scope] and reports the decoded
    // config, or null on any failure.
    // ------------------------------------------------------------------------------------

    override fun create(request: CreateTaxConfigRequest, onResult: (TaxConfig?) -> Unit) {
        // Returns at once, and the request runs on the class's scope. Every path either calls
        // onResult exactly once as intended or rethrows cancellation.
        scope.launch {
            try {
                val response = postJson(CREATE, IdempotencyKey.fresh(), CreateTaxConfigRequest.serializer(), request)
                val body = response.bodyAsText()
                // A blank body ends the call with null before the HTTP status is examined.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")

                // A non-2xx status yields null. Unlike requestAsync, no ApiError is built from the
                // error body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val config = decodeTaxConfigEnvelope(body, "create")
                // Delivering the result in a child coroutine means an exception thrown by onResult
                // does not reach the catch below, which would call onResult(null) a second time.
                // Instead the exception propagates to the scope's logging handler.
                launch { onResult(config) }
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine is not left reporting null for a
                // cancelled call.
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Uses the same flow as create, against the UPDATE action with an update request body.
     */
    override fun update(request: UpdateTaxConfigRequest, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            try {
                val response = postJson(UPDATE, IdempotencyKey.fresh(), UpdateTaxConfigRequest.serializer(), request)
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val config = decodeTaxConfigEnvelope(body, "update")
                launch { onResult(config) }
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Uses the same flow as create. The delete body is built from id and businessId, and the
     * callback receives the config from the response envelope.
     */
    override fun delete(id: String, businessId: String, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            try {
                // Wrapping the two ids in DeleteTaxConfigRequest gives delete the same JSON body
                // path as the other actions.
                val response = postJson(
                    DELETE,
                    IdempotencyKey.fresh(),
                    DeleteTaxConfigRequest.serializer(),
                    DeleteTaxConfigRequest(id, businessId),
                )
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val config = decodeTaxConfigEnvelope(body, "delete")
                launch { onResult(config) }
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Uses the same flow as create, against the RETRIEVE action. A missing config, an ERROR
     * envelope and a network failure all reach the callback as null alike.
     */
    override fun retrieve(request: RetrieveTaxConfigRequest, onResult: (TaxConfig?) -> Unit) {
        scope.launch {
            try {
                val response = postJson(RETRIEVE, IdempotencyKey.fresh(), RetrieveTaxConfigRequest.serializer(), request)
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                val config = decodeTaxConfigEnvelope(body, "retrieve")
                launch { onResult(config) }
            } catch (t: Throwable) {
                if (t is kotlinx.coroutines.CancellationException) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * shared() resolves this class from the Koin container, so it requires Koin to be started with
     * a binding for it.
     */
    companion object {
        fun shared(): TaxConfigNetwork = KoinPlatform.getKoin().get()

        /**
         * These action names are appended to the "/api/tax/config/" path by url.
         */
        private const val CREATE = "CREATE"
        private const val UPDATE = "UPDATE"
        private const val DELETE = "DELETE"
        private const val RETRIEVE = "RETRIEVE"
        /**
         * This tag is used for every log line from both the Result path and the callback path.
         */
        private const val TAG = "TaxConfigNetwork"
    }
}

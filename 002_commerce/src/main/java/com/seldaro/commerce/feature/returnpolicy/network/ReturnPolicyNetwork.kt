/*
 * Sends create, update, delete and retrieve calls for return policies to the REST API. Each call
 * is a JSON POST to an endpoint built from one base path plus an action name, with a new
 * Idempotency-Key header per call. Two styles share the same request-building steps. The callback
 * methods launch on a private supervisor scope and report a nullable ReturnPolicy, turning every
 * failure into null. The suspending Async methods run in the caller's coroutine and return a
 * Result whose failures are ApiError values for HTTP, empty-body, decode, timeout or network
 * problems; both styles rethrow cancellation, and instances come from Koin through the companion's
 * shared().
 */
package com.seldaro.commerce.feature.returnpolicy.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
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
import io.ktor.client.request.preparePost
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

/**
 * Default REST implementation of [IReturnPolicyNetwork].
 */
class ReturnPolicyNetwork : IReturnPolicyNetwork {

    /**
     * Shared AppJson configuration, used both to encode request bodies and to decode ReturnPolicy
     * responses, so both directions follow the same serialization settings.
     */
    private val json: Json = AppJson.json

    /**
     * Owned by this instance and used only by the callback methods. SupervisorJob keeps one failed
     * launch from cancelling the others or the scope itself. Dispatchers.Default moves the network
     * work off the caller's thread, so onResult runs on a Default worker rather than on the thread
     * that called. Anything that escapes a launch block goes to the logging handler under TAG.
     */
    private val scope: CoroutineScope =
        CoroutineScope(
            SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(TAG),
        )

    /**
     * Every action shares the base path /api/return/policy/. The action string (CREATE, UPDATE,
     * DELETE or RETRIEVE in this class) is passed separately, and SeldaroConfig decides how the
     * two are joined into the final endpoint.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/return/policy/", action)

    /**
     * Returns at once; the outcome arrives later through onResult on a background thread, carrying
     * either the decoded policy or null.
     */
    override fun create(request: CreateReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            // Guards against a second callback: once the decoded value has been handed over, an
            // exception thrown by onResult itself is only logged and is not answered with an extra
            // onResult(null).
            var delivered = false
            // Cancellation is rethrown so a cancelled launch ends without any callback. Every
            // other Throwable, including serialization and I/O errors, is logged and becomes null
            // if no result was handed over yet.
            try {
                // Generated per invocation, so a separate call with the same request carries a
                // different key.
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.preparePost(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(CreateReturnPolicyRequest.serializer(), request))
                }.execute()
                // The whole body is read as text before the status is checked, so error responses
                // are read too. A blank body ends the call with null whatever the status, e.g. a
                // 204 or a 500 with no content.
                val payload = response.bodyAsText()
                if (payload.isBlank()) { SeldaroLogger.e(TAG, "create: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "create: success")
                // A non-2xx status with a non-blank body also yields null; the body text is not
                // parsed into an error here.
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}"); onResult(null); return@launch }
                // The nullable serializer lets a literal JSON null body decode to null, which is
                // then delivered like any result. Malformed JSON throws and reaches the catch,
                // which sends null.
                val decoded = json.decodeFromString(ReturnPolicy.serializer().nullable, payload)
                // Set only after decoding succeeds, so a decode failure still leads to
                // onResult(null) in the catch.
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException) throw t; SeldaroLogger.e(TAG, "create failed: ${t.message}", t); if (!delivered) onResult(null) }
        }
    }

    /**
     * Mirrors create step for step, differing only in the request type, the UPDATE action and the
     * log prefix.
     */
    override fun update(request: UpdateReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.preparePost(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(UpdateReturnPolicyRequest.serializer(), request))
                }.execute()
                val payload = response.bodyAsText()
                if (payload.isBlank()) { SeldaroLogger.e(TAG, "update: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(ReturnPolicy.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException) throw t; SeldaroLogger.e(TAG, "update failed: ${t.message}", t); if (!delivered) onResult(null) }
        }
    }

    /**
     * Unlike the other callback methods, it takes plain identifiers and builds the
     * DeleteReturnPolicyRequest body itself; the response is still decoded as a ReturnPolicy.
     */
    override fun delete(id: String, businessId: String, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.preparePost(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    // Both id and businessId go into the JSON body rather than the URL.
                    setBody(json.encodeToString(DeleteReturnPolicyRequest.serializer(), DeleteReturnPolicyRequest(id = id, businessId = businessId)))
                }.execute()
                val payload = response.bodyAsText()
                if (payload.isBlank()) { SeldaroLogger.e(TAG, "delete: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(ReturnPolicy.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException) throw t; SeldaroLogger.e(TAG, "delete failed: ${t.message}", t); if (!delivered) onResult(null) }
        }
    }

    /**
     * A read, yet still sent as a POST with a JSON body and a fresh Idempotency-Key, the same way
     * as the writes.
     */
    override fun retrieve(request: RetrieveReturnPolicyRequest, onResult: (ReturnPolicy?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.preparePost(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(json.encodeToString(RetrieveReturnPolicyRequest.serializer(), request))
                }.execute()
                val payload = response.bodyAsText()
                if (payload.isBlank()) { SeldaroLogger.e(TAG, "retrieve: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(ReturnPolicy.serializer().nullable, payload)
                delivered = true
                onResult(decoded)
            } catch (t: Throwable) { if (t is CancellationException) throw t; SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t); if (!delivered) onResult(null) }
        }
    }

    /** Suspending typed-error variant. */
    suspend fun createAsync(request: CreateReturnPolicyRequest): Result<ReturnPolicy> {
        val key = IdempotencyKey.fresh()
        val method = "create"
        // Runs in the caller's coroutine rather than in scope, so cancelling the caller cancels
        // the request. The outcome is a Result<ReturnPolicy> instead of a nullable value.
        return try {
            val response: HttpResponse = seldaroClient.preparePost(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(CreateReturnPolicyRequest.serializer(), request))
            }.execute()
            // Captured before the body is read so it can be attached to every error built below.
            val httpCode = response.status.value
            // The body is read through readCappedResponseBody, which yields a Result. A failure is
            // passed on unchanged by onFailure, and a success drives the three-way choice below.
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // Status is checked before blankness, so a 500 with an empty body goes to
                        // apiErrorForErrorBody(500, "") rather than to the empty_response error.
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        // Only a 2xx with a blank body reaches here, e.g. a 200 with "  " gives
                        // ApiError.Server("empty_response", ..., 200).
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            // Non-nullable serializer: unlike the callback methods, a JSON null
                            // body fails decoding and becomes decode_error instead of a null
                            // result.
                            val decoded = json.decodeFromString(ReturnPolicy.serializer(), body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Any decode exception becomes ApiError.Server with code decode_error
                            // and the 2xx status, so callers can tell a bad payload from a failed
                            // request.
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the general clauses so structured cancellation is not reported as
            // a network failure.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException for non-2xx statuses only when the client is set to
            // validate responses. Otherwise such statuses arrive through the fold above.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // This clause sits before the IOException one so that, where the timeout type derives
            // from IOException, a timeout still maps to ApiError.Timeout.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            // Other I/O problems, such as a dropped connection, become ApiError.Network with code
            // network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            // Last-resort mapping for everything else, Errors included, also labelled
            // network_error; a null message falls back to fixed text.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** Suspending typed-error variant. */
    suspend fun updateAsync(request: UpdateReturnPolicyRequest): Result<ReturnPolicy> {
        val key = IdempotencyKey.fresh()
        // Same structure as createAsync; method feeds both the log messages and the shared
        // helpers, so they name update.
        val method = "update"
        return try {
            val response: HttpResponse = seldaroClient.preparePost(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(UpdateReturnPolicyRequest.serializer(), request))
            }.execute()
            val httpCode = response.status.value
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString(ReturnPolicy.serializer(), body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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

    /** Suspending typed-error variant. */
    suspend fun deleteAsync(id: String, businessId: String): Result<ReturnPolicy> {
        val key = IdempotencyKey.fresh()
        val method = "delete"
        return try {
            val response: HttpResponse = seldaroClient.preparePost(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                // Builds the delete body from the two identifiers, as delete does. The success
                // body must still decode as a full ReturnPolicy, or the call fails with
                // decode_error.
                setBody(json.encodeToString(
                    DeleteReturnPolicyRequest.serializer(),
                    DeleteReturnPolicyRequest(id = id, businessId = businessId),
                ))
            }.execute()
            val httpCode = response.status.value
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString(ReturnPolicy.serializer(), body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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

    /** Suspending typed-error variant. */
    suspend fun retrieveAsync(request: RetrieveReturnPolicyRequest): Result<ReturnPolicy> {
        val key = IdempotencyKey.fresh()
        // A successful retrieve must return a non-blank policy body; a 2xx with an empty body is
        // treated as a server error, not as an absent policy.
        val method = "retrieve"
        return try {
            val response: HttpResponse = seldaroClient.preparePost(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(json.encodeToString(RetrieveReturnPolicyRequest.serializer(), request))
            }.execute()
            val httpCode = response.status.value
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString(ReturnPolicy.serializer(), body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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
     * Holds the log tag and the Koin lookup.
     */
    companion object {
        /**
         * Used as the tag for every log line here and passed to the shared REST helpers for their
         * own logs.
         */
        private const val TAG = "ReturnPolicyNetwork"

        /**
         * Resolves the instance from Koin's root scope. This needs Koin already started and a
         * definition for ReturnPolicyNetwork registered; otherwise get() throws. Whether each call
         * returns the same instance depends on how that definition is declared. The opt-in is
         * required because scopeRegistry is marked KoinInternalApi.
         */
        @OptIn(KoinInternalApi::class)
        fun shared(): ReturnPolicyNetwork {
            val koin = KoinPlatform.getKoin()
            return koin.scopeRegistry.rootScope.get()
        }
    }
}

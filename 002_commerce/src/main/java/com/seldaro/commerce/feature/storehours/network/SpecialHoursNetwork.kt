/*
 * Sends special-hours create, update, delete and retrieve requests as JSON POSTs and turns the
 * replies into SpecialHours values. Each operation has two forms. The callback form launches on a
 * private coroutine scope and reports failure as null or an empty list. The suspending form
 * returns a Result whose failures are ApiError values. Both forms build the endpoint through url,
 * attach a new Idempotency-Key, and encode and decode with the shared json instance; callback
 * results arrive on a Dispatchers.Default worker, not on the caller's thread.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException

/**
 * Ktor-backed special-hours HTTP client. Every request sends a fresh `Idempotency-Key`.
 */
internal class SpecialHoursNetwork : ISpecialHoursNetwork {

    /**
     * Single Json configuration used to encode request bodies and decode SpecialHours replies;
     * whether a reply decodes depends on its settings, so changing it affects every method here.
     */
    internal val json: Json = AppJson.json

    /**
     * Scope for the callback methods. SupervisorJob keeps one failed launch from cancelling the
     * other in-flight requests. The handler receives exceptions rethrown from a catch block after
     * a result has already been delivered. Nothing in this class cancels the scope, so launched
     * requests run until they finish.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("SpecialHoursNetwork"))

    /**
     * Builds the endpoint from the fixed special-hours path plus an action name; the four actions
     * used here are CREATE, UPDATE, DELETE and RETRIEVE, all sent with POST.
     */
    private fun url(action: String): String = SeldaroConfig.Companion.shared().getRestApiEndPointFor("/api/store/special-hours/", action)

    /**
     * Returns at once and calls onResult later with the decoded record, or with null on a blank
     * body, a non-2xx status, or an exception thrown before decoding finished.
     */
    override fun create(request: CreateSpecialHoursRequest, onResult: (SpecialHours?) -> Unit) {
        scope.launch {
            // Marks that a decoded value was produced; once true, a later throwable (for example
            // one thrown by onResult itself) is rethrown to the scope's handler instead of
            // triggering a second onResult(null).
            var delivered = false
            try {
                val response = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    // A new key is generated for each launch, so two calls with the same request
                    // carry different keys.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(json.encodeToString(CreateSpecialHoursRequest.serializer(), request))
                }
                // Reads the whole body as text; unlike the suspending variants this does not go
                // through readCappedResponseBody.
                val body = response.bodyAsText()
                // Blankness is checked before the status, so for example a 500 with an empty body
                // takes this branch and yields null.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "create: success")
                    // The status decides what reaches onResult: a 2xx body is decoded as a
                    // nullable record, so a JSON null reply gives null. Otherwise the else branch
                    // reports null itself and leaves the launch, so this outer onResult is not
                    // reached.
                    onResult(if (response.status.isSuccess()) {
                        json.decodeFromString<SpecialHours?>(body).also { delivered = true }
                    } else {
                        SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}"); onResult(null); return@launch
                    })
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the Throwable clause
                // below and reported as a failed request.
                throw e
            } catch (t: Throwable) {
                // Skips the fallback when a decoded result already went out, so the caller does
                // not get null after a real record from the decode path.
                if (delivered) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t); onResult(null)
            }
        }
    }

    /**
     * Follows create step for step with the UPDATE action and an UpdateSpecialHoursRequest body;
     * the caller receives the updated record or null.
     */
    override fun update(request: UpdateSpecialHoursRequest, onResult: (SpecialHours?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(json.encodeToString(UpdateSpecialHoursRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                } else {
                    SeldaroLogger.d(TAG, "update: success")
                    onResult(if (response.status.isSuccess()) {
                        json.decodeFromString<SpecialHours?>(body).also { delivered = true }
                    } else {
                        SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}"); onResult(null); return@launch
                    })
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t); onResult(null)
            }
        }
    }

    /**
     * Unlike create and update, delete checks the status first: a non-2xx reply yields null
     * without reading the body.
     */
    override fun delete(id: String, businessId: String, onResult: (SpecialHours?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    // The body wraps the id and businessId pair and is encoded through
                    // AppJson.json directly rather than the json field.
                    setBody(AppJson.json.encodeToString(DeleteSpecialHoursRequest.serializer(), DeleteSpecialHoursRequest(id, businessId)))
                }
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "HTTP ${response.status.value}"); onResult(null); return@launch }
                // A blank 2xx body fails decoding here, lands in the catch with delivered still
                // false, and yields null.
                val deleted: SpecialHours? = json.decodeFromString(response.bodyAsText())
                delivered = true
                onResult(deleted)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t); onResult(null)
            }
        }
    }

    /**
     * Every failure is reported as an empty list, so through this callback a failed request looks
     * the same as a store with no special hours.
     */
    override fun retrieve(businessId: String, storeId: String, onResult: (List<SpecialHours>) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val response = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(AppJson.json.encodeToString(RetrieveSpecialHoursRequest.serializer(), RetrieveSpecialHoursRequest(businessId, storeId)))
                }
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "HTTP ${response.status.value}"); onResult(emptyList()); return@launch }
                // Decoded as a non-null list; a JSON null reply throws and ends as emptyList in
                // the catch.
                val hours: List<SpecialHours> = json.decodeFromString(response.bodyAsText())
                // Set only after decoding, so a decode failure still reaches the fallback while an
                // exception from onResult is rethrown.
                delivered = true
                onResult(hours)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (delivered) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t); onResult(emptyList())
            }
        }
    }

    /**
     * Suspending `Result` variant of [create]; failures carry a typed [ApiError].
     */
    suspend fun createAsync(request: CreateSpecialHoursRequest): Result<SpecialHours> {
        // One key is generated per call before the try and sent with this single request; each new
        // call to createAsync gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        // Operation name used in log lines and passed to the shared error helpers.
        val method = "create"
        // Transport and HTTP failures are mapped to typed ApiError results instead of being thrown.
        return try {
            val response = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreateSpecialHoursRequest.serializer(), request))
            }
            val httpCode = response.status.value
            // readCappedResponseBody yields a Result; its failure is returned unchanged by
            // onFailure. A body is checked in this order: non-2xx status, blank text, then
            // decoding. For example, a 409 with an error JSON body becomes
            // apiErrorForErrorBody(409, body), and a 200 with "  " becomes
            // ApiError.Server("empty_response", ..., 200).
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        // The error status wins even when the body is blank, so the helper
                        // receives the status code and whatever text came back.
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            // Decoded as non-null SpecialHours, so a JSON null or a malformed 2xx
                            // body ends in the decode_error branch, which still carries the 2xx
                            // code.
                            val decoded = json.decodeFromString<SpecialHours>(body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Keeps cancellation during decoding propagating instead of it being
                            // labelled a decode error.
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
            // Rethrown so the calling coroutine's cancellation is not turned into an
            // ApiError.Network result by the last clause.
            throw e
        } catch (e: ResponseException) {
            // Reached when the client throws for a response status; the helper turns it into an
            // ApiError, and logging is left to it.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException clause so a request timeout is reported as
            // ApiError.Timeout rather than as a network error.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Remaining I/O failures become ApiError.Network with code network_error, using a
            // fixed text when the exception has no message.
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Any other throwable, including one raised while encoding the request, maps to the
            // same network_error code.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Suspending `Result` variant of [update]; failures carry a typed [ApiError].
     */
    suspend fun updateAsync(request: UpdateSpecialHoursRequest): Result<SpecialHours> {
        // updateAsync mirrors createAsync with the UPDATE action and an UpdateSpecialHoursRequest
        // body, so a change to the status, blank-body or exception mapping in one should be
        // matched in the other.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "update"
        // Transport and HTTP failures are mapped to typed ApiError results instead of being thrown.
        return try {
            val response = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateSpecialHoursRequest.serializer(), request))
            }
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
                            // A 2xx reply must contain the updated record; a JSON null here
                            // becomes decode_error rather than a success.
                            val decoded = json.decodeFromString<SpecialHours>(body)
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
     * Suspending `Result` variant of [delete]; failures carry a typed [ApiError].
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<SpecialHours> {
        // deleteAsync follows the same order of checks as createAsync, with the DELETE action and
        // a request built from id and businessId.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "delete"
        // Transport and HTTP failures are mapped to typed ApiError results instead of being thrown.
        return try {
            // Built inside the try, so anything thrown while constructing or encoding it is caught
            // by the Throwable clause and mapped to network_error.
            val request = DeleteSpecialHoursRequest(id, businessId)
            val response = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteSpecialHoursRequest.serializer(), request))
            }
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
                            // Expects the removed record back; a 2xx with a JSON null body is a
                            // decode_error here, while the callback delete turns the same reply
                            // into null.
                            val decoded = json.decodeFromString<SpecialHours>(body)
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
     * Suspending `Result` variant of [retrieve]; failures carry a typed [ApiError].
     */
    suspend fun retrieveAsync(businessId: String, storeId: String): Result<List<SpecialHours>> {
        // retrieveAsync follows the same order of checks with the RETRIEVE action, but returns a
        // list.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieve"
        // Transport and HTTP failures are mapped to typed ApiError results instead of being thrown.
        return try {
            // The request carries businessId and storeId in that constructor order, matching the
            // callback retrieve.
            val request = RetrieveSpecialHoursRequest(businessId, storeId)
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveSpecialHoursRequest.serializer(), request))
            }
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
                            // Decoded as a list; a 2xx with "[]" succeeds with an empty list,
                            // which stays distinct from the failure Results, unlike in the
                            // callback retrieve.
                            val decoded = json.decodeFromString<List<SpecialHours>>(body)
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
            // A timeout without a message falls back to the fixed "Request timed out" text, and
            // the original exception is kept as the cause.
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
     * Holds the log tag and the Koin lookup; shared() returns whatever instance the Koin graph
     * provides for this class, and Koin's get throws if none is registered.
     */
    companion object {
        /**
         * Tag passed to every log call and to the shared response helpers, so log lines from every
         * method here can be filtered together.
         */
        private const val TAG = "SpecialHoursNetwork"

        /** DI-provided singleton resolved from the Koin root scope. */
        fun shared(): SpecialHoursNetwork = KoinPlatform.getKoin().get()

    }
}

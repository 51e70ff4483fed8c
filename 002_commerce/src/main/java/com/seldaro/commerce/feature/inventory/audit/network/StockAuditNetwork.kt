/*
 * Sends stock audit create, update, delete and retrieve calls as JSON POSTs to per-action
 * endpoints and turns the replies into StockAudit values. Each operation has two forms. The
 * callback form launches on the class's own coroutine scope and reports null on any failure. The
 * suspend form returns a Result whose failure separates HTTP-status, empty-body, decode, timeout
 * and I/O problems. Every request gets a fresh idempotency key, is encoded with the shared json
 * instance and goes to the URL built by url(action); the callback delete reuses deleteAsync, while
 * the other callbacks run their own simpler request code.
 */
package com.seldaro.commerce.feature.inventory.audit.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.RetrieveStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatform

/**
 * Keeps no per-request state. The only shared members are the json instance and the coroutine
 * scope, so several calls can be in flight at once without coordinating.
 */
class StockAuditNetwork : IStockAuditNetwork {

    /**
     * Every encode and decode in this class goes through this one configuration, so changing
     * AppJson's settings changes which server bodies decode here.
     */
    internal val json = AppJson.json

    companion object {

        private const val TAG = "StockAuditNetwork"

        /**
         * Looks the instance up in Koin's global container, so Koin must already be started with a
         * StockAuditNetwork definition or get throws. Whether repeated calls return the same
         * object depends on that definition.
         */
        fun shared(): StockAuditNetwork {
            return KoinPlatform.getKoin().get<StockAuditNetwork>()
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other requests in
     * flight. Dispatchers.Default means every onResult below runs on a background worker thread,
     * not the caller's thread. Uncaught exceptions, such as one thrown inside an onResult
     * callback, end at the logging handler. Nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StockAuditNetwork"))

    /**
     * action is passed through as given, for example "CREATE", "RETRIEVE" or "DELETE", and joined
     * to the audit path by SeldaroConfig.
     */
    internal fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/audit/", action)

    /**
     * Returns at once, and the result arrives later through onResult. A blank body, a non-2xx
     * status, a decode error and a network exception all come back as null, so the caller cannot
     * tell them apart; createAsync keeps them distinct.
     */
    override fun create(request: CreateStockAuditRequest, onResult: (StockAudit?) -> Unit) {
        scope.launch {
            // Stays null unless decoding succeeds. It is read after the try so that the final
            // callback runs outside the catch.
            var decoded: StockAudit? = null
            try {
                // Generated inside each launch, so calling create twice with the same request
                // sends two different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.preparePost(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateStockAuditRequest.serializer(), request))
                }.execute()
                val responseText = response.bodyAsText()

                // The blank check runs before the status check, so an empty body gives null
                // whatever the status; for example, a 204 with no body reports null.
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null); return@launch
                }

                SeldaroLogger.d(TAG, "create: success")
                // A non-2xx status with a non-blank body ends here. For example, a 500 with a JSON
                // error body reports null and logs "create: HTTP 500".
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // Decoding to a nullable type means a body of literal JSON null decodes to null
                // and is passed on with no error logged.
                decoded = json.decodeFromString<StockAudit?>(responseText)
            } catch (e: Throwable) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being
                // reported as a null result.
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                onResult(null)
                return@launch
            }
            // Called after the try block, so an exception thrown by the callback itself is not
            // caught here and does not cause a second onResult(null). It goes to the scope's
            // exception handler instead.
            onResult(decoded)
        }
    }

    /**
     * Same flow as create, against the "UPDATE" action with an UpdateStockAuditRequest body. A
     * blank body, a non-2xx status and any exception other than cancellation give null, and a JSON
     * null body also gives null.
     */
    override fun update(request: UpdateStockAuditRequest, onResult: (StockAudit?) -> Unit) {
        scope.launch {
            var decoded: StockAudit? = null
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.preparePost(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateStockAuditRequest.serializer(), request))
                }.execute()
                val responseText = response.bodyAsText()

                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null); return@launch
                }

                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                decoded = json.decodeFromString<StockAudit?>(responseText)
            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                onResult(null)
                return@launch
            }
            onResult(decoded)
        }
    }

    /**
     * Unlike create and update, delegates to deleteAsync, so it gets the capped body read and the
     * full failure classification. getOrNull then turns every failure into null and drops the
     * error.
     */
    override fun delete(
        id: String,
        businessId: String,
        onResult: (StockAudit?) -> Unit
    ) {
        scope.launch {
            onResult(deleteAsync(id, businessId).getOrNull())
        }
    }

    /**
     * Same flow as create, against "RETRIEVE", decoding a list. A body of [] gives an empty list,
     * while a body of null gives null, so null here can mean either a failure or a JSON null
     * reply.
     */
    override fun retrieve(request: RetrieveStockAuditRequest, onResult: (List<StockAudit>?) -> Unit) {
        scope.launch {
            var decoded: List<StockAudit>? = null
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.preparePost(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveStockAuditRequest.serializer(), request))
                }.execute()
                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null); return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                decoded = json.decodeFromString<List<StockAudit>?>(responseText)
            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                onResult(null)
                return@launch
            }
            onResult(decoded)
        }
    }

    /**
     * Suspends in the caller's coroutine instead of launching, so cancelling the caller also
     * cancels the request. Failures are: apiErrorForErrorBody for a non-2xx status, Server
     * "empty_response" for a blank 2xx body, Server "decode_error" for an undecodable 2xx body,
     * Timeout, Network for I/O or any other throwable, or the body-read failure passed through as
     * is. updateAsync, deleteAsync and retrieveAsync follow the same structure.
     */
    suspend fun createAsync(request: CreateStockAuditRequest): Result<StockAudit> {
        // Created before the try, so one key covers the whole call; calling createAsync again to
        // retry gets a new key.
        val idemKey = IdempotencyKey.fresh()
        val tag = "StockAuditNetwork"; val op = "create"
        return try {
            val response = seldaroClient
                .preparePost(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(CreateStockAuditRequest.serializer(), request))
                }
                .execute()
            val status = response.status.value
            // Result.getOrElse is inline, so this return leaves createAsync itself. A body-read
            // failure is returned unchanged, and none of the checks below run.
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            when {
                // Status is checked before blankness, so an error status with an empty body still
                // goes to apiErrorForErrorBody. For example, a 404 with no body becomes
                // apiErrorForErrorBody(404, "").
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
                // Reached only for a 2xx status. For example, a 204 with an empty body fails with
                // empty_response carrying status 204.
                raw.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status
                        )
                    )
                }
                else -> try {
                    // Decodes as a non-null StockAudit, so a body of JSON null fails here and
                    // becomes decode_error rather than a success.
                    Result.success(json.decodeFromString<StockAudit>(raw)).also {
                        SeldaroLogger.d(tag, "$op: success")
                    }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e
                } catch (e: Exception) {
                    // The CancellationException catch just above must come first, because
                    // CancellationException is an Exception subtype and would otherwise become
                    // decode_error. The 2xx status is kept; for example, a 200 with malformed JSON
                    // fails with decode_error and status 200.
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status
                        )
                    )
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException when response validation rejects a status before this
            // code reads the body. The tag and op are handed to apiErrorForResponseException
            // instead of being logged here.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Caught ahead of IOException because Ktor's request-timeout exception is an
            // IOException subtype; with the order reversed, timeouts would be reported as Network
            // errors. The message falls back to "Request timed out" when the exception has none.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O problems, such as a dropped connection, map to Network with code
            // network_error.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Catches everything else, Errors included, and also maps it to Network with
            // network_error. Callers see the same code as for I/O failures and must inspect the
            // cause to tell them apart.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Same as createAsync, for the "UPDATE" action with an UpdateStockAuditRequest body and
     * "update" as the op label in logs.
     */
    suspend fun updateAsync(request: UpdateStockAuditRequest): Result<StockAudit> {
        val idemKey = IdempotencyKey.fresh()
        val tag = "StockAuditNetwork"; val op = "update"
        return try {
            val response = seldaroClient
                .preparePost(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(UpdateStockAuditRequest.serializer(), request))
                }
                .execute()
            val status = response.status.value
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
                raw.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status
                        )
                    )
                }
                else -> try {
                    Result.success(json.decodeFromString<StockAudit>(raw)).also {
                        SeldaroLogger.d(tag, "$op: success")
                    }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status
                        )
                    )
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Same structure as createAsync, for the "DELETE" action built from id and businessId. A
     * success holds the StockAudit decoded from the server's reply.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<StockAudit> {
        val idemKey = IdempotencyKey.fresh()
        val tag = "StockAuditNetwork"; val op = "delete"
        return try {
            // The body is built and then encoded inside the try, so an encoding failure lands in
            // the Throwable branch and is reported as network_error.
            val request = DeleteStockAuditRequest(id, businessId)
            val response = seldaroClient
                .preparePost(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(DeleteStockAuditRequest.serializer(), request))
                }
                .execute()
            val status = response.status.value
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
                raw.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status
                        )
                    )
                }
                else -> try {
                    Result.success(json.decodeFromString<StockAudit>(raw)).also {
                        SeldaroLogger.d(tag, "$op: success")
                    }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status
                        )
                    )
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Same structure as createAsync, for "RETRIEVE", returning the decoded list.
     */
    suspend fun retrieveAsync(request: RetrieveStockAuditRequest): Result<List<StockAudit>> {
        val idemKey = IdempotencyKey.fresh()
        val tag = "StockAuditNetwork"; val op = "retrieve"
        return try {
            val response = seldaroClient
                .preparePost(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(json.encodeToString(RetrieveStockAuditRequest.serializer(), request))
                }
                .execute()
            val status = response.status.value
            val raw = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
                raw.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status
                        )
                    )
                }
                else -> try {
                    // Decodes a non-null list. A body of [] succeeds with an empty list, while a
                    // body of JSON null fails as decode_error.
                    Result.success(json.decodeFromString<List<StockAudit>>(raw)).also {
                        SeldaroLogger.d(tag, "$op: success")
                    }
                } catch (e: kotlinx.coroutines.CancellationException) { throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status
                        )
                    )
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}

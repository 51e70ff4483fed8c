/*
 * Sends inventory batch create, update, delete and retrieve calls to the REST API in two styles
 * that share the endpoint builder, the JSON instance and the log tag. The callback methods launch
 * on a private supervisor scope and report through onResult with the decoded value or null, so the
 * caller does not learn why a call failed. The suspend ...Async methods run in the caller's
 * coroutine and return a Result whose failure is an ApiError that separates status, empty-body,
 * decode, timeout and transport failures. Both styles send one JSON POST per call, each with its
 * own idempotency key, and delete builds its request body from the id and business id it receives.
 */
package com.seldaro.commerce.feature.inventory.batch.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.RetrieveInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Ktor network layer for inventory batches.
 *
 * All four operations (`create`, `update`, `delete`, `retrieve`) are `POST`.
 * Every request carries a fresh `Idempotency-Key` header.
 */
class InventoryBatchNetwork : IInventoryBatchNetwork {

    /**
     * Private scope for the callback methods. The SupervisorJob keeps one failed launch from
     * cancelling the others, and work runs on Dispatchers.Default. Exceptions rethrown from a
     * callback after delivery reach the handler built by SeldaroScope.loggingExceptionHandler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("InventoryBatchNetwork")
    )

    /**
     * The same JSON configuration from AppJson encodes request bodies and decodes responses, so
     * both directions follow the same settings.
     */
    private val json: Json = AppJson.json

    /**
     * Builds the endpoint for one action by handing the fixed batch path and the action name to
     * the configured REST base. The only actions passed here are create, update, delete and
     * retrieve.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/batch/", action)

    /**
     * Returns at once. The result arrives later on a Dispatchers.Default thread, so a caller that
     * needs a particular thread must switch to it inside onResult.
     */
    override fun create(request: CreateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit) {
        scope.launch {
            // Set only after decoding succeeds, so the catch can tell a failure inside onResult
            // from a failure before it. In the first case the exception is rethrown instead of
            // calling onResult a second time with null.
            var delivered = false
            try {
                // Created inside the launch, so every call sends a different key, even a repeat
                // with an identical request.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("create")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(CreateInventoryBatchRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // The blank check comes before the status check, so an error response with an
                // empty body takes this branch. Either way the caller gets null.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // Any non-2xx status with a non-blank body, for example a 404 carrying error JSON,
                // ends here with null, and the error body is not parsed.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Nullable serializer: a 2xx body of literal null decodes to null and is delivered
                // as a normal result. Malformed JSON throws into the catch below and also becomes
                // null.
                val batch = json.decodeFromString(InventoryBatch.serializer().nullable, body)
                delivered = true
                onResult(batch)
            } catch (t: Throwable) {
                // CancellationException is rethrown so cancelling the scope stops the coroutine
                // without a callback. A throw after delivered was set came from onResult and is
                // passed up to the scope's handler.
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, posting an UpdateInventoryBatchRequest to the update action and
     * decoding the reply with the same nullable serializer.
     */
    override fun update(request: UpdateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("update")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateInventoryBatchRequest.serializer(), request))
                }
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
                val batch = json.decodeFromString(InventoryBatch.serializer().nullable, body)
                delivered = true
                onResult(batch)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, except the body is a DeleteInventoryBatchRequest built here from id and
     * businessId. The reply is decoded as a nullable batch.
     */
    override fun delete(id: String, businessId: String, onResult: (InventoryBatch?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("delete")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(
                        json.encodeToString(
                            DeleteInventoryBatchRequest.serializer(),
                            DeleteInventoryBatchRequest(id = id, businessId = businessId),
                        )
                    )
                }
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
                val batch = json.decodeFromString(InventoryBatch.serializer().nullable, body)
                delivered = true
                onResult(batch)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Decodes a nullable list. A 2xx body of [] gives an empty list and a body of null gives null,
     * so an empty result can be told apart from a failure but a literal null cannot.
     */
    override fun retrieve(request: RetrieveInventoryBatchRequest, onResult: (List<InventoryBatch>?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveInventoryBatchRequest.serializer(), request))
                }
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
                val batches = json.decodeFromString(ListSerializer(InventoryBatch.serializer()).nullable, body)
                delivered = true
                onResult(batches)
            } catch (t: Throwable) {
                if (t is CancellationException || delivered) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Typed-error create — reads the body via [readCappedResponseBody], maps status failures via
     * [apiErrorForErrorBody] and [ResponseException]s via [apiErrorForResponseException];
     * timeouts and other transport failures become [ApiError.Timeout] / [ApiError.Network].
     */
    suspend fun createAsync(request: CreateInventoryBatchRequest): Result<InventoryBatch> {
        // Created once per call, outside the try, and sent with the call's single POST.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "create"
        return try {
            val response: HttpResponse = seldaroClient.post(url("create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreateInventoryBatchRequest.serializer(), request))
            }
            // Captured before the body is read so every error built below can carry it.
            val httpCode = response.status.value
            // readCappedResponseBody returns a Result. If it fails, getOrElse returns that failure
            // straight out of createAsync, skipping the status and decode steps.
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            // Here the status is checked before blankness, the reverse of the callback methods. A
            // 500 with an empty body becomes apiErrorForErrorBody(500, "") rather than an
            // empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Non-nullable serializer: a 2xx body of null or of the wrong shape throws and
                    // becomes a decode_error Server failure with the 2xx code. A success Result
                    // therefore always holds a batch.
                    val decoded = json.decodeFromString(InventoryBatch.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate out of a suspend function. Without this clause the
            // Throwable catch at the end would turn it into a Network failure.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws on a status instead of returning the response. The
            // mapping to ApiError is left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException clause so a timeout is reported as Timeout and not as
            // Network. A null message falls back to fixed text.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures map to Network with the network_error code, and a null message
            // falls back to fixed text.
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Catch-all for everything else. Because request encoding happens inside the try, a
            // failure to encode the request body also comes back here as a Network failure.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same error mapping as createAsync, posting the update request to the update action and
     * decoding a single non-null batch.
     */
    suspend fun updateAsync(request: UpdateInventoryBatchRequest): Result<InventoryBatch> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "update"
        return try {
            val response: HttpResponse = seldaroClient.post(url("update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateInventoryBatchRequest.serializer(), request))
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(InventoryBatch.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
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
     * Same mapping as createAsync. The DeleteInventoryBatchRequest is built inside the try, so a
     * failure building or encoding it is returned as a failure rather than thrown.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<InventoryBatch> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "delete"
        return try {
            val request = DeleteInventoryBatchRequest(id = id, businessId = businessId)
            val response: HttpResponse = seldaroClient.post(url("delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteInventoryBatchRequest.serializer(), request))
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(InventoryBatch.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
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
     * Same mapping as createAsync, but success holds a list. A 2xx body of [] yields an empty
     * list, while null yields a decode_error failure because the list serializer is non-nullable.
     */
    suspend fun retrieveAsync(request: RetrieveInventoryBatchRequest): Result<List<InventoryBatch>> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieve"
        return try {
            val response: HttpResponse = seldaroClient.post(url("retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveInventoryBatchRequest.serializer(), request))
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(ListSerializer(InventoryBatch.serializer()), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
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

    companion object {
        /**
         * Resolves the instance from the global Koin container, so InventoryBatchNetwork must be
         * registered there before the first call. Whether each call gets the same object depends
         * on that registration.
         */
        fun shared(): InventoryBatchNetwork = KoinPlatform.getKoin().get()
        /**
         * Log tag used by every log line here and passed to the typed error helpers.
         */
        private const val TAG = "InventoryBatchNetwork"
    }
}

/*
 * Sends sale create, retrieve, update and delete calls as JSON POSTs to endpoints that
 * SeldaroConfig resolves for the "/api/sale/" path plus a per-operation state, each with an
 * Idempotency-Key header. There are two families of methods. The callback methods implement
 * ISaleNetwork and report every handled failure as null. The async variants return a Result,
 * mapping bad statuses, blank bodies, decode errors and transport exceptions to ApiError. Both use
 * seldaroClient and one shared AppJson decoder, which is the class's only state, so calls need no
 * particular order; coroutine cancellation is rethrown on every path rather than turned into a
 * result.
 */
package com.seldaro.commerce.feature.sale.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.CreateSaleResponse
import com.seldaro.core.feature.sale.network.DeleteSaleRequest
import com.seldaro.core.feature.sale.network.DeleteSaleResponse
import com.seldaro.core.feature.sale.network.RetrieveSaleRequest
import com.seldaro.core.feature.sale.network.RetrieveSaleResponse
import com.seldaro.core.feature.sale.network.UpdateSaleRequest
import com.seldaro.core.feature.sale.network.UpdateSaleResponse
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

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.koin.mp.KoinPlatform

/**
 * Sale network — service client for sale endpoints.
 *
 * POST requests (create, retrieve, update, delete): sends an Idempotency-Key header via IdempotencyKey.
 * Responses are decoded via the shared [AppJson] instance.
 */
class SaleNetwork : ISaleNetwork {

    /**
     * Both method families decode through this reference, so its settings decide how unknown or
     * missing fields in response bodies are treated.
     */
    private val json = AppJson.json

    companion object {
        /**
         * Looks the instance up in the global Koin container on every call, so Koin must be
         * started with a SaleNetwork definition first, or get() throws; whether callers share one
         * object depends on how that definition is declared.
         */
        fun shared(): SaleNetwork = KoinPlatform.getKoin().get()
    }

    // ── CRUD operations ──────────────────────────────────────────────────────

    /**
     * Create a single sale.
     * @param onResult — delivers a [CreateSaleResponse] on success, null on error.
     */
    override suspend fun create(
        request: CreateSaleRequest,
        onResult: (CreateSaleResponse?) -> Unit
    ) {
        // Resolved before the try block, so a failure here propagates to the caller instead of
        // producing onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            path = "/api/sale/",
            state = "create"
        )
        // Set just before the callback runs; the catch uses it so an exception thrown by onResult
        // itself is rethrown rather than followed by a second onResult(null) call.
        var delivered = false
        try {
            // Unlike retrieve, update and delete, which call IdempotencyKey.fresh() with no
            // inputs, create builds its key from the "createSale" label, the request and its
            // userId.
            val key = IdempotencyKey.forRequest("createSale", request, userId = request.userId)
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The whole body is read whatever the status, because the blank check below needs the
            // text before the status is looked at.
            val payload: String = response.bodyAsText()

            // Blankness is tested before status, so a 204 with no content and a 500 with no body
            // both end here as null; the HTTP error log below is reached only for non-blank
            // bodies.
            if (payload.isBlank()) {
                SeldaroLogger.e("SaleNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("SaleNetwork", "create: success")
            // Any status outside 200..299 yields null even when the body carries error details;
            // createAsync and the other async variants turn such bodies into an ApiError instead.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SaleNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoded as a nullable type, so a literal JSON null body is delivered as null too; a
            // malformed body throws and reaches the catch with delivered still false, giving
            // onResult(null).
            val bodyData: CreateSaleResponse? = json.decodeFromString<CreateSaleResponse?>(payload)
            delivered = true
            onResult(bodyData)
        } catch (t: Throwable) {
            // Checked first so a cancelled coroutine never gets a null result and the cancellation
            // keeps propagating to its parent.
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            // Key, transport, timeout and decode failures all end here, so callers cannot tell
            // them apart; each arrives as null.
            SeldaroLogger.e("SaleNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Retrieve one or more sales.
     * @param onResult — delivers a [RetrieveSaleResponse] on success, null on error.
     */
    override suspend fun retrieve(
        request: RetrieveSaleRequest,
        onResult: (RetrieveSaleResponse?) -> Unit
    ) {
        // Same flow as create: endpoint outside the try, blank check before status, and the
        // delivered flag guarding the callback; only the state, response type and key source
        // differ.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            path = "/api/sale/",
            state = "retrieve"
        )
        var delivered = false
        try {
            // A fresh() key is taken inside the try here, so a failure while making it is logged
            // and reported as null.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload: String = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("SaleNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("SaleNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SaleNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // As in create, a JSON null body decodes to null and is passed on as a non-failure
            // null.
            val bodyData: RetrieveSaleResponse? = json.decodeFromString<RetrieveSaleResponse?>(payload)
            delivered = true
            onResult(bodyData)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("SaleNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Update one or more sales.
     * @param onResult — delivers an [UpdateSaleResponse] on success, null on error.
     */
    override suspend fun update(
        request: UpdateSaleRequest,
        onResult: (UpdateSaleResponse?) -> Unit
    ) {
        // Mirrors retrieve with the "update" state and UpdateSaleResponse.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            path = "/api/sale/",
            state = "update"
        )
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload: String = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("SaleNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("SaleNetwork", "update: success")
            // A non-2xx status with a non-blank body gives null here, and the body text is not
            // kept.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SaleNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A decode exception is handled by the catch below because delivered is still false at
            // that point.
            val bodyData: UpdateSaleResponse? = json.decodeFromString<UpdateSaleResponse?>(payload)
            delivered = true
            onResult(bodyData)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("SaleNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Delete one or more sales.
     * @param onResult — delivers a [DeleteSaleResponse] on success, null on error.
     */
    override suspend fun delete(
        request: DeleteSaleRequest,
        onResult: (DeleteSaleResponse?) -> Unit
    ) {
        // Mirrors retrieve with the "delete" state and DeleteSaleResponse.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            path = "/api/sale/",
            state = "delete"
        )
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload: String = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("SaleNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("SaleNetwork", "delete: success")
            // As in the other callback methods, only 200..299 reaches decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SaleNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val bodyData: DeleteSaleResponse? = json.decodeFromString<DeleteSaleResponse?>(payload)
            delivered = true
            onResult(bodyData)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            // Rethrowing after delivery keeps callers from seeing both a real result and a later
            // null for one request.
            if (delivered) throw t
            SeldaroLogger.e("SaleNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    // ── Typed coroutine-native variants ──────────────────────────────────────
    // Return Result<Response> instead of calling a callback; failures are wrapped as ApiError.

    suspend fun createAsync(request: CreateSaleRequest): Result<CreateSaleResponse> {
        // Computed outside the try, so an exception while building the key escapes createAsync
        // instead of becoming a Result.failure; inside createAllAsync that would also cancel the
        // sibling requests.
        val key = IdempotencyKey.forRequest("createSale", request, userId = request.userId)
        val tag = "SaleNetwork"
        val method = "create"
        return try {
            // Endpoint resolution sits inside the try here, unlike in the callback create, so its
            // failures reach the Throwable branch and become ApiError.Network.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    path = "/api/sale/",
                    state = "create"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // Captured once so every ApiError built below carries the same status value, for
            // example 204 or 422.
            val httpCode = response.status.value
            // The helper yields a Result holding the body text; when it returns a failure,
            // onFailure passes that error on unchanged, so none of the ApiError mapping below
            // applies to it.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, the reverse of the callback create:
                        // a 500 with an empty body goes to apiErrorForErrorBody with that blank
                        // body rather than to empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
                        // Reached only for 2xx statuses; for example, a 204 No Content gives
                        // ApiError.Server("empty_response", ..., 204).
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", httpCode)
                            )
                        }
                        else -> try {
                            // The target type is non-nullable, so a JSON null body fails here and
                            // becomes decode_error, where the callback create would deliver null.
                            val decoded = json.decodeFromString<CreateSaleResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Placed before the broader handlers so cancellation is never converted into a Result.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException from response validation; the shared helper maps it to
            // an ApiError, taking the tag and method for its log.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay before the IOException branch: Ktor's HttpRequestTimeoutException is an
            // IOException, so swapping the two would report timeouts as network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as refused connections or dropped sockets, map to
            // ApiError.Network with the "network_error" code.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything not matched above is also labelled network_error; the elvis fallback means
            // ApiError always receives a non-null message.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** Execute all [requests] concurrently via structured coroutine scope. */
    suspend fun createAllAsync(requests: List<CreateSaleRequest>): List<Result<CreateSaleResponse>> =
        coroutineScope {
            // Starts one async per request before awaiting any, so all requests are in flight
            // together; awaiting in list order keeps results aligned with inputs, so three
            // requests give three results in the same order, and an empty list gives an empty
            // list. Since createAsync turns most failures into Result.failure, one failing request
            // does not cancel the others; only an exception that escapes createAsync cancels the
            // scope.
            requests.map { req -> async { createAsync(req) } }.map { it.await() }
        }

    /**
     * Same pipeline as createAsync, with the "retrieve" state and a key from
     * IdempotencyKey.fresh() instead of one derived from the request.
     */
    suspend fun retrieveAsync(request: RetrieveSaleRequest): Result<RetrieveSaleResponse> {
        // Also taken outside the try, so a failure in fresh() escapes as an exception rather than
        // as a Result.
        val key = IdempotencyKey.fresh()
        val tag = "SaleNetwork"
        val method = "retrieve"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    path = "/api/sale/",
                    state = "retrieve"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            // For a 404, the error comes from apiErrorForErrorBody(404, body),
                            // built from whatever text the server sent.
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", httpCode)
                            )
                        }
                        else -> try {
                            // A JSON null body or a missing required field fails here and is
                            // reported as decode_error with the 2xx status.
                            val decoded = json.decodeFromString<RetrieveSaleResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // The timeout's own message is kept when present; otherwise a fixed text stands in.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same pipeline as retrieveAsync, with the "update" state and UpdateSaleResponse.
     */
    suspend fun updateAsync(request: UpdateSaleRequest): Result<UpdateSaleResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "SaleNetwork"
        val method = "update"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    path = "/api/sale/",
                    state = "update"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    when {
                        // Non-2xx bodies are passed to apiErrorForErrorBody even when blank, since
                        // this check runs before the blank check.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", httpCode)
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<UpdateSaleResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The log line keeps the decoder's message, and the returned ApiError
                            // repeats it so callers can show why decoding failed.
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same pipeline as retrieveAsync, with the "delete" state and DeleteSaleResponse.
     */
    suspend fun deleteAsync(request: DeleteSaleRequest): Result<DeleteSaleResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "SaleNetwork"
        val method = "delete"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    path = "/api/sale/",
                    state = "delete"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val httpCode = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
                        // For delete, a 2xx response with an empty body is still a failure,
                        // because a decodable DeleteSaleResponse is required.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", httpCode)
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<DeleteSaleResponse>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Cancellation raised anywhere in the request, the body read or decoding ends up here
            // and is rethrown.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // The final fallback: any throwable not matched above becomes ApiError.Network, with
            // fixed text when it has no message.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}

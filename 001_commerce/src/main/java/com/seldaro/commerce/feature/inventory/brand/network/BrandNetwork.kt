/*
 * Sends brand lookup, creation, change and removal requests over HTTP and turns each reply into a
 * typed response, offering every operation in two forms. The callback forms hand the caller a
 * decoded object or null, folding blank bodies, non-2xx statuses and non-cancellation exceptions
 * alike into null. The Async forms return a Result whose failures are ApiError values sorted by
 * cause: HTTP error body, empty body, undecodable body, timeout, I/O or anything else. Each call
 * resolves its endpoint from SeldaroConfig with its own operation name and keeps no state between
 * calls, and coroutine cancellation is rethrown rather than reported.
 */
package com.seldaro.commerce.feature.inventory.brand.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.CreateBrandResponse
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandResponse
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandResponse
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * HTTP layer for Brand services.
 *
 * `retrieve`, `create`, `update`, and `delete` all POST a JSON body with a
 * fresh `Idempotency-Key` header to the `/api/inventory/brand/` endpoint.
 */
class BrandNetwork : BaseNetwork(), IBrandNetwork {

    /**
     * Lookup lives in the companion so callers can reach the instance without holding a reference;
     * it resolves through Koin on each call instead of caching.
     */
    companion object {
        /**
         * Resolves the singleton shared [BrandNetwork] from the Koin root scope.
         */
        fun shared(): BrandNetwork {
            // Koin's get() throws when no BrandNetwork definition is registered, so the Koin
            // module must be loaded before the first call.
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Decoder used by the Async variants only; the callback variants decode through getDecoder()
     * from BaseNetwork instead.
     */
    val json: Json = AppJson.json

    /**
     * Result path: blank body gives null, non-2xx gives null, a thrown error gives null, otherwise
     * the decoded body is passed on.
     */
    override suspend fun retrieve(
        request: RetrieveBrandRequest,
        onResult: (RetrieveBrandResponse?) -> Unit,
    ) {
        // The same path is paired with a per-operation name here and in each of the other seven
        // methods.
        val endpointURI = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/brand/", "RETRIEVE_PRODUCT_BRAND")
        // Stays null unless decoding completes; it is read only after the try block ends without
        // an early return.
        var decoded: RetrieveBrandResponse? = null
        try {
            // A new key is generated per call, so calling again sends a different key from the
            // first attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text before the status is looked at.
            val bodyText = response.bodyAsText()
            // Checked ahead of the status, so a blank reply yields null whatever the status; for
            // example, a 204 with no body ends here.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("BrandNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BrandNetwork", "retrieve: success")
            // Any status outside 200–299 gives null even when the body holds JSON; this form does
            // not parse the body for error details.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BrandNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoded as a nullable type, so a body that is the JSON literal null yields null
            // rather than an exception; malformed JSON throws and lands in the catch below.
            decoded = getDecoder().decodeFromString<RetrieveBrandResponse?>(bodyText)
        } catch (t: Throwable) {
            // Cancellation must escape so the coroutine actually stops; without this line a
            // cancelled call would be logged and reported as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("BrandNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
            return
        }
        // Unlike the other three callback methods, the decoded value is delivered outside the try,
        // so an exception thrown by the callback itself propagates to the caller instead of being
        // caught.
        onResult(decoded)
    }

    /**
     * Same checks as retrieve, but the decoded value is delivered inside the try, with the
     * delivered flag deciding how a later exception is handled.
     */
    override suspend fun create(
        request: CreateBrandRequest,
        onResult: (CreateBrandResponse?) -> Unit,
    ) {
        val endpointURI = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/brand/", "CREATE_PRODUCT_BRAND")
        // Set just before onResult receives the decoded value, so an exception thrown from within
        // the callback can be told apart from a request or decode failure.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("BrandNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BrandNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BrandNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = getDecoder().decodeFromString<CreateBrandResponse?>(bodyText)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // If the callback itself threw after receiving the decoded value, that exception is
            // rethrown instead of calling onResult a second time with null. For example, decoding
            // succeeds, onResult throws, and the caller sees that exception rather than a second
            // null callback.
            if (delivered) throw t
            SeldaroLogger.e("BrandNetwork", "create failed: ${t.message}", t)
            // Failures while sending, reading or decoding become a logged null result.
            onResult(null)
        }
    }

    /**
     * Mirrors create step for step, with UPDATE_PRODUCT_BRAND and the update types; a change to
     * result or exception handling in one of these three methods has to be repeated in the others.
     */
    override suspend fun update(
        request: UpdateBrandRequest,
        onResult: (UpdateBrandResponse?) -> Unit,
    ) {
        val endpointURI = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/brand/", "UPDATE_PRODUCT_BRAND")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("BrandNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BrandNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BrandNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = getDecoder().decodeFromString<UpdateBrandResponse?>(bodyText)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Same rule as in create: an exception from the callback after delivery is rethrown,
            // not turned into a second null callback.
            if (delivered) throw t
            SeldaroLogger.e("BrandNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Follows the same path as create and update; its request and response types come from the
     * inventory network package rather than the brand network package used by the others.
     */
    override suspend fun delete(
        request: DeleteBrandRequest,
        onResult: (DeleteBrandResponse?) -> Unit,
    ) {
        val endpointURI = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/brand/", "DELETE_PRODUCT_BRAND")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("BrandNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BrandNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BrandNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body is accepted here too and passed on as a null result, which the
            // caller cannot tell apart from a failure.
            val decoded = getDecoder().decodeFromString<DeleteBrandResponse?>(bodyText)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("BrandNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Async variant of [retrieve].
     */
    suspend fun retrieveAsync(
        request: RetrieveBrandRequest,
    ): Result<RetrieveBrandResponse> {
        // The key is created before the try, so it is fixed for this one call; tag and fn are
        // reused in every log line and passed to the shared helpers.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BrandNetwork"
        val fn = "retrieve"
        // Everything that can fail, endpoint lookup included, sits inside this try so that any
        // exception other than cancellation becomes a failed Result instead of escaping.
        return try {
            val endpointURI = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/brand/", "RETRIEVE_PRODUCT_BRAND")
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The helper returns a Result; on failure, getOrElse returns that failure straight
            // from retrieveAsync, skipping the status and decode steps below.
            val bodyText = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            // Status is checked before blankness here, the reverse of the callback form, so an
            // error status always goes to apiErrorForErrorBody with whatever body came back; e.g.
            // a 404 with a JSON error body becomes the error that helper builds from 404 and that
            // text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }
            // Only 2xx replies reach this point; e.g. a 200 whose body is only whitespace fails as
            // Server("empty_response", …, 200).
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            // Decoding has its own try so a parse failure on a 2xx reply is reported as a server
            // decode_error carrying the status code, not as a network error from the outer
            // catches.
            try {
                // Decoded as a non-null type, so a JSON null body fails here and becomes a
                // decode_error, unlike the callback form, which passes it on as null.
                val parsed: RetrieveBrandResponse =
                    json.decodeFromString<RetrieveBrandResponse>(bodyText)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                // Rethrown before the generic Exception catch below, which would otherwise capture
                // cancellation, since this CancellationException is itself an Exception.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // This outer rethrow covers cancellation raised while sending the request or reading
            // the response.
            throw e
        } catch (e: ResponseException) {
            // Converted by the shared helper, which also receives tag and fn; this branch writes
            // no log line of its own.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException subclass, so this branch must stay above
            // the IOException catch or timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            // A null message falls back to fixed text, so the error always carries a message.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Covers connection and read failures other than timeouts.
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last resort: any other throwable, Errors included, is reported with the same
            // network_error code as the I/O branch, differing only in its fallback text.
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Async variant of [create].
     */
    suspend fun createAsync(
        request: CreateBrandRequest,
    ): Result<CreateBrandResponse> {
        // Identical in flow to retrieveAsync, differing only in the operation name and the request
        // and response types.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BrandNetwork"
        val fn = "create"
        return try {
            val endpointURI = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/brand/", "CREATE_PRODUCT_BRAND")
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val bodyText = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            // For create, a non-2xx reply with a blank body still goes to apiErrorForErrorBody,
            // never to the empty_response branch below.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            try {
                // The server's reply is returned as parsed; nothing about the created brand is
                // stored in this class.
                val parsed: CreateBrandResponse =
                    json.decodeFromString<CreateBrandResponse>(bodyText)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client raises ResponseException itself; statuses read normally
            // are handled above through apiErrorForErrorBody.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Async variant of [update].
     */
    suspend fun updateAsync(
        request: UpdateBrandRequest,
    ): Result<UpdateBrandResponse> {
        // Same steps as createAsync with UPDATE_PRODUCT_BRAND; each Async method keeps its own
        // copy of this sequence, so a change to error mapping must be made in all four.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BrandNetwork"
        val fn = "update"
        return try {
            val endpointURI = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/brand/", "UPDATE_PRODUCT_BRAND")
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val bodyText = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            try {
                val parsed: UpdateBrandResponse =
                    json.decodeFromString<UpdateBrandResponse>(bodyText)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The parser's message is copied into the ApiError text as well as the log, so
                // callers see the same detail.
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            // The error code matches the catch-all branch, so callers cannot tell an I/O failure
            // from other unexpected errors by code alone.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Async variant of [delete].
     */
    suspend fun deleteAsync(
        request: DeleteBrandRequest,
    ): Result<DeleteBrandResponse> {
        // Same flow as the other Async methods, with DELETE_PRODUCT_BRAND and the delete types
        // taken from the inventory network package.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BrandNetwork"
        val fn = "delete"
        return try {
            val endpointURI = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/brand/", "DELETE_PRODUCT_BRAND")
            val response = seldaroClient.post(endpointURI) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val bodyText = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            try {
                val parsed: DeleteBrandResponse =
                    json.decodeFromString<DeleteBrandResponse>(bodyText)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            // The original timeout is kept as the cause, so its stack trace stays available to
            // callers.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", t)
            // The fallback text applies only when the throwable has no message.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

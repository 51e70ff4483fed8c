/*
 * Sends unit-of-measure retrieve, create, update and delete requests as JSON POSTs through the
 * shared Ktor client and decodes the replies into response objects. Each operation exists twice: a
 * callback form that hands over a decoded response or null, and an Async form that returns a
 * Result whose failure carries an ApiError. Every method looks up its endpoint from SeldaroConfig
 * with the same path and its own operation key, posts the request, reads the body as text and
 * decodes it with the shared json instance. The only state the methods share is that json field
 * and the log tag, so they can be called in any order, and shared() fetches an instance from Koin.
 */
package com.seldaro.commerce.feature.inventory.network.uom

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMResponse
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMResponse
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMResponse
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * [IUOMNetwork] implemented with Ktor over the shared [seldaroClient]. The callback methods
 * report `null` on any failure; the `*Async` variants return a [Result] whose failure carries
 * a typed [ApiError].
 */
class UOMNetwork : IUOMNetwork {

    /**
     * Shared app-wide Json configuration used for every decode in this class, so its settings
     * decide whether a given reply decodes or falls into the failure paths.
     */
    val json: Json = AppJson.json

    /**
     * Callback form of retrieve: onResult receives the decoded response on a readable 2xx reply
     * and null on every failure path below.
     */
    override suspend fun retrieve(request: RetrieveUOMRequest, onResult: (RetrieveUOMResponse?) -> Unit) {
        // All four operations use this same path and differ only in the operation key, so which
        // server action runs depends on how SeldaroConfig resolves that key.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "RETRIEVE_PRODUCT_UOM")
        // Set just before the decoded value is handed over, so the catch block can tell a failure
        // in the request or decode apart from an exception thrown by the caller's own callback.
        var delivered = false
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            // The whole body is read as text whatever the status; unlike retrieveAsync, no size
            // cap is applied here.
            val text = response.bodyAsText()
            // Blankness is checked before the status, so a non-2xx reply with an empty body ends
            // here and is logged as an empty payload rather than as an HTTP error; either way the
            // callback gets null.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            // Example: a 404 with a JSON error body passes the blank check, lands here, and the
            // callback gets null with no error details, whereas retrieveAsync maps the same reply
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null, which is then
            // delivered on the success path; a body that doesn't fit the type throws and is caught
            // below, also giving null.
            val decoded = json.decodeFromString(RetrieveUOMResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; on the JVM the coroutine
            // CancellationException is this same java.util.concurrent type.
            if (t is CancellationException) throw t
            // Once the decoded value has been handed over, an exception from onResult belongs to
            // the caller and propagates out instead of producing a second, null callback.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            // Connection errors, timeouts and decode failures all end here as a logged null, so
            // callers can't tell the causes apart.
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve with the CREATE_PRODUCT_UOM key and CreateUOMResponse, including the
     * blank-before-status order and the delivered guard.
     */
    override suspend fun create(request: CreateUOMRequest, onResult: (CreateUOMResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "CREATE_PRODUCT_UOM")
        var delivered = false
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString(CreateUOMResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve with the UPDATE_PRODUCT_UOM key and UpdateUOMResponse.
     */
    override suspend fun update(request: UpdateUOMRequest, onResult: (UpdateUOMResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "UPDATE_PRODUCT_UOM")
        var delivered = false
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString(UpdateUOMResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve with the DELETE_PRODUCT_UOM key and DeleteUOMResponse; a blank success
     * body yields null here too.
     */
    override suspend fun delete(request: DeleteUOMRequest, onResult: (DeleteUOMResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "DELETE_PRODUCT_UOM")
        var delivered = false
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString(DeleteUOMResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /** Retrieve as `Result<RetrieveUOMResponse>` with a typed [ApiError] on failure. */
    suspend fun retrieveAsync(request: RetrieveUOMRequest): Result<RetrieveUOMResponse> =
        try {
            // The endpoint lookup sits inside the try, so a failure while resolving it becomes a
            // failed Result instead of escaping to the caller.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "RETRIEVE_PRODUCT_UOM")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val status = response.status.value
            // readCappedResponseBody returns a Result; getOrElse is inline, so this return leaves
            // retrieveAsync directly with the helper's own failure value.
            val text = readCappedResponseBody(response, TAG, "retrieve").getOrElse {
                return Result.failure(it)
            }
            // Status is checked before blankness, the reverse of the callback form, so a non-2xx
            // reply with an empty body still reaches apiErrorForErrorBody with its status code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Example: a 200 with an empty body fails as ApiError.Server with code empty_response
            // and status 200.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The serializer here is not nullable, so a literal null body, which the callback
                // form delivers as null, fails with decode_error instead.
                val decoded = json.decodeFromString(RetrieveUOMResponse.serializer(), text)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            // The exception's message is used when present and a fixed text otherwise; the
            // exception itself is kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            // Connection-level I/O failures become ApiError.Network with code network_error,
            // keeping the exception as the cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last resort: anything not matched above, including Errors from decoding, becomes
            // ApiError.Network with code network_error.
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    /** Create as `Result<CreateUOMResponse>` with a typed [ApiError] on failure. */
    suspend fun createAsync(request: CreateUOMRequest): Result<CreateUOMResponse> =
        try {
            // Same steps as retrieveAsync with the CREATE_PRODUCT_UOM key; status is read once up
            // front so every failure below reports it.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "CREATE_PRODUCT_UOM")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val status = response.status.value
            // A capped-read failure is returned unchanged, so its ApiError comes from
            // readCappedResponseBody rather than from this method.
            val text = readCappedResponseBody(response, TAG, "create").getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A 2xx body that doesn't decode as CreateUOMResponse fails as decode_error
                // carrying the 2xx status.
                val decoded = json.decodeFromString(CreateUOMResponse.serializer(), text)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    /** Update as `Result<UpdateUOMResponse>` with a typed [ApiError] on failure. */
    suspend fun updateAsync(request: UpdateUOMRequest): Result<UpdateUOMResponse> =
        try {
            // Same steps as retrieveAsync with the UPDATE_PRODUCT_UOM key and UpdateUOMResponse.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "UPDATE_PRODUCT_UOM")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val status = response.status.value
            val text = readCappedResponseBody(response, TAG, "update").getOrElse {
                return Result.failure(it)
            }
            // Example: a 409 with a JSON error body fails here via apiErrorForErrorBody(409, text)
            // before any decode is tried.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(UpdateUOMResponse.serializer(), text)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    /** Delete as `Result<DeleteUOMResponse>` with a typed [ApiError] on failure. */
    suspend fun deleteAsync(request: DeleteUOMRequest): Result<DeleteUOMResponse> =
        try {
            // Same steps as retrieveAsync with the DELETE_PRODUCT_UOM key; a delete that returns
            // 2xx with an empty body is reported as empty_response, not as success.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/uom/", "DELETE_PRODUCT_UOM")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json); setBody(request)
            }
            val status = response.status.value
            val text = readCappedResponseBody(response, TAG, "delete").getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(DeleteUOMResponse.serializer(), text)
                SeldaroLogger.d(TAG, "delete: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation raised during decoding is rethrown before the general Exception
                // branch can turn it into decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Reports failures that none of the more specific branches above matched, keeping the
            // original Throwable as the cause.
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }

    companion object {
        /**
         * Tag passed to every log call and to the shared body and error helpers.
         */
        private const val TAG = "UOMNetwork"
        /**
         * Resolves the instance from Koin, so it throws unless a UOMNetwork definition is
         * registered; whether repeated calls return one instance depends on that registration.
         */
        fun shared(): UOMNetwork = SeldaroKoin.get<UOMNetwork>()
    }
}

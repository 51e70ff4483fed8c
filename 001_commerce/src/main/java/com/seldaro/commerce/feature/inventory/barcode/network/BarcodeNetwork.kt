/*
 * Sends barcode create, update, retrieve and delete calls to the inventory REST API in two styles
 * that build the same request. Every call gets its endpoint from SeldaroConfig using one base path
 * plus an operation name. It then attaches a fresh Idempotency-Key header and POSTs the request
 * object as JSON through seldaroClient. The four callback methods pass the decoded body or null to
 * onResult and log why a null was produced. The four Async methods return a Result whose failure
 * carries an ApiError (Server, Timeout or Network) built from the status, the body or the thrown
 * exception. Both styles rethrow coroutine cancellation rather than turning it into a result.
 */
package com.seldaro.commerce.feature.inventory.barcode.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeResponse
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeResponse
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeResponse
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The Async methods are not marked override, so they are not part of IBarcodeNetwork, and callers
 * must hold the concrete type to reach them.
 */
class BarcodeNetwork : BaseNetwork(), IBarcodeNetwork {

    companion object {
        // Resolves the instance from the Koin root scope.
        fun shared(): BarcodeNetwork {
            // getKoin fails if Koin has not been started, and get fails if no BarcodeNetwork
            // definition is registered. Whether a new or a reused instance comes back depends on
            // how that definition was declared.
            val koin = KoinPlatform.getKoin()
            return koin.get<BarcodeNetwork>()
        }
    }

    /**
     * Only the Async methods decode with this field; the callback methods use decoder, so changing
     * this assignment affects only the Async path.
     */
    val json: Json = AppJson.json

    /**
     * Order of checks: a blank body is rejected before the status is looked at. So a 404 with an
     * empty body leaves through the blank branch, and a 404 with a JSON body leaves through the
     * status branch. Both end in onResult(null), so the caller cannot tell them apart.
     */
    override suspend fun create(request: CreateBarcodeRequest, onResult: (CreateBarcodeResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "CREATE_PRODUCT_Barcode")
        // Set just before the successful onResult. getOrElse reads it to tell an exception thrown
        // by the caller's callback, which is rethrown, from a request or decode failure, which
        // becomes onResult(null).
        var callbackInvoked = false
        // runCatching catches every Throwable, including cancellation from the suspending request,
        // so getOrElse must rethrow that case itself.
        runCatching {
            // A new key per call: sending the same request through two calls uses two different
            // keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            // Blank means empty or whitespace only, for example a body of a few spaces and a
            // newline; such a body never reaches the decoder.
            if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "create: null response or payload")
                onResult(null)
                // Leaves the runCatching block as a success, so getOrElse does not run for this
                // path.
                return@runCatching
            }
            SeldaroLogger.d("BarcodeNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            // The nullable target type lets a body that is the JSON literal null decode to null,
            // which then reaches onResult looking like a failure. Malformed JSON throws instead
            // and goes to getOrElse.
            val decoded = decoder.decodeFromString<CreateBarcodeResponse?>(responseText)
            callbackInvoked = true
            onResult(decoded)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            if (callbackInvoked) throw error
            // Cancellation was rethrown just above so the coroutine can stop. An error thrown by
            // the callback itself is rethrown too. Every other failure ends here and reaches the
            // caller only as null.
            SeldaroLogger.e("BarcodeNetwork", "create failed: ${error.message}", error)
            // Failure route for errors in URL lookup, the request, the body read and decoding.
            // They are logged together with the throwable, but only null reaches the caller.
            onResult(null)
        }
    }

    /**
     * Mirrors create step for step, differing only in operation name, response type, log text and
     * the flag's name.
     */
    override suspend fun update(request: UpdateBarcodeRequest, onResult: (UpdateBarcodeResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "UPDATE_PRODUCT_Barcode")
        // Plays the same role as callbackInvoked in create: once true, a later exception came from
        // onResult and is rethrown.
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "update: null response or payload")
                onResult(null)
                return@runCatching
            }
            SeldaroLogger.d("BarcodeNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            val decoded = decoder.decodeFromString<UpdateBarcodeResponse?>(responseText)
            delivered = true
            onResult(decoded)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            if (delivered) throw error
            SeldaroLogger.e("BarcodeNetwork", "update failed: ${error.message}", error)
            onResult(null)
        }
    }

    /**
     * Same flow and null rules as create. A non-2xx status, a blank body or a thrown failure all
     * produce onResult(null).
     */
    override suspend fun retrieve(request: RetrieveBarcodeRequest, onResult: (RetrieveBarcodeResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "RETRIEVE_PRODUCT_Barcode")
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "retrieve: null response or payload")
                onResult(null)
                return@runCatching
            }
            SeldaroLogger.d("BarcodeNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            val decoded = decoder.decodeFromString<RetrieveBarcodeResponse?>(responseText)
            delivered = true
            onResult(decoded)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            if (delivered) throw error
            SeldaroLogger.e("BarcodeNetwork", "retrieve failed: ${error.message}", error)
            onResult(null)
        }
    }

    /**
     * Same flow and null rules as create, with the delete operation name and DeleteBarcodeResponse
     * as the decoded type.
     */
    override suspend fun delete(request: DeleteBarcodeRequest, onResult: (DeleteBarcodeResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "DELETE_PRODUCT_Barcode")
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "delete: null response or payload")
                onResult(null)
                return@runCatching
            }
            SeldaroLogger.d("BarcodeNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            val decoded = decoder.decodeFromString<DeleteBarcodeResponse?>(responseText)
            delivered = true
            onResult(decoded)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            if (delivered) throw error
            SeldaroLogger.e("BarcodeNetwork", "delete failed: ${error.message}", error)
            onResult(null)
        }
    }
    /**
     * Returns a Result instead of calling back. Unlike create, it checks the status before
     * blankness and reads the body through readCappedResponseBody. Mapping: non-2xx gives
     * apiErrorForErrorBody(status, body); 2xx and blank gives Server empty_response; 2xx but
     * undecodable gives Server decode_error; thrown errors are classified by type in the outer
     * catch.
     */
    suspend fun createAsync(request: CreateBarcodeRequest): Result<CreateBarcodeResponse> {
        // Made before the try, so the key exists for the whole call. The key stays fixed for this
        // call, and calling the method again makes a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The endpoint lookup sits inside the try, so an exception from it is classified by
            // the outer catch like any request error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "CREATE_PRODUCT_Barcode")
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The return inside the lambda returns from createAsync itself. A failure from the
            // capped reader goes straight to the caller, skipping the status check and the outer
            // catch.
            val responseText = readCappedResponseBody(response, "BarcodeNetwork", "create").getOrElse { return Result.failure(it) }
            // Status comes first, so a 500 with an empty body becomes apiErrorForErrorBody(500,
            // "") rather than empty_response. Only 2xx responses reach the blank test.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "create: HTTP error (${response.status.value})")
                Result.failure(apiErrorForErrorBody(response.status.value, responseText))
            } else if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "create: blank response body")
                // The status recorded here is always a 2xx value, because this branch runs only
                // after isSuccess passed.
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            } else {
                try {
                    // The target type is non-null, so a 2xx body that is the literal null fails
                    // here and becomes decode_error, whereas the callback create passes that null
                    // on.
                    val decoded = json.decodeFromString<CreateBarcodeResponse>(responseText)
                    SeldaroLogger.d("BarcodeNetwork", "create: success")
                    Result.success(decoded)
                } catch (error: CancellationException) {
                    // CancellationException is an Exception, so without this arm the next catch
                    // would turn cancellation into decode_error. The rethrow then meets the outer
                    // catch, which rethrows it again.
                    throw error
                } catch (error: Exception) {
                    // Success HTTP status but body undecodable — a schema/contract mismatch, not HTTP failure.
                    val message = "Response could not be decoded: ${error.message}"
                    SeldaroLogger.e("BarcodeNetwork", "create: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(ApiError.Server(code = "decode_error", message = message, status = response.status.value))
                }
            }
        } catch (cause: Throwable) {
            // Reached by exceptions from the request and by cancellation rethrown above. An
            // exception takes the first arm whose type fits, so the order of arms decides its
            // error kind.
            when (cause) {
                is CancellationException -> throw cause // never swallow cooperative cancellation
                is ResponseException -> Result.failure(apiErrorForResponseException(cause, "BarcodeNetwork", "create"))
                is HttpRequestTimeoutException -> {
                    // This arm comes before the IOException arm, so a timeout keeps its own
                    // Timeout kind even where its type also extends IOException.
                    SeldaroLogger.e("BarcodeNetwork", "create timed out: ${cause.message}", cause)
                    // Uses a fixed message when the exception has none. No status is attached,
                    // because no response was read.
                    Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
                }
                is IOException -> {
                    SeldaroLogger.e("BarcodeNetwork", "create I/O error: ${cause.message}", cause)
                    // Connection and read failures get code network_error, the same code as the
                    // catch-all arm below, so only the message and the cause tell them apart.
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
                }
                else -> {
                    SeldaroLogger.e("BarcodeNetwork", "create failed: ${cause.message}", cause)
                    // The catch is on Throwable, so this arm also wraps Errors and any other
                    // unexpected exception as a Network failure.
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
                }
            }
        }
    }


    /**
     * Same structure and failure mapping as createAsync, with the update operation name. A change
     * to the mapping in one Async method has to be repeated in the other three to keep their
     * results alike.
     */
    suspend fun updateAsync(request: UpdateBarcodeRequest): Result<UpdateBarcodeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "UPDATE_PRODUCT_Barcode")
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // As in createAsync, a failed capped read returns from updateAsync at once, before any
            // status or blank check.
            val responseText = readCappedResponseBody(response, "BarcodeNetwork", "update").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "update: HTTP error (${response.status.value})")
                // A non-2xx status is always reported through apiErrorForErrorBody, even when the
                // body is blank.
                Result.failure(apiErrorForErrorBody(response.status.value, responseText))
            } else if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "update: blank response body")
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            } else {
                try {
                    val decoded = json.decodeFromString<UpdateBarcodeResponse>(responseText)
                    SeldaroLogger.d("BarcodeNetwork", "update: success")
                    Result.success(decoded)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Success HTTP status but body undecodable — a schema/contract mismatch, not HTTP failure.
                    val message = "Response could not be decoded: ${error.message}"
                    SeldaroLogger.e("BarcodeNetwork", "update: 2xx body failed to decode: ${error.message}", error)
                    // Keeps the 2xx status on the error, which separates a contract mismatch from
                    // an HTTP failure.
                    Result.failure(ApiError.Server(code = "decode_error", message = message, status = response.status.value))
                }
            }
        } catch (cause: Throwable) {
            when (cause) {
                is CancellationException -> throw cause // never swallow cooperative cancellation
                is ResponseException -> Result.failure(apiErrorForResponseException(cause, "BarcodeNetwork", "update"))
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("BarcodeNetwork", "update timed out: ${cause.message}", cause)
                    // Same Timeout mapping as createAsync; no status is available at this point.
                    Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
                }
                is IOException -> {
                    SeldaroLogger.e("BarcodeNetwork", "update I/O error: ${cause.message}", cause)
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
                }
                else -> {
                    SeldaroLogger.e("BarcodeNetwork", "update failed: ${cause.message}", cause)
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
                }
            }
        }
    }


    /**
     * Same structure and failure mapping as createAsync, with the retrieve operation name and
     * RetrieveBarcodeResponse as the decoded type.
     */
    suspend fun retrieveAsync(request: RetrieveBarcodeRequest): Result<RetrieveBarcodeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "RETRIEVE_PRODUCT_Barcode")
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // A failure from the capped reader ends retrieveAsync here and skips the outer catch.
            val responseText = readCappedResponseBody(response, "BarcodeNetwork", "retrieve").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "retrieve: HTTP error (${response.status.value})")
                Result.failure(apiErrorForErrorBody(response.status.value, responseText))
            } else if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "retrieve: blank response body")
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            } else {
                try {
                    // Non-null decoding: a 2xx body that is the literal null becomes decode_error
                    // rather than a null success.
                    val decoded = json.decodeFromString<RetrieveBarcodeResponse>(responseText)
                    SeldaroLogger.d("BarcodeNetwork", "retrieve: success")
                    Result.success(decoded)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Success HTTP status but body undecodable — a schema/contract mismatch, not HTTP failure.
                    val message = "Response could not be decoded: ${error.message}"
                    SeldaroLogger.e("BarcodeNetwork", "retrieve: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(ApiError.Server(code = "decode_error", message = message, status = response.status.value))
                }
            }
        } catch (cause: Throwable) {
            // Same arm order as createAsync. Cancellation is rethrown first, and Timeout is
            // matched before IOException.
            when (cause) {
                is CancellationException -> throw cause // never swallow cooperative cancellation
                is ResponseException -> Result.failure(apiErrorForResponseException(cause, "BarcodeNetwork", "retrieve"))
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("BarcodeNetwork", "retrieve timed out: ${cause.message}", cause)
                    Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
                }
                is IOException -> {
                    SeldaroLogger.e("BarcodeNetwork", "retrieve I/O error: ${cause.message}", cause)
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
                }
                else -> {
                    SeldaroLogger.e("BarcodeNetwork", "retrieve failed: ${cause.message}", cause)
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
                }
            }
        }
    }


    /**
     * Same structure and failure mapping as createAsync, with the delete operation name and
     * DeleteBarcodeResponse as the decoded type.
     */
    suspend fun deleteAsync(request: DeleteBarcodeRequest): Result<DeleteBarcodeResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/Barcode/", "DELETE_PRODUCT_Barcode")
            val response: HttpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Returns from deleteAsync directly when the capped read fails, so the status is never
            // examined for that response.
            val responseText = readCappedResponseBody(response, "BarcodeNetwork", "delete").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BarcodeNetwork", "delete: HTTP error (${response.status.value})")
                // For example, a 404 with a JSON error body goes to apiErrorForErrorBody(404,
                // body) here. The callback delete would have produced null for the same response.
                Result.failure(apiErrorForErrorBody(response.status.value, responseText))
            } else if (responseText.isBlank()) {
                SeldaroLogger.e("BarcodeNetwork", "delete: blank response body")
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value))
            } else {
                try {
                    // Decoding runs only for a 2xx status with a non-blank body; any exception it
                    // throws besides cancellation becomes decode_error.
                    val decoded = json.decodeFromString<DeleteBarcodeResponse>(responseText)
                    SeldaroLogger.d("BarcodeNetwork", "delete: success")
                    Result.success(decoded)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Success HTTP status but body undecodable — a schema/contract mismatch, not HTTP failure.
                    val message = "Response could not be decoded: ${error.message}"
                    SeldaroLogger.e("BarcodeNetwork", "delete: 2xx body failed to decode: ${error.message}", error)
                    Result.failure(ApiError.Server(code = "decode_error", message = message, status = response.status.value))
                }
            }
        } catch (cause: Throwable) {
            // Classifies exceptions thrown from the request in the same order as the other Async
            // methods. Cancellation always propagates to the caller's coroutine.
            when (cause) {
                is CancellationException -> throw cause // never swallow cooperative cancellation
                is ResponseException -> Result.failure(apiErrorForResponseException(cause, "BarcodeNetwork", "delete"))
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("BarcodeNetwork", "delete timed out: ${cause.message}", cause)
                    Result.failure(ApiError.Timeout(message = cause.message ?: "Request timed out", cause = cause))
                }
                is IOException -> {
                    SeldaroLogger.e("BarcodeNetwork", "delete I/O error: ${cause.message}", cause)
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network I/O error", cause = cause))
                }
                else -> {
                    SeldaroLogger.e("BarcodeNetwork", "delete failed: ${cause.message}", cause)
                    // Fallback for any throwable not matched above; its message defaults to a
                    // fixed text when the exception has none.
                    Result.failure(ApiError.Network(code = "network_error", message = cause.message ?: "Network request failed", cause = cause))
                }
            }
        }
    }

}

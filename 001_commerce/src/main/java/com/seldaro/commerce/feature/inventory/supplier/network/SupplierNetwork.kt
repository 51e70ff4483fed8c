/*
 * Sends supplier get, create, update and delete calls to the server as JSON POST requests through
 * the shared seldaroClient, and decodes the typed responses. Each operation has two entry points:
 * a callback form that reports every handled failure as onResult(null), and an Async form that
 * returns a Result whose failure carries an ApiError for HTTP, empty-body, decode, timeout or I/O
 * problems. Both forms get the endpoint from SeldaroConfig with one shared path and an action
 * string, attach a newly generated Idempotency-Key header, and decode with getDecoder from
 * BaseNetwork. Every method rethrows coroutine cancellation instead of turning it into a result.
 */
package com.seldaro.commerce.feature.inventory.supplier.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierResponse
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierResponse
import com.seldaro.core.log.SeldaroLogger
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
import kotlinx.serialization.builtins.nullable
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Implements the four callback methods of ISupplierNetwork and adds the Result-returning Async
 * variants. It declares no fields, so concurrent calls share only what BaseNetwork, SeldaroConfig
 * and seldaroClient hold.
 */
class SupplierNetwork : BaseNetwork(), ISupplierNetwork {

    /**
     * Callback form of the "get" action. The checks run in this order: a blank body gives null
     * whatever the status, then a non-2xx status gives null, then the body is decoded with a
     * nullable serializer. For example, a 204 with an empty body ends in the blank branch, and a
     * 200 whose body is the JSON literal null decodes to null and reaches onResult through the
     * success path.
     */
    override suspend fun retrieve(request: RetrieveSupplierRequest, onResult: (RetrieveSupplierResponse?) -> Unit) {
        // Only the action string ("get" here, "create", "update" and "delete" in the sibling
        // methods) tells the four operations apart. They share the path and the POST verb.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "get")
        // Set only after decoding succeeds, just before the result is handed to onResult. The
        // catch block reads it to tell a failed request or decode apart from an exception thrown
        // inside onResult.
        var delivered = false
        try {
            // A new key is generated on every call, so calling retrieve twice with the same
            // request sends two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text before the status is checked. For error responses its
            // content is then discarded, and only the status code is logged.
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "retrieve: null response or payload")
                onResult(null)
            } else {
                // Reached only with a non-blank body. The early return leaves the try without
                // setting delivered.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("SupplierNetwork", "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                SeldaroLogger.d("SupplierNetwork", "retrieve: success")
                // If decoding throws, it does so before delivered is set, so the catch block logs
                // the message and reports onResult(null).
                val parsed = getDecoder().decodeFromString(RetrieveSupplierResponse.serializer().nullable, body)
                delivered = true
                onResult(parsed)
            }
        } catch (t: Throwable) {
            // This is rethrown so that coroutine cancellation is not reported as a null result.
            // Anything thrown by onResult itself after a decoded result is rethrown too, so
            // onResult is not called a second time with null.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("SupplierNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same sequence as retrieve, with the "create" action and CreateSupplierResponse. A 409 with a
     * JSON error body, for instance, ends as onResult(null), and only the status code 409 is
     * logged.
     */
    override suspend fun create(request: CreateSupplierRequest, onResult: (CreateSupplierResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "create")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            // Blankness is tested before the status, so a 500 with an empty body logs the "null
            // response or payload" message, not the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "create: null response or payload")
                onResult(null)
            } else {
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("SupplierNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                SeldaroLogger.d("SupplierNetwork", "create: success")
                // The nullable serializer lets a literal null body count as a successful decode
                // and sets delivered.
                val parsed = getDecoder().decodeFromString(CreateSupplierResponse.serializer().nullable, body)
                delivered = true
                onResult(parsed)
            }
        } catch (t: Throwable) {
            // Same guards as retrieve: cancellation, and exceptions thrown by onResult after a
            // decoded result, propagate to the caller of create.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("SupplierNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same sequence as retrieve, with the "update" action and UpdateSupplierResponse.
     */
    override suspend fun update(request: UpdateSupplierRequest, onResult: (UpdateSupplierResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "update")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "update: null response or payload")
                onResult(null)
            } else {
                // Any status outside 200..299 stops here, including redirects that reach this
                // point with a body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("SupplierNetwork", "update: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                SeldaroLogger.d("SupplierNetwork", "update: success")
                val parsed = getDecoder().decodeFromString(UpdateSupplierResponse.serializer().nullable, body)
                delivered = true
                onResult(parsed)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // An exception from onResult after a decoded update result is rethrown, not turned
            // into a second call with null.
            if (delivered) throw t
            SeldaroLogger.e("SupplierNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same sequence as retrieve, with the "delete" action and DeleteSupplierResponse.
     */
    override suspend fun delete(request: DeleteSupplierRequest, onResult: (DeleteSupplierResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "delete")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()

            // A successful delete that answers with an empty body, such as a 204, lands here and
            // yields onResult(null), the same value a failure produces.
            if (body.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "delete: null response or payload")
                onResult(null)
            } else {
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("SupplierNetwork", "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                SeldaroLogger.d("SupplierNetwork", "delete: success")
                val parsed = getDecoder().decodeFromString(DeleteSupplierResponse.serializer().nullable, body)
                delivered = true
                // parsed may itself be null when the server body is the JSON literal null.
                onResult(parsed)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("SupplierNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Typed-result sibling of [retrieve]. Failures surface as [ApiError] in a
     * [Result] rather than collapsing to `null`.
     */
    suspend fun retrieveAsync(request: RetrieveSupplierRequest): Result<RetrieveSupplierResponse> {
        // Created before the try, so an exception from IdempotencyKey.fresh or getDecoder reaches
        // the caller directly instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            // The endpoint lookup sits inside the try, so an exception from SeldaroConfig ends in
            // the catch-all branch as a network_error.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "get")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read before the body so that every later ApiError built here, including the decode
            // failure, carries the HTTP status.
            val status = response.status.value
            // The helper returns the body wrapped in a Result. Its failure is passed on unchanged,
            // so the caller sees the error that readCappedResponseBody built.
            val bodyResult = readCappedResponseBody(response, "SupplierNetwork", "retrieve")
            // The return inside let leaves retrieveAsync itself, because let is inline. So
            // getOrThrow on the next line runs only on success and does not throw.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val text = bodyResult.getOrThrow()
            // Status is checked before blankness, the reverse of the callback form. A 404 with an
            // empty body becomes apiErrorForErrorBody(404, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SupplierNetwork", "retrieve: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Only 2xx responses reach this check. For example, a 204 with no body returns
            // ApiError.Server with code empty_response and status 204.
            if (text.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "retrieve: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }
            try {
                // This serializer is not nullable, unlike the callback form, so a body holding
                // only the JSON literal null fails here and becomes decode_error.
                val parsed = decoder.decodeFromString(RetrieveSupplierResponse.serializer(), text)
                SeldaroLogger.d("SupplierNetwork", "retrieve: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SupplierNetwork", "retrieve: 2xx body failed to decode: ${e.message}", e)
                // Only 2xx responses with a non-blank body reach this point. The status recorded
                // earlier and the decoder's message go into the error.
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = status))
            }
        } catch (e: CancellationException) {
            // Placed first because the later branches, the Throwable one above all, would also
            // match cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "SupplierNetwork", "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("SupplierNetwork", "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("SupplierNetwork", "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Typed-result sibling of [create]. Failures surface as [ApiError] in a
     * [Result] rather than collapsing to `null`.
     */
    suspend fun createAsync(request: CreateSupplierRequest): Result<CreateSupplierResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "create")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, "SupplierNetwork", "create")
            // Returning the helper's failure as is keeps its error type; it is not wrapped in
            // another ApiError here.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val text = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SupplierNetwork", "create: HTTP error ($status)")
                // The raw error text and status go to apiErrorForErrorBody, which decides the
                // ApiError type for the caller.
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "create: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }
            try {
                val parsed = decoder.decodeFromString(CreateSupplierResponse.serializer(), text)
                SeldaroLogger.d("SupplierNetwork", "create: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SupplierNetwork", "create: 2xx body failed to decode: ${e.message}", e)
                // The decoder's exception message is placed in the ApiError message. The exception
                // itself is only logged, not attached as a cause.
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The shared helper logs and maps the exception, which is why no log call appears in
            // this branch.
            Result.failure(apiErrorForResponseException(e, "SupplierNetwork", "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("SupplierNetwork", "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("SupplierNetwork", "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "create failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Typed-result sibling of [update]. Failures surface as [ApiError] in a
     * [Result] rather than collapsing to `null`.
     */
    suspend fun updateAsync(request: UpdateSupplierRequest): Result<UpdateSupplierResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "update")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The status was read on the line above, so it is still available if reading the body
            // fails.
            val bodyResult = readCappedResponseBody(response, "SupplierNetwork", "update")
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val text = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SupplierNetwork", "update: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "update: blank response body")
                // An update that succeeds with an empty body is reported as a failure with code
                // empty_response, while the status stays a 2xx value.
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }
            try {
                val parsed = decoder.decodeFromString(UpdateSupplierResponse.serializer(), text)
                SeldaroLogger.d("SupplierNetwork", "update: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SupplierNetwork", "update: 2xx body failed to decode: ${e.message}", e)
                // A 2xx update whose body does not match UpdateSupplierResponse becomes
                // decode_error, even though the server reported success.
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "SupplierNetwork", "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("SupplierNetwork", "update timed out: ${e.message}", e)
            // The exception is kept as the cause, so callers can inspect the original timeout.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("SupplierNetwork", "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "update failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Typed-result sibling of [delete]. Failures surface as [ApiError] in a
     * [Result] rather than collapsing to `null`.
     */
    suspend fun deleteAsync(request: DeleteSupplierRequest): Result<DeleteSupplierResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/supplier/", "delete")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, "SupplierNetwork", "delete")
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val text = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SupplierNetwork", "delete: HTTP error ($status)")
                // The error body is passed on unchanged, so any structured error the server sends
                // for delete reaches apiErrorForErrorBody.
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e("SupplierNetwork", "delete: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }
            try {
                val parsed = decoder.decodeFromString(DeleteSupplierResponse.serializer(), text)
                SeldaroLogger.d("SupplierNetwork", "delete: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SupplierNetwork", "delete: 2xx body failed to decode: ${e.message}", e)
                // Reached only for a non-blank 2xx body that DeleteSupplierResponse cannot decode.
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "SupplierNetwork", "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("SupplierNetwork", "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("SupplierNetwork", "delete I/O error: ${e.message}", e)
            // I/O failures keep the exception as the cause, next to the fixed network_error code.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e("SupplierNetwork", "delete failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Access to the DI-bound singleton.
     */
    companion object {
        /**
         * Resolved on each call by the concrete type SupplierNetwork, not by ISupplierNetwork.
         * Whether every call returns the same instance depends on how that binding is declared in
         * SeldaroKoin.
         */
        fun shared(): SupplierNetwork = SeldaroKoin.get<SupplierNetwork>()
    }
}

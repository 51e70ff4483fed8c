/*
 * Sends warehouse create, update, delete, single-fetch and list calls to the REST backend as JSON
 * POSTs. Each call goes to an action under the `/api/warehouse/` prefix resolved by SeldaroConfig
 * and carries a newly generated Idempotency-Key header. The IWarehouseNetwork overrides report
 * through a nullable callback and fold every failure into null. The *Async methods return a Result
 * whose failure is an ApiError that separates HTTP status, empty body, decode, timeout and I/O
 * failures. Both families rethrow coroutine cancellation instead of reporting it, and the
 * companion hands out the instance registered in Koin.
 */
package com.seldaro.commerce.feature.inventory.warehouse.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.DeleteWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehouseResponse
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesRequest
import com.seldaro.core.feature.inventory.warehouse.network.RetrieveWarehousesResponse
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouse.network.UpdateWarehouseResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Keeps no per-request state of its own; its only field is the shared Json decoder, so the methods
 * pass everything they need through locals.
 */
class WarehouseNetwork : BaseNetwork(), IWarehouseNetwork {

    /**
     * Used only by the *Async methods; the callback methods decode through getDecoder() from
     * BaseNetwork instead, so changing this field affects only the Result-returning family.
     */
    private val json: Json = AppJson.json

    /**
     * Calls onResult with the decoded body, or with null when the body is blank, the status is not
     * 2xx, decoding fails or the request throws. Blankness is tested before the status, so a 500
     * with an empty body and a 201 with an empty body both end in null, and neither logs its
     * status code.
     */
    override suspend fun create(request: CreateWarehouseRequest, onResult: (CreateWarehouseResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "create")
        // Set just before the decoded value is handed to onResult. The catch block uses it to
        // rethrow an exception raised by the caller's own callback instead of answering that
        // exception with a second onResult(null).
        var delivered = false
        try {
            // A new IdempotencyKey.fresh() call is made on every invocation; nothing here stores
            // or reuses a key between calls.
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text with no size limit, unlike the *Async methods, which go
            // through readCappedResponseBody.
            val response = httpResponse.bodyAsText()

            if (response.isBlank()) {
                SeldaroLogger.e("WarehouseNetwork", "create: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WarehouseNetwork", "create: success")
                // Only 2xx replies are decoded. A non-blank error body, such as a 404 carrying a
                // JSON message, is dropped after the status is logged, so the callback cannot tell
                // it apart from a timeout or a decode failure.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("WarehouseNetwork", "create: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    // The nullable serializer lets a literal JSON null body decode to null instead
                    // of throwing, so onResult(null) can also mean a 2xx reply of null. Malformed
                    // JSON throws here, before delivered is set, and ends in the catch as a null
                    // result.
                    val data: CreateWarehouseResponse? = getDecoder().decodeFromString(CreateWarehouseResponse.serializer().nullable, response)
                    delivered = true
                    onResult(data)
                }
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown first, so the coroutine stops without calling onResult. On
            // the JVM, kotlinx's CancellationException is this same java.util.concurrent type.
            if (t is CancellationException) throw t
            // A failure thrown from inside the successful onResult call propagates to the caller
            // instead of being logged as a failed create.
            if (delivered) throw t
            SeldaroLogger.e("WarehouseNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create() against the update action: every failure path ends in onResult(null),
     * and only a decoded 2xx body reaches onResult with a value.
     */
    override suspend fun update(request: UpdateWarehouseRequest, onResult: (UpdateWarehouseResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "update")
        // Guards only the decoded path. An exception thrown by the caller's callback after this
        // flag is set escapes update() instead of being turned into null.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status is checked, so even an error response is read in
            // full without a cap.
            val response = httpResponse.bodyAsText()

            if (response.isBlank()) {
                SeldaroLogger.e("WarehouseNetwork", "update: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WarehouseNetwork", "update: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("WarehouseNetwork", "update: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    // A decode exception here is caught below and logged as "update failed" with
                    // the decoder's message, then reported as null.
                    val data: UpdateWarehouseResponse? = getDecoder().decodeFromString(UpdateWarehouseResponse.serializer().nullable, response)
                    delivered = true
                    onResult(data)
                }
            }
        } catch (t: Throwable) {
            // Must stay ahead of the generic handling below so cancellation never reaches the
            // logging and the null callback.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("WarehouseNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Posts to the delete action. The callback receives a DeleteWarehouseResponse only when the
     * server returns a 2xx reply with a non-blank JSON body; an empty 200 or 204 is reported as
     * null.
     */
    override suspend fun delete(request: DeleteWarehouseRequest, onResult: (DeleteWarehouseResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "delete")
        // Distinguishes an exception thrown by onResult(data), which is rethrown, from request,
        // read or decode failures, which become onResult(null).
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = httpResponse.bodyAsText()

            if (response.isBlank()) {
                SeldaroLogger.e("WarehouseNetwork", "delete: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WarehouseNetwork", "delete: success")
                // A non-blank body with a non-2xx status, for example a 409, reaches this branch
                // and yields null; the body's content is not examined.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("WarehouseNetwork", "delete: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    // The nullable serializer lets a literal JSON null body reach onResult as null
                    // without an exception.
                    val data: DeleteWarehouseResponse? = getDecoder().decodeFromString(DeleteWarehouseResponse.serializer().nullable, response)
                    delivered = true
                    onResult(data)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Rethrows callback failures after a successful decode, so a caller's own exception is
            // not masked as a failed delete.
            if (delivered) throw t
            SeldaroLogger.e("WarehouseNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Fetches one warehouse through the "get" action, not one named "retrieve"; the flow otherwise
     * matches create(), including the null result on any failure.
     */
    override suspend fun retrieve(request: RetrieveWarehouseRequest, onResult: (RetrieveWarehouseResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "get")
        var delivered = false
        try {
            // Even this read-only call sends a newly generated Idempotency-Key, the same as the
            // writes.
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = httpResponse.bodyAsText()

            if (response.isBlank()) {
                SeldaroLogger.e("WarehouseNetwork", "retrieve: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WarehouseNetwork", "retrieve: success")
                // Tested after the blank check, so the status code is logged only when the error
                // reply has a body.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("WarehouseNetwork", "retrieve: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    // The decoder comes from BaseNetwork's getDecoder(), not the json field, so
                    // its settings are whatever that method supplies.
                    val data: RetrieveWarehouseResponse? = getDecoder().decodeFromString(RetrieveWarehouseResponse.serializer().nullable, response)
                    delivered = true
                    onResult(data)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A non-null delivery has already happened at this point, so the exception belongs to
            // the callback and is rethrown.
            if (delivered) throw t
            SeldaroLogger.e("WarehouseNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Posts the RetrieveWarehousesRequest to the list action and reports the decoded
     * RetrieveWarehousesResponse, or null on any failure, through onResult.
     */
    override suspend fun list(request: RetrieveWarehousesRequest, onResult: (RetrieveWarehousesResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "list")
        // Ensures an exception thrown inside onResult(data) is rethrown rather than followed by a
        // second onResult(null) call.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = httpResponse.bodyAsText()

            if (response.isBlank()) {
                SeldaroLogger.e("WarehouseNetwork", "list: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WarehouseNetwork", "list: success")
                // Error statuses with a body end here as null, so a caller cannot tell a rejected
                // request from a transport failure.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("WarehouseNetwork", "list: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    // Decoding a literal null succeeds and is passed on as null, the same value
                    // the failure paths report.
                    val data: RetrieveWarehousesResponse? = getDecoder().decodeFromString(RetrieveWarehousesResponse.serializer().nullable, response)
                    delivered = true
                    onResult(data)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Only reached for exceptions raised after the list has been handed to the callback.
            if (delivered) throw t
            SeldaroLogger.e("WarehouseNetwork", "list failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Create a warehouse, sending a fresh `Idempotency-Key` with the request.
     */
    suspend fun createAsync(request: CreateWarehouseRequest): Result<CreateWarehouseResponse> {
        // Each invocation calls IdempotencyKey.fresh() anew; nothing here stores or reuses a key
        // between calls.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val method = "create"
        try {
            // Resolved inside the try, so an exception from SeldaroConfig is returned through the
            // final Throwable handler as ApiError.Network instead of escaping to the caller.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "create")
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once and reused for the error mapping, the empty_response failure and the
            // decode_error failure below.
            val statusCode = httpResponse.status.value
            // Read the body through the size-capped reader before decoding.
            val rawBody = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            // A failure from readCappedResponseBody has already been returned unchanged by its
            // getOrElse. The status is checked before blankness, so a 503 with an empty body still
            // goes to apiErrorForErrorBody(503, body) rather than becoming empty_response.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            // Reached only for 2xx. A 204, which isSuccess accepts, fails here as empty_response
            // with status 204 instead of producing a value.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // Uses the non-nullable serializer, so a 2xx body of literal JSON null fails as
            // decode_error instead of becoming a null success.
            val success = try {
                val decoded = json.decodeFromString<CreateWarehouseResponse>(rawBody)
                SeldaroLogger.d(tag, "$method: success")
                decoded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An undecodable 2xx body is reported as a server error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
            return Result.success(success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Update a warehouse, sending a fresh `Idempotency-Key` with the request.
     */
    suspend fun updateAsync(request: UpdateWarehouseRequest): Result<UpdateWarehouseResponse> {
        // One key per call, created before the try. No retry happens inside this method.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val method = "update"
        try {
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "update")
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // Read the body through the size-capped reader before decoding.
            val rawBody = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            // Unlike update(), which drops the error body, this passes the status and body on so
            // the caller gets a typed failure. A 409 with a JSON error body becomes
            // apiErrorForErrorBody(409, that body).
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // The inner try returns decode failures directly from the function, so only a
            // successfully decoded value is assigned to success.
            val success = try {
                val decoded = json.decodeFromString<UpdateWarehouseResponse>(rawBody)
                SeldaroLogger.d(tag, "$method: success")
                decoded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An undecodable 2xx body is reported as a server error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                // The message embeds the decoder's exception text and keeps the 2xx status, so a
                // caller can see the server answered with success even though the reply could not
                // be read.
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
            return Result.success(success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // e.message can be null, hence the fallback text; the exception itself is kept as
            // cause.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Delete a warehouse, sending a fresh `Idempotency-Key` with the request.
     */
    suspend fun deleteAsync(request: DeleteWarehouseRequest): Result<DeleteWarehouseResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        // tag and method only feed log lines and are passed to readCappedResponseBody and
        // apiErrorForResponseException.
        val method = "delete"
        try {
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "delete")
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // Read the body through the size-capped reader before decoding.
            val rawBody = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            // Any 2xx delete reply still needs a non-blank body that decodes as
            // DeleteWarehouseResponse; an empty 200 or 204 counts as failure.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            val success = try {
                val decoded = json.decodeFromString<DeleteWarehouseResponse>(rawBody)
                SeldaroLogger.d(tag, "$method: success")
                decoded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An undecodable 2xx body is reported as a server error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                // The status kept here is the successful one, for example 200, even though the
                // result is a failure.
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
            return Result.success(success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Reported as ApiError.Timeout rather than Network, so callers can treat timeouts
            // separately.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Retrieve a single warehouse, sending a fresh `Idempotency-Key` with the request.
     */
    suspend fun retrieveAsync(request: RetrieveWarehouseRequest): Result<RetrieveWarehouseResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val method = "retrieve"
        try {
            // Uses the "get" action, the same endpoint retrieve() calls.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "get")
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // Read the body through the size-capped reader before decoding.
            val rawBody = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            val success = try {
                // Decoded with the json field from AppJson, while retrieve() decodes through
                // getDecoder(), so the two methods need not accept exactly the same bodies.
                val decoded = json.decodeFromString<RetrieveWarehouseResponse>(rawBody)
                SeldaroLogger.d(tag, "$method: success")
                decoded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An undecodable 2xx body is reported as a server error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
            return Result.success(success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // No log line is written in this branch; apiErrorForResponseException receives the tag
            // and method label.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * List warehouses, sending a fresh `Idempotency-Key` with the request.
     */
    suspend fun listAsync(request: RetrieveWarehousesRequest): Result<RetrieveWarehousesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseNetwork"
        val method = "list"
        try {
            // Posts a RetrieveWarehousesRequest to the list action; the reply must decode as a
            // RetrieveWarehousesResponse.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/", "list")
            val httpResponse: HttpResponse = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // Read the body through the size-capped reader before decoding.
            val rawBody = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            val success = try {
                // A reply that is valid JSON but the wrong shape throws here and is returned as
                // decode_error with the 2xx status.
                val decoded = json.decodeFromString<RetrieveWarehousesResponse>(rawBody)
                SeldaroLogger.d(tag, "$method: success")
                decoded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An undecodable 2xx body is reported as a server error.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
            return Result.success(success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Other I/O failures, such as a dropped connection, land here after timeouts have been
            // separated out above.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * shared() fails if Koin has not been started or holds no WarehouseNetwork definition. Whether
     * each call returns the same instance depends on how the module declares it.
     */
    companion object {
        /**
         * Resolves the shared [WarehouseNetwork] from Koin's root scope.
         */
        fun shared(): WarehouseNetwork = KoinPlatform.getKoin().get()
    }

}

/*
 * Wraps six warehouse stock endpoints and offers each in two styles. Every call is a JSON POST to
 * an action under /api/warehouse/stock/, carrying an Idempotency-Key header. The callback methods
 * implement IWarehouseStockNetwork: they read the body as text, turn a blank body, a non-2xx
 * status or a thrown error into onResult(null), and otherwise pass the decoded, possibly null,
 * response. The Async methods read the body through readCappedResponseBody and return a Result
 * whose failure is chosen by status, body content and exception type. Both styles always rethrow
 * CancellationException, and the companion returns the instance held by Koin.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.DeleteWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStockResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByProductRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksResponse
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.UpdateWarehouseStockResponse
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Warehouse stock REST calls. [create] posts a warehouse stock request and hands the
 * decoded response, or null on any failure, to a callback.
 */
class WarehouseStockNetwork : BaseNetwork(), IWarehouseStockNetwork {

    /**
     * Holds the same text as the companion constant; create, update and updateAsync log with it,
     * while the other methods pass the literal or a local tag.
     */
    private val TAG = "WarehouseStockNetwork"
    /**
     * Shared AppJson configuration that the Async methods use to decode 2xx bodies into non-null
     * response types; the callback methods decode through decoder or getDecoder() instead.
     */
    private val json = AppJson.json

    override suspend fun create(
        request: CreateWarehouseStockRequest,
        onResult: (CreateWarehouseStockResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try, so an exception while building it reaches the
        // caller instead of becoming onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create")
        // Becomes true only after decoding succeeds, so the catch can tell an exception thrown by
        // onResult itself, which it rethrows, from a request or decode failure, which it reports
        // as null.
        var delivered = false
        try {
            val response: HttpResponse = seldaroClient
                .post(url) {
                    contentType(ContentType.Application.Json)
                    // IdempotencyKey.fresh() is called on every invocation, so no key is kept
                    // between calls by this method.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }

            // The whole body is read as text before the status is examined, so both checks below
            // work on the same string.
            val bodyText = response.bodyAsText()
            // Blank is tested before the status, so a 500 with an empty body ends here with the
            // null-payload log, while a 500 with text reaches the HTTP branch below.
            if (bodyText.isBlank()) {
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
            // Decoding targets the nullable type, so a 2xx with a non-blank body can still hand
            // the callback null, and a decode exception lands in the catch while delivered is
            // still false.
            val decoded = decoder.decodeFromString<CreateWarehouseStockResponse?>(bodyText)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Rethrown so the coroutine stops instead of reporting a null result.
            if (t is CancellationException) throw t
            // Reached only when onResult(decoded) threw; rethrowing keeps the callback from being
            // invoked a second time with null.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Update stock for a product at a warehouse
     */
    override suspend fun update(
        request: UpdateWarehouseStockRequest,
        onResult: (UpdateWarehouseStockResponse?) -> Unit
    ) {
        // Same base path as create with the update action, also resolved outside the try.
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "update")
        var delivered = false
        try {
            val response: HttpResponse = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // A blank body, including whitespace only, short-circuits before the status is looked
            // at.
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")
            // Reached only with a non-blank body, so a non-2xx answer is logged with its code and
            // reported as null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable target, as in create; delivered flips only once the decode has returned.
            val data = decoder.decodeFromString<UpdateWarehouseStockResponse?>(text)
            delivered = true
            onResult(data)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // An exception coming out of onResult(data) propagates to the caller rather than
            // producing a second, null callback.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun delete(
        request: DeleteWarehouseStockRequest,
        onResult: (DeleteWarehouseStockResponse?) -> Unit
    ) {
        // The action name here is delete; the body carries the DeleteWarehouseStockRequest as
        // JSON.
        val path = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/stock/",
            "delete"
        )
        var delivered = false
        try {
            val response = seldaroClient.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // Read as text before the blank and status checks, in the same order as create.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("WarehouseStockNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The explicit nullable serializer gives the same nullable result as the reified calls
            // in create and update.
            val result = decoder.decodeFromString(DeleteWarehouseStockResponse.serializer().nullable, body)
            delivered = true
            onResult(result)
        } catch (e: Throwable) {
            // Cancellation must propagate; any other failure is reported as a null result.
            if (e is CancellationException) throw e
            // Rethrows a failure raised by onResult(result), so the callback is not called again
            // with null.
            if (delivered) throw e
            SeldaroLogger.e("WarehouseStockNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    // POSTs the request with a fresh Idempotency-Key header and passes the
    // decoded response, or null on any failure, to onResult.
    override suspend fun retrieve(
        request: RetrieveWarehouseStockRequest,
        onResult: (RetrieveWarehouseStockResponse?) -> Unit
    ) {
        // Retrieval also goes out as a POST with the request as the JSON body, under the action
        // name get.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
        var delivered = false
        try {
            // The key is taken into a local before the request is built; it is still fresh for
            // each call.
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = httpResponse.bodyAsText()

            if (bodyText.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "retrieve: success")
            // Uses an if/else instead of an early return: 2xx decodes and delivers, anything else
            // reports null, which gives the same outcomes as create.
            if (httpResponse.status.isSuccess()) {
                val body = decoder.decodeFromString(
                    RetrieveWarehouseStockResponse.serializer().nullable,
                    bodyText
                )
                delivered = true
                onResult(body)
            } else {
                SeldaroLogger.e(
                    "WarehouseStockNetwork",
                    "retrieve: HTTP ${httpResponse.status.value}"
                )
                onResult(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Only an exception thrown by onResult(body) takes this path, since delivered is set
            // right before that call.
            if (delivered) throw t
            SeldaroLogger.e("WarehouseStockNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts the request, decodes the stock response and reports it through the callback;
    // any failure other than cancellation is reported as null.
    override suspend fun listByWarehouse(
        request: RetrieveWarehouseStocksByWarehouseRequest,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit
    ) {
        // The action name is list-by-warehouse; like the other callback methods it is resolved
        // before the try.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // An empty list response still needs a non-blank body to get past this check.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("WarehouseStockNetwork", "listByWarehouse: success")
            if (response.status.isSuccess()) {
                // Decoded with getDecoder() rather than the decoder property used by the other
                // callback methods; the target stays nullable.
                val decoded = getDecoder().decodeFromString<RetrieveWarehouseStocksResponse?>(body)
                delivered = true
                onResult(decoded)
            } else {
                SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Rethrows what the callback threw after a successful decode, keeping the null report
            // for request and decode failures.
            if (delivered) throw t
            SeldaroLogger.e("WarehouseStockNetwork", "listByWarehouse failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts the request to the stock-by-product endpoint, decodes the reply and
    // passes the result (or null on any failure) to the callback.
    override suspend fun listByProduct(
        request: RetrieveWarehouseStocksByProductRequest,
        onResult: (RetrieveWarehouseStocksResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-product")

        var delivered = false
        // runCatching stands in for try/catch here; it is inline, so the returns inside the block
        // exit listByProduct itself, not just the lambda.
        runCatching {
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }

            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("WarehouseStockNetwork", "listByProduct: null response or payload")
                onResult(null)
                // Leaves listByProduct directly, so onFailure does not run after this null report.
                return
            }

            SeldaroLogger.d("WarehouseStockNetwork", "listByProduct: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WarehouseStockNetwork", "listByProduct: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result = decoder.decodeFromString(RetrieveWarehouseStocksResponse.serializer().nullable, payload)

            delivered = true
            // If this callback throws, runCatching captures it and onFailure sees delivered as
            // true.
            onResult(result)
        }.onFailure { ex ->
            if (ex is CancellationException) throw ex
            // Rethrows an exception that came out of onResult(result) instead of calling the
            // callback again.
            if (delivered) throw ex
            SeldaroLogger.e("WarehouseStockNetwork", "listByProduct failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    /**
     * Result form of create: the body is read first, then status, blankness and decoding decide
     * the outcome, and exceptions are mapped by type in the catches.
     */
    suspend fun createAsync(request: CreateWarehouseStockRequest): Result<CreateWarehouseStockResponse> {
        // Taken before the try, so an exception from IdempotencyKey.fresh() propagates to the
        // caller instead of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WarehouseStockNetwork"
        val method = "create"
        return try {
            // The endpoint is resolved inside the try, so an exception there is mapped by the
            // catches below.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is captured once and put into every ApiError built below.
            val code = response.status.value
            // readCappedResponseBody yields a Result; a failed read is returned unchanged through
            // onFailure, and only a successful read reaches the status, blank and decode checks.
            response.readCappedResponseBody(tag, method).fold(
                onSuccess = { raw ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, raw))
                    } else if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = code,
                            )
                        )
                    } else {
                        try {
                            // Decodes into the non-null response type, so a 2xx body that does not
                            // yield a full response ends in decode_error.
                            val decoded = json.decodeFromString(
                                CreateWarehouseStockResponse.serializer(),
                                raw
                            )
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = code,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (throwable: CancellationException) {
            // Listed first because the Throwable catch at the bottom would otherwise turn
            // cancellation into a failed Result.
            throw throwable
        } catch (throwable: ResponseException) {
            // A ResponseException raised by the client is mapped by apiErrorForResponseException,
            // which receives the tag and method name; no log is written in this branch.
            Result.failure(throwable.apiErrorForResponseException(tag, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // This catch sits ahead of IOException, so a timeout becomes ApiError.Timeout instead
            // of falling into the generic I/O branch.
            SeldaroLogger.e(tag, "$method timed out: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                )
            )
        } catch (throwable: IOException) {
            // Other I/O failures become ApiError.Network with code network_error, using a fixed
            // message when the exception has none.
            SeldaroLogger.e(tag, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            // Anything not matched above is also reported as network_error, with its own message
            // or a fixed fallback.
            SeldaroLogger.e(tag, "$method failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
    }

    /**
     * Same mapping as createAsync; the method name doubles as the endpoint action, so changing
     * method also changes the URL.
     */
    suspend fun updateAsync(request: UpdateWarehouseStockRequest): Result<UpdateWarehouseStockResponse> {
        val method = "update"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The URL is built inside the try, so a failure there is mapped like a request
            // failure.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", method)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed read is passed through by onFailure; a successful one is checked for
            // status, then blankness, then decoded.
            readCappedResponseBody(response, TAG, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                        // A non-2xx body, even an empty one, is interpreted by
                        // apiErrorForErrorBody together with the status code.
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            // The reified call decodes into the non-null
                            // UpdateWarehouseStockResponse.
                            val decoded = json.decodeFromString<UpdateWarehouseStockResponse>(body)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Unlike the timeout and I/O branches, this one writes no log of its own.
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
     * Wraps the work in IdempotencyKey.fresh().let, so the key is created once and in scope for
     * the try, and the value of let is the function's Result.
     */
    suspend fun deleteAsync(request: DeleteWarehouseStockRequest): Result<DeleteWarehouseStockResponse> {
        val tag = "WarehouseStockNetwork"
        val method = "delete"
        return IdempotencyKey.fresh().let { idemKey ->
            try {
                // Resolved inside the try, so an endpoint failure is mapped by the catches like a
                // request failure.
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "delete")
                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
                // The status code is stored for the error values; the read failure just below
                // leaves the let and the function through a non-local return.
                val httpCode = response.status.value
                // A failed body read is passed on as it is.
                val raw = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
                when {
                    // The when tests non-2xx first, then blank, then decodes, so a 503 with an
                    // empty body goes to apiErrorForErrorBody rather than to empty_response.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, raw))
                    }
                    // Only a 2xx reaches this branch; a whitespace-only body counts as blank.
                    raw.isBlank() -> {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = httpCode
                            )
                        )
                    }
                    else -> {
                        try {
                            // Non-null target, so a body that does not decode to a full response
                            // is reported as decode_error.
                            val data = json.decodeFromString<DeleteWarehouseStockResponse>(raw)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(data)
                        } catch (e: CancellationException) {
                            // Preserve cooperative cancellation — don't convert into a Result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = httpCode
                                )
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // Mapped through the extension form of apiErrorForResponseException, with the tag
                // and method name.
                Result.failure(e.apiErrorForResponseException(tag, method))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
                // Ahead of IOException for the same reason as in createAsync.
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (e: Throwable) {
                SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
            }
        }
    }

    /**
     * Posts a warehouse stock request, reads the response body and maps every
     * outcome, success or failure, to a [Result].
     */
    suspend fun retrieveAsync(request: RetrieveWarehouseStockRequest): Result<RetrieveWarehouseStockResponse> {
        // A fresh idempotency key for this call.
        val idempotencyKey = IdempotencyKey.fresh()
        // Local tag with the class name, used for every log line and error mapping in this method.
        val tag = "WarehouseStockNetwork"
        val method = "retrieve"
        return try {
            // The action name is get, matching the callback retrieve.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/stock/", "get")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The return inside getOrElse exits retrieveAsync directly and skips the catches, so a
            // read failure comes back unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // Example: a 401 with a JSON error body becomes apiErrorForErrorBody(401, body), and
            // the blank test is never reached.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Decoded with AppJson's json into the non-null response type.
                    val decoded = json.decodeFromString(RetrieveWarehouseStockResponse.serializer(), body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException is mapped here without a log line, unlike the three branches below
            // it.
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
     * Warehouse stock network calls. Listing by warehouse posts the request,
     * reads the body, and maps success, HTTP errors, decode errors and
     * transport failures to a Result.
     */
    suspend fun listByWarehouseAsync(request: RetrieveWarehouseStocksByWarehouseRequest): Result<RetrieveWarehouseStocksResponse> {
        // This local TAG shadows both the instance property and the companion constant, with the
        // same text.
        val TAG = "WarehouseStockNetwork"
        val method = "listByWarehouse"
        val idempotencyKey = IdempotencyKey.fresh()
        // runCatching wraps a block that itself returns a Result, which gives a nested Result;
        // getOrElse unwraps the inner one on success and maps the caught throwable on failure.
        return runCatching {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/warehouse/stock/", "list-by-warehouse")
            // The URL is resolved inside runCatching, so an exception there reaches the mapping in
            // getOrElse.
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured for every error built below, including decode_error on a 2xx.
            val statusCode = response.status.value
            // A failed body read is passed on as is, without logging or wrapping
            val body = response.readCappedResponseBody(TAG, method).getOrElse { return Result.failure(it) }

            when {
                // Non-2xx comes first, so an empty 500 body is passed to apiErrorForErrorBody and
                // is not reported as empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }

                // Only a 2xx with an empty or whitespace body lands here.
                body.isBlank() -> {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = statusCode
                        )
                    )
                }

                else -> try {
                    // The inner try handles decode exceptions itself, so they become decode_error
                    // and never reach getOrElse.
                    val decoded = json.decodeFromString(RetrieveWarehouseStocksResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown here, then captured by runCatching and rethrown again by the first
                    // branch of getOrElse.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            status = statusCode
                        )
                    )
                }
            }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> Result.failure(
                    apiErrorForResponseException(throwable, TAG, method)
                )
                is HttpRequestTimeoutException -> {
                    // The when tests its branches top down; timeout sits ahead of IOException so
                    // it keeps its own ApiError.Timeout.
                    SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Timeout(
                            message = throwable.message ?: "Request timed out",
                            cause = throwable
                        )
                    )
                }
                is IOException -> {
                    // I/O failures map to network_error with a fixed fallback message.
                    SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = throwable.message ?: "Network I/O error",
                            cause = throwable
                        )
                    )
                }
                else -> {
                    // Any other throwable is logged and reported as network_error as well.
                    SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = throwable.message ?: "Network request failed",
                            cause = throwable
                        )
                    )
                }
            }
        }
    }


  /*
   * Sends warehouse stock list requests over HTTP. The request function posts
   * the request, reads and decodes the reply, and maps every failure to a Result;
   * the companion object looks up a shared instance from the DI container.
   */
  suspend fun listByProductAsync(
    request: RetrieveWarehouseStocksByProductRequest
  ): Result<RetrieveWarehouseStocksResponse> {
    // Generated before the try, so the key is fixed for the single request this call sends.
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "WarehouseStockNetwork"
    // Here try is a statement: every path inside and every catch must return a value explicitly.
    try {
      val response = seldaroClient.post(
        SeldaroConfig.shared().getRestApiEndPointFor(
          "/api/warehouse/stock/",
          "list-by-product",
        ),
      ) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request) // ← pass whole object
      }
      val httpCode = response.status.value
      // The return inside getOrElse leaves the function before the catches, handing the read
      // failure back unchanged.
      val body =
        response.readCappedResponseBody(tag, "listByProduct").getOrElse { return Result.failure(it) }

      // Early returns test status, then blankness, then decode, in the same order as the
      // when-based methods.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "listByProduct: HTTP error ($httpCode)")
        return Result.failure(apiErrorForErrorBody(httpCode, body))
      }

      // Only reached for 2xx, so a 204 or 200 with no body becomes empty_response carrying that
      // status.
      if (body.isBlank()) {
        SeldaroLogger.e(tag, "listByProduct: blank response body")
        return Result.failure(
          ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
        )
      }

      // The decode has its own try, so a decode exception becomes decode_error and does not reach
      // the generic Throwable catch.
      return try {
        val result = json.decodeFromString(
          RetrieveWarehouseStocksResponse.serializer(),
          body,
        )
        SeldaroLogger.d(tag, "listByProduct: success")
        Result.success(result)
      } catch (err: CancellationException) {
        throw err
      } catch (err: Exception) {
        SeldaroLogger.e(tag, "listByProduct: 2xx body failed to decode: ${err.message}", err)
        Result.failure(
          ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${err.message}", status = httpCode),
        )
      }
    } catch (e: CancellationException) {
      // Rethrown before the Throwable catch, which would otherwise wrap it as network_error.
      throw e
    } catch (e: ResponseException) {
      // The literal method name listByProduct is passed on, as in every log line of this method.
      return Result.failure(apiErrorForResponseException(e, tag, "listByProduct"))
    } catch (e: HttpRequestTimeoutException) {
      // Placed before IOException so that a timeout is mapped to ApiError.Timeout.
      SeldaroLogger.e(tag, "listByProduct timed out: ${e.message}", e)
      return Result.failure(
        ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
      )
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "listByProduct I/O error: ${e.message}", e)
      return Result.failure(
        ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
      )
    } catch (t: Throwable) {
      SeldaroLogger.e(tag, "listByProduct failed: ${t.message}", t)
      return Result.failure(
        ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
      )
    }
  }

    /**
     * Holds the lookup of the instance registered in the DI container.
     */
    companion object {
        private const val TAG = "WarehouseStockNetwork"
    

    /**
     * Fetches the instance from the global Koin container; Koin has to be started and hold a
     * definition for this class, or the lookup throws.
     */
    fun shared(): WarehouseStockNetwork {
      val koin = KoinPlatform.getKoin()
      // The type argument is inferred from the return type, so the lookup asks for
      // WarehouseStockNetwork itself, not IWarehouseStockNetwork.
      return koin.get()
    }
  
    }
}

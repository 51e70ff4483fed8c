/*
 * Sends product retrieve, create, update, delete, blacklist and paginated-fetch requests to the
 * inventory REST API as JSON POSTs, then turns each reply into a callback value or a Result. Every
 * method resolves its endpoint from SeldaroConfig under the shared "/api/inventory/product/" path
 * plus an operation name, attaches a freshly generated Idempotency-Key header and reads the reply
 * body as text. The callback forms collapse HTTP, decode and transport failures to a null passed
 * to onResult. The *Async forms classify failures into ApiError values: error body,
 * empty_response, decode_error, Timeout and network_error. Both families share the json codec and
 * rethrow coroutine cancellation.
 */
package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.network.BacklistProductResponse
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Product network client: sends the request, reads the response and maps every failure to a Result
 * (the *Async forms) or to a null callback result (the callback forms).
 */
class ProductNetwork : IProductNetwork {

    // Shared JSON codec.
    val json: Json = AppJson.json

    /**
     * Posts a retrieve request and hands the decoded response to onResult. A blank body, a non-2xx
     * status, or any non-cancellation failure before delivery yields onResult(null) instead.
     */
    override suspend fun retrieve(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit,
    ) {
        // Resolved before the try, so an exception from the endpoint lookup propagates to the
        // caller rather than ending in onResult(null).
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")
        // Set only after a successful decode, just before the callback runs. The catch uses it to
        // tell an exception thrown by onResult itself from a request failure, so a callback that
        // already received a value is not called again with null.
        var delivered = false
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // Generated inside the method, so each invocation of retrieve, including a
                // caller's retry, sends a different key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // Blankness is checked before the status, so a 500 with an empty body is logged as a
            // null payload rather than as an HTTP error; both paths deliver null.
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")
            when (response.status.isSuccess()) {
                // A literal "null" payload decodes to a null response
                true -> {
                    // A 2xx body that is not valid JSON for this type throws here before delivered
                    // is set, so the catch below logs it and delivers null.
                    val decoded = json.decodeFromString<RetrieveProductResponse?>(payload)
                    delivered = true
                    onResult(decoded)
                }
                false -> {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so the coroutine can unwind instead of reporting a
            // cancelled call as a failed request.
            if (error is CancellationException) throw error
            // An exception escaping onResult after delivery goes back to the caller untouched.
            if (delivered) throw error
            SeldaroLogger.e(TAG, "retrieve failed: ${error.message}", error)
            onResult(null)
        }
    }

    companion object {
        const val TAG = "ProductNetwork"

        /**
         * Resolves the instance from SeldaroKoin rather than constructing one, so which object
         * callers get is decided by that container's registration.
         */
        fun shared(): ProductNetwork {
            return SeldaroKoin.get()
        }
    }

    // Posts product create and update requests to the inventory API and passes the decoded
    // response (or null on any failure) to a callback.
    override suspend fun create(request: CreateProductRequest, onResult: (CreateProductResponse?) -> Unit) {
        // Resolved before runCatching, so a lookup failure escapes to the caller instead of
        // producing onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "CREATE_PRODUCT")
        var delivered = false
        // runCatching is inline, so the return statements inside the block leave create itself.
        // onFailure then sees every throwable, including cancellation, which it rethrows before
        // any other handling.
        runCatching {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body that is the JSON literal null decode to null,
            // which is still delivered with delivered set. A malformed body throws here instead
            // and ends in onResult(null).
            val decoded = json.decodeFromString(CreateProductResponse.serializer().nullable, body)
            delivered = true
            onResult(decoded)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (delivered) throw error
            SeldaroLogger.e("ProductNetwork", "create failed: ${error.message}", error)
            onResult(null)
        }
    }

    /**
     * Same flow as create against UPDATE_PRODUCT: a blank body or non-2xx status gives null, a
     * decoded body (possibly null) is delivered once, and failures before delivery give null.
     */
    override suspend fun update(request: UpdateProductRequest, onResult: (UpdateProductResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
        var delivered = false
        runCatching {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A literal null body decodes to null here too; a shape mismatch throws before
            // delivered is set.
            val decoded = json.decodeFromString(UpdateProductResponse.serializer().nullable, body)
            delivered = true
            onResult(decoded)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            if (delivered) throw error
            SeldaroLogger.e("ProductNetwork", "update failed: ${error.message}", error)
            onResult(null)
        }
    }

    /**
     * Same flow as create against DELETE_PRODUCT. The endpoint is given through url() inside the
     * request builder rather than as the post argument.
     */
    override suspend fun delete(request: DeleteProductRequest, onResult: (DeleteProductResponse?) -> Unit) {
        val apiEndpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/product/", "DELETE_PRODUCT")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                url(apiEndpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseAsString: String = response.bodyAsText()
            if (responseAsString.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val deleteProductResponse: DeleteProductResponse? = json.decodeFromString<DeleteProductResponse?>(responseAsString)
            delivered = true
            onResult(deleteProductResponse)
        } catch (t: Throwable) {
            // Checking delivered before cancellation gives the same outcome as the other methods'
            // order, since both branches rethrow.
            if (delivered) throw t
            // Cancellation must propagate to the caller instead of being reported as a failure
            if (t is CancellationException) {
                throw t
            }
            SeldaroLogger.e("ProductNetwork", "delete failed: ${t.message}", t)
            // Reached for send, read and decode failures that happened before onResult received a
            // decoded value.
            onResult(null)
        }
    }

    /**
     * Posts a blacklist request and passes the decoded response to [onResult],
     * or null when the body is blank, the status is not a success or the call fails.
     */
    override suspend fun blacklist(
        request: CreateBlacklistRequest,
        onResult: (BacklistProductResponse?) -> Unit,
    ) {
        // Unlike the other callback forms, the endpoint lookup is inside the try, so a failure
        // there is logged and reported as onResult(null).
        var delivered = false
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "BLACKLIST_PRODUCT")
            val idempotencyKey = IdempotencyKey.fresh()
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = httpResponse.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductNetwork", "blacklist: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString(BacklistProductResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("ProductNetwork", "blacklist failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Posts to the same RETRIEVE_PRODUCT endpoint as retrieve. It differs in obtaining the client
     * through getSeldaroClient() and logging request.page once a non-blank body arrives.
     */
    override suspend fun fetchPaginated(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit,
    ) {
        val endpointPath = "/api/inventory/product/"
        val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(endpointPath, "RETRIEVE_PRODUCT")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(apiEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductNetwork", "fetchPaginated page=${request.page}: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoded with the nullable serializer, so a literal null body is delivered as null
            // with delivered set.
            val envResponse = json.decodeFromString(
                RetrieveProductResponse.serializer().nullable,
                responseText,
            )
            delivered = true
            onResult(envResponse)
        } catch (thrown: Throwable) {
            if (thrown is CancellationException) throw thrown
            if (delivered) throw thrown
            SeldaroLogger.e("ProductNetwork", "fetchPaginated failed: ${thrown.message}", thrown)
            onResult(null)
        }
    }

    /**
     * Returns the decoded response or a failed Result carrying an ApiError, checking in order:
     * body read, status, blankness, decode. Example: a 404 with body text goes to
     * apiErrorForErrorBody(404, body); a 200 holding only whitespace becomes Server empty_response
     * with status 200; a 200 whose body is the literal null fails the non-null decode and becomes
     * decode_error.
     */
    override suspend fun retrieveAsync(
        request: RetrieveProductRequest
    ): Result<RetrieveProductResponse> {
        // Created before the try, so it is fixed for this call, and any exception from generating
        // it is not mapped to an ApiError.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        val fn = "retrieve"

        return try {
            // Inside the try, so a lookup failure falls to the Throwable clause and is returned as
            // network_error.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body is read so every later ApiError can carry the HTTP status.
            val code = response.status.value
            // A failed body read is returned as-is.
            val body = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }

            // Status is checked before blankness, so an error status with an empty body still goes
            // to apiErrorForErrorBody rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code)
                )
            }

            // A 2xx response whose body fails to decode is mapped to
            // ApiError.Server decode_error by the catch below.
            try {
                val decoded: RetrieveProductResponse = json.decodeFromString(body)

                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // CancellationException is an Exception, so without this clause it would be caught
                // below and turned into decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = code)
                )
            }
        } catch (ce: CancellationException) {
            // Never swallow coroutine cancellation.
            throw ce
        } catch (e: ResponseException) {
            // ResponseException is converted by apiErrorForResponseException, which also receives
            // the tag and operation name.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            // Clauses are matched top to bottom, so the Timeout mapping must stay above the
            // IOException and Throwable handlers to keep its own ApiError type.
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Anything else, such as an endpoint lookup failure or an unexpected runtime error
            // outside the decode step, is reported as network_error with a fallback message when
            // the throwable has none.
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /** Create a new product. */
    override suspend fun createAsync(
        request: CreateProductRequest
    ): Result<CreateProductResponse> {
        // A fresh key per call lets the server deduplicate a replayed create.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        // Each branch uses an explicit return rather than returning the try expression; the check
        // order and ApiError mapping match retrieveAsync.
        try {
            // Obtained inside the try, so a failure here ends in the Throwable clause as
            // network_error.
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/product/",
                "CREATE_PRODUCT"
            )
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = httpResponse.status.value
            // The getOrElse lambda returns from createAsync, passing a failed capped read back
            // unchanged.
            val raw = readCappedResponseBody(httpResponse, tag, "create")
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "create: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }

            // Example: a 204, or a 200 with an empty body, reaches here and becomes Server
            // empty_response carrying that status.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "create: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }

            return try {
                // Strict non-null decode: a literal null or a shape mismatch throws and is
                // reported as decode_error with the 2xx status.
                val decoded = json.decodeFromString(CreateProductResponse.serializer(), raw)
                SeldaroLogger.d(tag, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "create timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "create I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (err: Throwable) {
            SeldaroLogger.e(tag, "create failed: ${err.message}", err)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = err.message ?: "Network request failed",
                    cause = err
                )
            )
        }
    }

    /**
     * Update an existing product.
     */
    override suspend fun updateAsync(request: UpdateProductRequest): Result<UpdateProductResponse> {
        // One key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        val method = "update"
        // The method's result is the value of this try expression, which on the success path is
        // whatever the fold below produces.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // fold passes a failed read through unchanged. Otherwise it applies the same status,
            // blank and decode checks as the other Async methods, each branch yielding a Result.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(UpdateProductResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown from inside the fold lambda. Result.fold is inline, so the
                            // throw reaches the outer CancellationException clause.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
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
            // Structured concurrency: CancellationException must propagate untouched.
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

    override suspend fun deleteAsync(request: DeleteProductRequest): Result<DeleteProductResponse> {
        val idemKey = IdempotencyKey.fresh()
        // Unlike retrieveAsync, the key is made outside this try but the endpoint lookup inside
        // it, so only a lookup failure is mapped to network_error.
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/product/",
                "DELETE_PRODUCT",
            )
            val response: HttpResponse = seldaroClient.post(url) {
                // The builder calls only configure the request before it is sent, so setting the
                // body ahead of the content type still produces a JSON request.
                setBody(request)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
            }
            val code = response.status.value
            // The capped reader reports its own failures as a failed Result.
            val body = readCappedResponseBody(response, "ProductNetwork", "delete")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "delete: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // Reached only for a 2xx status, so the empty_response error always carries a success
            // code.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "delete: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code,
                    ),
                )
            }

            return try {
                // Non-null serializer: a literal null body is a decode_error here rather than a
                // null result as in the callback delete.
                val decoded = json.decodeFromString(
                    DeleteProductResponse.serializer(),
                    body,
                )
                SeldaroLogger.d("ProductNetwork", "delete: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodeEx: Exception) {
                SeldaroLogger.e("ProductNetwork", "delete: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeEx.message}",
                        status = code,
                    ),
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, "ProductNetwork", "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ProductNetwork", "delete timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (io: IOException) {
            SeldaroLogger.e("ProductNetwork", "delete I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e("ProductNetwork", "delete failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    /**
     * Uses the receiver form of readCappedResponseBody and a when expression whose branches form
     * the returned Result; the mapping matches the other Async methods.
     */
    override suspend fun blacklistAsync(request: CreateBlacklistRequest): Result<BacklistProductResponse> {
        val tag = "ProductNetwork"
        val op = "blacklist"
        // Generated once per call and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "BLACKLIST_PRODUCT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // The getOrElse lambda returns from blacklistAsync itself, so a failed read skips the
            // when entirely.
            val body = response.readCappedResponseBody(tag, op).getOrElse { err -> return Result.failure(err) }
            when {
                // Branch order gives status priority: a 500 with an empty body yields
                // apiErrorForErrorBody(500, "") rather than empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    // Non-null decode of the 2xx body; a mismatch or literal null throws into the
                    // catch below.
                    val parsed = json.decodeFromString(BacklistProductResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(parsed)
                } catch (decodeErr: Exception) {
                    // Cancellation is rethrown; any other decode failure becomes a "decode_error".
                    if (decodeErr is CancellationException) throw decodeErr
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeErr.message}", code))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates to the caller.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            // I/O failures are reported as network errors.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // The key, tag and operation name stay the same for every failure of this call, so all
            // log lines for one request share the label "blacklist".
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Posts the paginated product request, reads the capped body, decodes it,
     * and maps each failure to a result.
     */
    override suspend fun fetchPaginatedAsync(
        request: RetrieveProductRequest
    ): Result<RetrieveProductResponse> {
        // Shares RETRIEVE_PRODUCT with retrieveAsync; the whole request, including its page, is
        // sent as the JSON body, and every outcome is labelled fetchPaginated.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        val method = "fetchPaginated"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The getOrElse lambda returns a failed read directly from fetchPaginatedAsync.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            // This try is the last expression of the outer try, so its value becomes the method's
            // result.
            try {
                val decoded = json.decodeFromString<RetrieveProductResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Clauses below keep the same order as the other Async methods: response errors, then
            // timeouts, then I/O, then everything else.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last resort for throwables not matched above; cancellation never reaches it because
            // its clause comes first.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}

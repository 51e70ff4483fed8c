/*
 * Sends product category retrieve, create, update and delete requests as JSON POST calls to
 * endpoints that SeldaroConfig resolves, in two styles. The callback methods pass onResult either
 * a decoded response or null. The Async methods return a Result that holds either the decoded
 * response or an ApiError saying what kind of failure happened. Every call in both styles makes a
 * fresh idempotency key, sends the request as the body, reads the reply as text, and checks the
 * body and the HTTP status before it decodes anything. Coroutine cancellation is always rethrown,
 * never turned into null or a failure.
 */
package com.seldaro.commerce.feature.inventory.productCategory.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryResponse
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

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Holds no mutable state; the only field is the shared Json instance used by every decode.
 */
class ProductCategoryNetwork : IProductCategoryNetwork {
    companion object {
        /**
         * Resolves the instance from the Koin container, so a ProductCategoryNetwork binding must
         * be registered before this is called.
         */
        fun shared(): ProductCategoryNetwork {
            return SeldaroKoin.get<ProductCategoryNetwork>()
        }
    }
    /**
     * Every method here decodes with this one Json configuration from AppJson.
     */
    val json: Json = AppJson.json

    /**
     * Calls onResult exactly once on every path that returns normally. A blank body, a non-2xx
     * status, a decode failure and any thrown error all become null. Cancellation instead
     * propagates without calling onResult.
     */
    override suspend fun retrieve(
        request: RetrieveProductCategoryRequest,
        onResult: (RetrieveProductCategoryResponse?) -> Unit
    ) {
        // All four operations share this base path and differ only in the operation name passed
        // with it.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "RETRIEVE_PRODUCT_CATEGORY")
        var decoded: RetrieveProductCategoryResponse? = null
        try {
            // Each call makes a new key, so a caller that retries this method sends a different
            // key every time.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            // Runs before the status check, so a non-2xx reply with an empty body reaches null
            // through this branch.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductCategoryNetwork", "retrieve: success")
            // A non-2xx reply that has a body also ends in null, so a callback caller cannot tell
            // an HTTP error from a missing or undecodable payload.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body of literally null decode to a null result and
            // not throw. A malformed body throws instead and is caught below.
            decoded = json.decodeFromString(RetrieveProductCategoryResponse.serializer().nullable, text)
        } catch (e: Throwable) {
            // Rethrown so that structured concurrency still sees the cancellation and onResult is
            // not called for a cancelled call.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductCategoryNetwork","retrieve failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Called outside the try, so an exception thrown by the callback reaches the caller and
        // does not make onResult run a second time with null.
        onResult(decoded)
    }

    /**
     * Follows the same path as retrieve. The difference is that onResult is called inside the try,
     * guarded by the delivered flag.
     */
    override suspend fun create(
        request: CreateProductCategoryRequest,
        onResult: (CreateProductCategoryResponse?) -> Unit
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "CREATE_PRODUCT_CATEGORY")
        // Becomes true just before onResult gets the decoded value. If the callback then throws,
        // the catch rethrows and does not call onResult(null) on top of the delivered result.
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductCategoryNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A null response here means the server sent a literal null. It is passed to onResult
            // as is.
            val decoded = json.decodeFromString(CreateProductCategoryResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Only a throw from inside the callback reaches this with delivered true. Errors from
            // the request or the decode still reach the logging and null path below.
            if (delivered) throw e
            SeldaroLogger.e("ProductCategoryNetwork","create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow and delivered-flag guard as create, for the update operation.
     */
    override suspend fun update(
        request: UpdateProductCategoryRequest,
        onResult: (UpdateProductCategoryResponse?) -> Unit
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "UPDATE_PRODUCT_CATEGORY")
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductCategoryNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body gives a null decoded value. Malformed JSON throws before delivered
            // is set, so it ends in onResult(null).
            val decoded = json.decodeFromString(UpdateProductCategoryResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("ProductCategoryNetwork","update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow and delivered-flag guard as create, for the delete operation.
     */
    override suspend fun delete(
        request: DeleteProductCategoryRequest,
        onResult: (DeleteProductCategoryResponse?) -> Unit
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "DELETE_PRODUCT_CATEGORY")
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductCategoryNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // As in update, a null body is delivered as null, and a decode exception falls to the
            // catch while delivered is still false.
            val decoded = json.decodeFromString(DeleteProductCategoryResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Keeps a callback failure from being reported to the callback as a second, null
            // result.
            if (delivered) throw e
            SeldaroLogger.e("ProductCategoryNetwork","delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    // region Suspend / structured-error variants

    suspend fun retrieveAsync(request: RetrieveProductCategoryRequest): Result<RetrieveProductCategoryResponse> {
        // The key is made before the try, and the code shown never reuses it. Together with the
        // other three Async methods, this returns a typed failure in place of the null that the
        // callback methods produce.
        val key = IdempotencyKey.fresh()
        val tag = "ProductCategoryNetwork"
        val op = "retrieve"
        return try {
            // The route is resolved inside the try, so an error while looking up the endpoint is
            // turned into a Result failure and is not thrown.
            val route = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/category/",
                "RETRIEVE_PRODUCT_CATEGORY"
            )
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // Body reading goes through the capped reader. When it reports a failure, getOrElse
            // returns that error from the whole method as is, because the inline lambda allows the
            // return.
            val text = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            // The status is checked before the blank check. A 404 whose body is empty therefore
            // still goes through apiErrorForErrorBody(404, "") and not through empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Only a 2xx reply reaches this. For example, a 200 whose body is only whitespace
            // becomes ApiError.Server with code empty_response and status 200.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status)
                )
            }
            // The serializer is not nullable, unlike in the callback style. A 200 whose body is
            // null therefore fails here with decode_error and does not succeed with null.
            try {
                val result = json.decodeFromString(RetrieveProductCategoryResponse.serializer(), text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only Exception is caught here, so an Error thrown while decoding reaches the
                // outer Throwable catch and is reported as a network_error.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status
                    )
                )
            }
        } catch (e: CancellationException) {
            // Keeps cancellation out of the Throwable catch at the bottom, which would otherwise
            // wrap it as a network failure.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws for a response status. A non-2xx reply that is
            // returned normally is handled by the status check above.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor, HttpRequestTimeoutException is a subclass of IOException, so this catch
            // must stay above the IOException one for timeouts to become ApiError.Timeout.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // The fallback message is used only when the exception has no message of its own, so
            // the error text is never null.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Catch-all for everything not classified above, including config lookup errors and
            // Errors thrown while decoding. All of them are reported as network_error.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same path as retrieveAsync, for create: fresh key, capped read, status check, blank check,
     * decode, then the same failure mapping.
     */
    suspend fun createAsync(request: CreateProductCategoryRequest): Result<CreateProductCategoryResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductCategoryNetwork"
        val op = "create"
        return try {
            val route = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/category/",
                "CREATE_PRODUCT_CATEGORY"
            )
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val text = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status)
                )
            }
            try {
                // A successful decode is the only path that returns success; every other outcome
                // is a failure carrying an ApiError.
                val result = json.decodeFromString(CreateProductCategoryResponse.serializer(), text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException catch for the same reason as in retrieveAsync, since a
            // timeout also matches IOException.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same path as retrieveAsync, for update. Each call makes a new Idempotency-Key, so calling
     * this again sends a different key.
     */
    suspend fun updateAsync(request: UpdateProductCategoryRequest): Result<UpdateProductCategoryResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductCategoryNetwork"
        val op = "update"
        return try {
            val route = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/category/",
                "UPDATE_PRODUCT_CATEGORY"
            )
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // A failure from the capped read is returned unchanged, so its error type comes from
            // readCappedResponseBody and not from the mappings below.
            val text = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // An empty 2xx update body counts as a server error, not as success with no content.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status)
                )
            }
            try {
                val result = json.decodeFromString(UpdateProductCategoryResponse.serializer(), text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same path as retrieveAsync, for delete. It also needs a non-blank 2xx body that decodes to
     * DeleteProductCategoryResponse before it returns success.
     */
    suspend fun deleteAsync(request: DeleteProductCategoryRequest): Result<DeleteProductCategoryResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductCategoryNetwork"
        val op = "delete"
        return try {
            val route = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/category/",
                "DELETE_PRODUCT_CATEGORY"
            )
            val response = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val text = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            // A non-2xx delete is mapped from its status and body text by apiErrorForErrorBody,
            // for example a 409 with a JSON error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status)
                )
            }
            try {
                // An empty 2xx delete reply never reaches this, because the blank check above has
                // already turned it into empty_response.
                val result = json.decodeFromString(DeleteProductCategoryResponse.serializer(), text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Last resort for delete as for the other Async methods. The cause is kept on the
            // ApiError so the original exception can still be inspected.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // endregion
}

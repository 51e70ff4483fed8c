/*
 * Sends order requests as JSON POSTs to REST endpoints that SeldaroConfig resolves for each call,
 * in two styles: callback methods that launch on a private coroutine scope and report null on any
 * failure, and suspend methods that return Result with failures mapped to ApiError. Every request
 * carries an Idempotency-Key header. Create builds that key from the request, so repeated creates
 * for one order share it, while the other calls make a fresh key each time. In the callback
 * methods a delivered flag separates failures of the request from exceptions thrown by onResult
 * itself, so a caller is not called back twice.
 */
package com.seldaro.commerce.feature.order.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.network.CreateOrderResponse
import com.seldaro.core.feature.order.network.OrderItemListResponse
import com.seldaro.core.feature.order.network.RetrieveOrderItemsRequest
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.RetrieveOrderResponse
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Holds no per-request state; the coroutine scope used by the callback methods is the only thing
 * the calls share.
 */
public class OrderNetwork : IOrderNetwork {

    public companion object {
        /**
         * Resolves the instance from the SeldaroKoin container instead of constructing one, so
         * callback work runs on the scope owned by the resolved instance.
         */
        public fun shared(): OrderNetwork = SeldaroKoin.get<OrderNetwork>()
    }
    /**
     * SupervisorJob keeps one failed launch, such as an exception rethrown from a caller's
     * onResult, from cancelling the scope and its other requests. Dispatchers.Default means every
     * onResult runs on a background thread, not the main thread. Uncaught exceptions from launched
     * blocks go to the handler added here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("OrderNetwork"))

    /** Shared app-wide `Json` instance used to decode response bodies. */
    public val json: Json = AppJson.json


    //region Legacy callback API

    override fun retrieve(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit) {
        // Returns at once; the result arrives later through onResult on the scope's dispatcher.
        scope.launch {
            // Becomes true only after the response is decoded and the exchange is finished, just
            // before onResult is invoked; the catch block reads it to tell a request failure from
            // a failure inside onResult.
            var delivered = false
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
            try {
                // `execute { }` reads and decodes the body inside the block; the response is released afterwards.
                val decodedResponse: RetrieveOrderResponse? = seldaroClient
                    .preparePost(requestUrl) {
                        contentType(ContentType.Application.Json)
                        // A new key for each call, so calling retrieve again sends a different
                        // key.
                        header("Idempotency-Key", IdempotencyKey.fresh())
                        setBody(request)
                    }
                    .execute { response ->
                        if (response.status.isSuccess()) response.body<RetrieveOrderResponse>()
                        else null
                    }

                // Block fully executed and closed — safe to invoke callback now.
                delivered = true
                // onResult sits inside the try, so an exception it throws reaches the catch with
                // delivered already set.
                onResult(decodedResponse)
            } catch (e: Throwable) {
                // Rethrowing sends a callback's own exception to the scope's handler instead of
                // invoking onResult a second time with null. This catch has no separate
                // cancellation branch, so a cancellation before delivery is logged and reported as
                // null.
                if (delivered) throw e
                SeldaroLogger.e("RetrieveOrderNetworkRequest", "retrieve failed", e)
                onResult(null)
            }
        }
    }

    override fun create(request: CreateOrderRequest, onResult: (CreateOrderResponse?) -> Unit) {
        // Same launch-and-callback pattern as retrieve, but the body is read as text and decoded
        // by hand.
        scope.launch {
            var delivered = false
            // The "CREATE_ORDER" key selects the create endpoint under the shared "/api/order/"
            // path.
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "CREATE_ORDER")
            try {
                // Derived inside the try, so a failure while building the key is logged and
                // reported as null like any other failure.
                val idempotencyKey = createOrderIdempotencyKey(request)
                val response = seldaroClient.post(requestUrl) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                // The whole body is read before the status is looked at, so the blank check below
                // covers error responses as well.
                val responseBody = response.bodyAsText()
                // An empty or whitespace-only body ends the call with null before the status is
                // checked and without a log line. A 500 with no body, for example, is silent here.
                if (responseBody.isBlank()) {
                    onResult(null)
                    return@launch
                }
                // A non-2xx status with a non-blank body is logged with its code, for example
                // "create: HTTP 409", and reported as null.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("OrderNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a body that is the JSON literal null decode to
                // null, which is then passed to onResult as a normal delivery.
                val decodedResponse = json.decodeFromString(CreateOrderResponse.serializer().nullable, responseBody)
                delivered = true
                onResult(decodedResponse)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled create ends
                // without invoking onResult.
                throw e
            } catch (e: Throwable) {
                if (delivered) throw e
                SeldaroLogger.e("OrderNetwork", "create failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Stable across duplicate taps for one intent (`userId` + `orderId`); a blank `userId` is left out.
     */
    internal fun createOrderIdempotencyKey(request: CreateOrderRequest): String =
        IdempotencyKey.forRequest(
            "createOrder",
            request.orderId,
            userId = request.userId.ifBlank { null }
        )

    override fun update(request: UpdateOrderRequest, onResult: (UpdateOrderResponse?) -> Unit) {
        // Same callback pattern as create, with a fresh key for each call instead of a derived
        // one.
        scope.launch {
            var delivered = false
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "UPDATE_ORDER")
            try {
                val response = seldaroClient.preparePost(requestUrl) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }.execute()
                // Unlike create, a blank body gets no special case: a blank 2xx body fails to
                // decode below and is reported as null by the catch.
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("OrderNetwork", "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The non-nullable serializer makes a JSON null body throw, and the catch turns
                // that into onResult(null).
                val decodedResponse = json.decodeFromString(UpdateOrderResponse.serializer(), responseBody)
                delivered = true
                onResult(decodedResponse)
            } catch (e: CancellationException) {
                // Cancellation is rethrown ahead of the general catch, so a cancelled update does
                // not call onResult.
                throw e
            } catch (e: Throwable) {
                if (delivered) throw e
                SeldaroLogger.e("OrderNetwork", "update failed", e)
                onResult(null)
            }
        }
    }

    override fun fetchPaginated(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit) {
        // Uses the same endpoint key and request type as retrieve; only the log text tells the two
        // calls apart.
        scope.launch {
            var delivered = false
            val requestUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
            try {
                val decodedResponse: RetrieveOrderResponse? = seldaroClient
                    .preparePost(requestUrl) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", IdempotencyKey.fresh())
                        // A new key for each call, so each page request carries its own key.
                        setBody(request)
                    }
                    .execute { response ->
                        if (response.status.isSuccess()) response.body<RetrieveOrderResponse>()
                        else null
                    }
                // Block fully executed and closed.
                delivered = true
                // Invoked inside the try so the catch below can rethrow a callback's exception
                // instead of reporting null a second time.
                onResult(decodedResponse)
            } catch (e: Throwable) {
                // Same guard as retrieve: after delivery an exception goes to the scope's handler,
                // and before delivery, cancellation included, it becomes a logged null.
                if (delivered) throw e
                SeldaroLogger.e("RetrieveOrderNetworkRequest", "fetchPaginated failed", e)
                onResult(null)
            }
        }
    }

    //endregion Legacy callback API

    //region Typed API (Result<T>)
    //
    // - Every entry point returns Result<T>; caller cannot forget to handle failure.
    // - Cancellation (CancellationException) is rethrown as required by structured concurrency.
    // - Non-2xx responses are mapped through [apiErrorForErrorBody] — never silently dropped.

    /** Order retrieval with typed Result. */
    public suspend fun retrieveAsync(request: RetrieveOrderRequest): Result<RetrieveOrderResponse> {
        // The key is made once before the try and used in the header of the single request this
        // call sends.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val method = "retrieve"
        return try {
            // The URL is resolved inside the try, so a configuration failure comes back as a
            // Result failure rather than escaping the suspend call.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // readCappedResponseBody yields a Result; on failure, getOrElse returns that failure
            // straight out of retrieveAsync and skips the status and blank checks.
            val body = response
                .readCappedResponseBody(tag, method)
                .getOrElse { failure -> return Result.failure(failure) }
            // Status is checked before blankness, so an error response is always mapped from its
            // status and body. A 404 with a JSON error body, for example, goes to
            // apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                // The inner try makes a decode failure on a 2xx body a Server "decode_error" that
                // carries the status, such as 200, instead of the Network error from the outer
                // catch.
                try {
                    val decoded = json.decodeFromString(RetrieveOrderResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so the outer cancellation catch, and then the caller, see the
                    // cancellation unchanged.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            // Must come before the Throwable catch, or cancellation would be wrapped as a Network
            // failure and cooperative cancellation would break.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException carries the response, so it is mapped by
            // apiErrorForResponseException rather than treated as a transport error.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor HttpRequestTimeoutException is an IOException, so this catch has to stay
            // above the IOException catch for timeouts to come back as ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Other I/O failures, such as a dropped connection, become Network errors with the
            // code "network_error".
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Everything else, including a failure while the request body is serialized, is also
            // reported as "network_error"; a null message falls back to fixed text.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** Paginated retrieval with typed Result. */
    public suspend fun fetchPaginatedAsync(request: RetrieveOrderRequest): Result<RetrieveOrderResponse> {
        // Same flow as retrieveAsync against the same "RETRIEVE_ORDER" endpoint; only the method
        // label in the logs differs.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val method = "fetchPaginated"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val body = response
                .readCappedResponseBody(tag, method)
                .getOrElse { failure -> return Result.failure(failure) }
            // Error statuses are mapped before the blank check, exactly as in retrieveAsync.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    val decoded = json.decodeFromString(RetrieveOrderResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must pass through untouched ahead of the broader catches.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Kept above the IOException catch so a timeout is not reported as a Network error.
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

    /** Create-order with typed Result. Idempotency key derived from userId/orderId. */
    public suspend fun createAsync(request: CreateOrderRequest): Result<CreateOrderResponse> {
        // Derived from orderId and userId, so retrying a create after a timeout or a network error
        // sends the same key as the first attempt.
        val idempotencyKey = createOrderIdempotencyKey(request)
        val tag = "OrderNetwork"
        val method = "create"
        return try {
            // Posts to the "CREATE_ORDER" endpoint with the derived key in the header.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "CREATE_ORDER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val body = response
                .readCappedResponseBody(tag, method)
                .getOrElse { failure -> return Result.failure(failure) }
            // A rejected create, such as a 409, is mapped from its status and body by
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    // Uses the non-nullable serializer, so a JSON null body becomes a decode_error
                    // failure rather than a success.
                    val decoded = json.decodeFromString(CreateOrderResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller is not handed a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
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

    /** Order items retrieval with typed Result. */
    public suspend fun retrieveItemsAsync(request: RetrieveOrderItemsRequest): Result<OrderItemListResponse> {
        // Posts a RetrieveOrderItemsRequest to the "RETRIEVE_ORDER_ITEMS" endpoint and decodes an
        // OrderItemListResponse; the error handling matches the other typed methods.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val method = "retrieveItems"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER_ITEMS")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val body = response
                .readCappedResponseBody(tag, method)
                .getOrElse { failure -> return Result.failure(failure) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                // A 2xx status with no content counts as a Server failure, not as an empty list.
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    // A body of the wrong shape lands in the decode_error branch with its 2xx
                    // status.
                    val decoded = json.decodeFromString(OrderItemListResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException catch because a timeout is itself an IOException.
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

    /** Update-order with typed Result. */
    public suspend fun updateAsync(request: UpdateOrderRequest): Result<UpdateOrderResponse> {
        // A fresh key for each call, so retrying an update sends a different key from the first
        // attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val method = "update"
        return try {
            // Posts to the "UPDATE_ORDER" endpoint; the flow below is the same as the other typed
            // methods.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "UPDATE_ORDER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val body = response
                .readCappedResponseBody(tag, method)
                .getOrElse { failure -> return Result.failure(failure) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                // A non-2xx update is mapped from its status and body and never decoded as an
                // UpdateOrderResponse.
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    // Only a non-blank 2xx body reaches decoding.
                    val decoded = json.decodeFromString(UpdateOrderResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first, so the catches below only see real request failures.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeouts become ApiError.Timeout, and the original exception is kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Remaining throwables become Network failures, so updateAsync only throws for
            // cancellation.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    //endregion
}

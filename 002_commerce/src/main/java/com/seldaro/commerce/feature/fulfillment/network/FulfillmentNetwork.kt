/*
 * Sends fulfillment operations to the REST API and turns each reply into either a decoded response
 * or an ApiError. Each of the seven operations has a suspend function that resolves its endpoint
 * from SeldaroConfig, posts the request as JSON with an Idempotency-Key header, reads the body,
 * and classifies the outcome as a Result. The callback methods launch those suspend functions on
 * the class's private scope and pass onResult the success value or null. All decoding goes through
 * the shared json property, and each catch site rethrows cancellation rather than turning it into
 * a failure.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.DeliverOrderRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse
import com.seldaro.core.handler.SeldaroScope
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Holds no per-request state: the only fields are json and the callback scope, and every call
 * keeps its key, response and body in locals, so nothing from one call is visible to another.
 */
class FulfillmentNetwork: IFulfillmentNetwork {

    /**
     * Callback form of createAsync. onResult runs on a Dispatchers.Default thread, with null on
     * failure. The scope uses a SupervisorJob, so a failed call does not cancel other calls still
     * in flight.
     */
    override fun create(request: CreateFulfillmentRequest, onResult: (CreateFulfillmentResponse?) -> Unit) {
        // getOrNull drops the ApiError, so a caller that must tell a timeout from a server error
        // or a decode failure should call createAsync directly and read the Result.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * Same contract as create: onResult is called with null on failure, on a Dispatchers.Default
     * thread.
     */
    override fun update(request: UpdateFulfillmentRequest, onResult: (UpdateFulfillmentResponse?) -> Unit) {
        // launch returns at once, so onResult may run after update has already returned, and in
        // any order relative to other calls launched on the same scope.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /**
     * Same contract as create: onResult is called with null on failure, on a Dispatchers.Default
     * thread.
     */
    override fun retrieve(request: RetrieveFulfillmentRequest, onResult: (RetrieveFulfillmentResponse?) -> Unit) {
        // retrieve uses the same request path as every other call here: a POST with a JSON body
        // and its own Idempotency-Key.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /**
     * Same contract as create: onResult is called with null on failure, on a Dispatchers.Default
     * thread.
     */
    override fun pickItems(request: PickItemsRequest, onResult: (UpdateFulfillmentResponse?) -> Unit) {
        // Picking, packing, shipping and delivering all report through UpdateFulfillmentResponse,
        // so one handler type can serve these four callbacks and update.
        scope.launch { onResult(pickItemsAsync(request).getOrNull()) }
    }

    /**
     * Same contract as create: onResult is called with null on failure, on a Dispatchers.Default
     * thread.
     */
    override fun packItems(request: PackItemsRequest, onResult: (UpdateFulfillmentResponse?) -> Unit) {
        // Failures reach onResult only as null; the HTTP status and error code stay inside the
        // discarded Result.
        scope.launch { onResult(packItemsAsync(request).getOrNull()) }
    }

    /**
     * Same contract as create: onResult is called with null on failure, on a Dispatchers.Default
     * thread.
     */
    override fun shipOrder(request: ShipOrderRequest, onResult: (UpdateFulfillmentResponse?) -> Unit) {
        // If shipOrderAsync rethrows a CancellationException, the launched block ends before
        // onResult runs, so the callback never fires for that call.
        scope.launch { onResult(shipOrderAsync(request).getOrNull()) }
    }

    /**
     * Same contract as create: onResult is called with null on failure, on a Dispatchers.Default
     * thread.
     */
    override fun deliverOrder(request: DeliverOrderRequest, onResult: (UpdateFulfillmentResponse?) -> Unit) {
        // The Job from launch is not returned, so the caller has no handle to wait for or cancel
        // this delivery call.
        scope.launch { onResult(deliverOrderAsync(request).getOrNull()) }
    }


    /**
     * Result paths, in the order they are checked: a body-read failure, a non-2xx status mapped by
     * apiErrorForErrorBody, a blank 2xx body as empty_response, an undecodable 2xx body as
     * decode_error, and thrown exceptions sorted by type in the outer catches. For example, a 404
     * yields whatever apiErrorForErrorBody(404, body) builds, while a 200 whose body is not valid
     * JSON yields ApiError.Server("decode_error", ..., 200).
     */
    suspend fun createAsync(request: CreateFulfillmentRequest): Result<CreateFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // The key is made before the try, so it is fixed for the single POST below; a caller that
        // retries with another createAsync call gets whatever a new fresh() call returns.
        return try {
            // Resolving the endpoint inside the try means a failure in SeldaroConfig is caught by
            // the outer catches and returned as a Result failure instead of escaping to the
            // caller.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "CREATE_FULFILLMENT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status code is captured first so that every later failure can carry it, such as
            // 204 on an empty 2xx reply.
            val httpCode = response.status.value
            // The body is read before the status check because the error path also needs it for
            // apiErrorForErrorBody. getOrElse is inline, so the return inside its lambda leaves
            // createAsync with the read failure unchanged and skips every check below.
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "create")
                .getOrElse { return Result.failure(it) }

            // isSuccess covers 200 through 299; a 3xx, 4xx or 5xx status goes to
            // apiErrorForErrorBody together with the raw body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "create: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                // A 2xx body that is empty or only whitespace cannot be decoded, so it fails here
                // with the status kept; a 204 gives ApiError.Server("empty_response", ..., 204).
                SeldaroLogger.e("FulfillmentNetwork", "create: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            // The inner try keeps decode failures apart from transport failures: a bad body
            // becomes decode_error here and never reaches the outer catches. As the last
            // expression of the outer try, its value is what createAsync returns.
            try {
                Result.success(json.decodeFromString(CreateFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "create: success")
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Exception branch so that cancellation is never reported as
                // a decode_error.
                throw e
            } catch (e: Exception) {
                // Exception covers what decodeFromString throws for malformed JSON or a missing
                // required field, such as kotlinx.serialization's SerializationException; the
                // decoder's message is copied into the ApiError.
                SeldaroLogger.e("FulfillmentNetwork", "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            // On the JVM, kotlinx.coroutines' CancellationException is this same class, so
            // coroutine cancellation matches here; without this branch the Throwable catch below
            // would turn a cancelled call into a network_error Result.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException thrown by the client is mapped by apiErrorForResponseException,
            // using the tag and operation name, instead of the status check above.
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "create"))
        } catch (e: HttpRequestTimeoutException) {
            // This branch sits before the IOException one so that a request timeout is reported as
            // ApiError.Timeout; the first matching catch wins.
            SeldaroLogger.e("FulfillmentNetwork", "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become ApiError.Network with code
            // network_error; a null message falls back to fixed text.
            SeldaroLogger.e("FulfillmentNetwork", "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The last branch catches everything else, Errors included, so createAsync returns a
            // Result for every exception that reaches these catches except cancellation; it shares
            // the code network_error with the I/O branch, and only the fallback message differs.
            SeldaroLogger.e("FulfillmentNetwork", "create failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps as createAsync with the UPDATE_FULFILLMENT key and an UpdateFulfillmentResponse
     * result. The seven Async functions differ only in endpoint key, operation name, and request
     * and response types, so a change to the error mapping must be repeated in all of them.
     */
    suspend fun updateAsync(request: UpdateFulfillmentRequest): Result<UpdateFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The second argument selects the operation; the path prefix is the same for every
            // call in this class.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "UPDATE_FULFILLMENT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            // "update" is both the operation name passed to the body reader and the log prefix, so
            // log lines and read errors point back to this function.
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "update")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "update: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                SeldaroLogger.e("FulfillmentNetwork", "update: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // A 2xx reply that fails to decode gives decode_error with its success code, such
                // as 200, rather than an HTTP error.
                Result.success(json.decodeFromString(UpdateFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "update: success")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("FulfillmentNetwork", "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in createAsync: the Throwable branch would otherwise
            // swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FulfillmentNetwork", "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FulfillmentNetwork", "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("FulfillmentNetwork", "update failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Retrieval is sent as a POST with the request serialized in the body, not as a GET, and it
     * carries an Idempotency-Key like the other calls.
     */
    suspend fun retrieveAsync(request: RetrieveFulfillmentRequest): Result<RetrieveFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "RETRIEVE_FULFILLMENT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "retrieve")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "retrieve: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                SeldaroLogger.e("FulfillmentNetwork", "retrieve: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // create and retrieve are the only operations with their own response types; the
                // other five decode UpdateFulfillmentResponse.
                Result.success(json.decodeFromString(RetrieveFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "retrieve: success")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("FulfillmentNetwork", "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The operation name "retrieve" passed here keeps ResponseException mapping and
            // logging consistent with the body-read step above.
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FulfillmentNetwork", "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FulfillmentNetwork", "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("FulfillmentNetwork", "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same path as updateAsync, with the PICK_ITEMS key and a PickItemsRequest body; the reply is
     * read as UpdateFulfillmentResponse.
     */
    suspend fun pickItemsAsync(request: PickItemsRequest): Result<UpdateFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "PICK_ITEMS")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "pickItems")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "pickItems: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                SeldaroLogger.e("FulfillmentNetwork", "pickItems: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                Result.success(json.decodeFromString(UpdateFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "pickItems: success")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("FulfillmentNetwork", "pickItems: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "pickItems"))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException branch so that a timed-out pick reports
            // ApiError.Timeout rather than network_error.
            SeldaroLogger.e("FulfillmentNetwork", "pickItems timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FulfillmentNetwork", "pickItems I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("FulfillmentNetwork", "pickItems failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same path as pickItemsAsync, with the PACK_ITEMS key and a PackItemsRequest body.
     */
    suspend fun packItemsAsync(request: PackItemsRequest): Result<UpdateFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "PACK_ITEMS")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "packItems")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "packItems: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                SeldaroLogger.e("FulfillmentNetwork", "packItems: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                Result.success(json.decodeFromString(UpdateFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "packItems: success")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("FulfillmentNetwork", "packItems: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "packItems"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FulfillmentNetwork", "packItems timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FulfillmentNetwork", "packItems I/O error: ${e.message}", e)
            // A null message from the I/O exception falls back to "Network I/O error", so the
            // ApiError always has text.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("FulfillmentNetwork", "packItems failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same path, with the SHIP_ORDER key. A Timeout result means no full response arrived, so the
     * caller cannot tell from the Result whether the server acted on the request.
     */
    suspend fun shipOrderAsync(request: ShipOrderRequest): Result<UpdateFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "SHIP_ORDER")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "shipOrder")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "shipOrder: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                SeldaroLogger.e("FulfillmentNetwork", "shipOrder: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                Result.success(json.decodeFromString(UpdateFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "shipOrder: success")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("FulfillmentNetwork", "shipOrder: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException mapping takes the tag and "shipOrder", matching the names used
            // by the body reader for this call.
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "shipOrder"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FulfillmentNetwork", "shipOrder timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FulfillmentNetwork", "shipOrder I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("FulfillmentNetwork", "shipOrder failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Last of the seven operations, with the DELIVER_ORDER key and an UpdateFulfillmentResponse
     * result.
     */
    suspend fun deliverOrderAsync(request: DeliverOrderRequest): Result<UpdateFulfillmentResponse> {
        // Per-call id, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/fulfillment/", "DELIVER_ORDER")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val body = readCappedResponseBody(response, "FulfillmentNetwork", "deliverOrder")
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FulfillmentNetwork", "deliverOrder: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // 2xx
            if (body.isBlank()) {
                SeldaroLogger.e("FulfillmentNetwork", "deliverOrder: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                Result.success(json.decodeFromString(UpdateFulfillmentResponse.serializer(), body)).also {
                    SeldaroLogger.d("FulfillmentNetwork", "deliverOrder: success")
                }
            } catch (e: CancellationException) {
                // Cancellation raised while decoding is passed on unchanged, as in the other six
                // functions.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("FulfillmentNetwork", "deliverOrder: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "FulfillmentNetwork", "deliverOrder"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("FulfillmentNetwork", "deliverOrder timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("FulfillmentNetwork", "deliverOrder I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("FulfillmentNetwork", "deliverOrder failed: ${e.message}", e)
            // Reached for any non-cancellation throwable not matched above; like the I/O branch,
            // it reports network_error, with "Network request failed" when the message is null.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * JSON configuration taken from AppJson and used by every Async function, so changing it
     * changes how all seven responses are decoded. Like scope, it is set when the instance is
     * constructed, before any call can run.
     */
    val json: Json = AppJson.json
    /**
     * TAG is a compile-time constant, so it is already available when the instance's scope is
     * built with the logging exception handler.
     */
    companion object {
        /**
         * Returns whatever SeldaroKoin.get() provides for this type; constructing the class
         * directly instead gives a separate instance with its own scope.
         */
        fun shared(): FulfillmentNetwork = SeldaroKoin.get()
        /**
         * Tag for the scope's exception handler, which logs the exceptions the onResult callbacks
         * throw. The scope is private and nothing in this class cancels it, so a launched call
         * runs to completion whether or not its caller is still around.
         */
        private const val TAG = "FulfillmentNetwork"

    }
// region - Helper
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )
// endregion - Helper
}

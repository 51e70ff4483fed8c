/*
 * Implements the purchase-order REST client as seven operations (retrieve, create, update, delete,
 * send, receive, cancel), each in a callback form and a Result-returning Async form. Every call
 * builds its URL through SeldaroConfig from the purchase-order base path plus an action name. It
 * POSTs the request as JSON on seldaroClient with a newly generated Idempotency-Key header, then
 * reads the reply body as text. The callback forms hand onResult a decoded response, or null for
 * any failure, and let only coroutine cancellation and exceptions thrown after delivery escape.
 * The Async forms read the body through readCappedResponseBody and map HTTP errors, blank bodies,
 * decode failures, timeouts, I/O errors and anything else to ApiError values inside
 * Result.failure. The class holds no mutable state of its own, so its operations have no required
 * call order.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

// Sends a purchase order retrieve request and passes the decoded response, or null on failure, to onResult.
@StabilityInferred(parameters = 0)
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {
    /**
     * TAG is used only by the callback send and receive, and BASE_PATH only by the callback
     * receive. Every other method writes the same strings out inline, so changing a constant alone
     * does not change the route or log tag of the rest.
     */
    companion object {
        private const val TAG = "PurchaseOrderNetwork"
        private const val BASE_PATH = "/api/inventory/purchase-order/"

        /** Shared instance from Koin. */
        fun shared(): PurchaseOrderNetwork = SeldaroKoin.get()
    }

    /**
     * The lookup is sent as a POST to the "get" action with the request as the JSON body. A blank
     * body yields null before the status is examined, then a non-2xx status yields null, and only
     * then is the body decoded. Callers therefore cannot tell a transport failure, an HTTP error
     * or a literal JSON null apart, because all three arrive as null.
     */
    override suspend fun retrieve(
        request: RetrievePurchaseOrderRequest,
        onResult: (RetrievePurchaseOrderResponse?) -> Unit
    ) {
        // Resolved outside the try, so an exception from the config lookup propagates to the
        // caller instead of being turned into onResult(null).
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/purchase-order/", "get")
        // Becomes true only after decoding succeeds. The catch block uses it to tell an exception
        // thrown by onResult itself apart from a request or decode failure, and rethrows the
        // former instead of calling onResult a second time with null.
        var delivered = false
        try {
            // A new key is created on each invocation, so a caller that retries by calling
            // retrieve again sends a different key from the first attempt.
            val idempotencyKey = IdempotencyKey.fresh()

            // Uses the generic request builder with the method set explicitly to POST. This is the
            // same HTTP exchange the other callback methods get from post.
            val response = seldaroClient
                .request(apiRoute) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            // The whole body is read as text before the status is checked, and any exception while
            // reading falls into the catch below and produces null.
            val result = response.bodyAsText()
            // Because this check runs before the status check, a 500 reply with an empty body is
            // logged as a null payload rather than as an HTTP error.
            if (result.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "retrieve: success")
            // This is reached only with a non-blank body. For example, a 404 carrying a JSON error
            // document is logged with value 404, and the document itself is discarded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body of exactly null decode to a Kotlin null, which
            // onResult then receives. Malformed JSON throws and ends in the catch with delivered
            // still false.
            val decoded = decoder.decodeFromString(RetrievePurchaseOrderResponse.serializer().nullable, result)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // On the JVM the coroutine CancellationException is this same type. Rethrowing it
            // keeps cancellation working, whereas swallowing it would report null and let the
            // cancelled caller carry on.
            if (t is CancellationException) throw t
            // Here the exception came from onResult after a real result was delivered, so it is
            // passed up rather than masked by a second callback.
            if (delivered) throw t
            SeldaroLogger.e("PurchaseOrderNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    // [IPurchaseOrderNetwork] backed by [BaseNetwork].
    override suspend fun create(
        request: CreatePurchaseOrderRequest,
        onResult: (CreatePurchaseOrderResponse?) -> Unit,
    ) {
        // Follows the same sequence as retrieve against the "create" action: resolve the route
        // outside the try, post JSON with a fresh key, reject a blank body, reject a non-2xx
        // status, then decode with a nullable serializer.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "create")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // Uses the post convenience call. Any exception from connecting, sending or the
            // client's own response handling is caught below and becomes onResult(null).
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A body of null decodes to a null response here too, so a successful create can reach
            // onResult as null.
            val decoded = decoder.decodeFromString(CreatePurchaseOrderResponse.serializer().nullable, body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("PurchaseOrderNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts a purchase order update, reports the decoded response through onResult
    // and passes null on any failure.
    override suspend fun update(
        request: UpdatePurchaseOrderRequest,
        onResult: (UpdatePurchaseOrderResponse?) -> Unit,
    ) {
        // The route string is computed before the try, so a configuration failure is not reported
        // through onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/purchase-order/",
            "update",
        )
        var delivered = false
        try {
            // The key is generated inside the try, so an exception from IdempotencyKey.fresh is
            // logged and reported as null.
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // Guard before any parsing: a blank body yields no result.
            if (raw.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            // Unlike the other callback methods, update checks the status before logging success.
            // Its debug line therefore appears only for 2xx replies.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "update: success")
            // Decoding is the last step that can fail before delivery, and a
            // SerializationException here is caught below as an ordinary failure.
            val decoded = decoder.decodeFromString(UpdatePurchaseOrderResponse.serializer().nullable, raw)
            delivered = true
            onResult(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Only exceptions raised by onResult(decoded) reach this point with delivered set, and
            // those escape to the caller.
            if (delivered) throw t
            SeldaroLogger.e("PurchaseOrderNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Sends the delete request to the "delete" action and handles the reply with the same blank,
     * status and decode sequence as the other callback methods. Whether the record is actually
     * removed is decided by the server and reported only through the decoded response.
     */
    override suspend fun delete(
        request: DeletePurchaseOrderRequest,
        onResult: (DeletePurchaseOrderResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "delete")
        var delivered = false
        try {
            // A fresh key per call lets the server recognise retried deletes
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body text is read even for error statuses and is then dropped whenever the
            // status is not 2xx.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body yields a null DeletePurchaseOrderResponse, which looks the same to
            // the caller as a failed delete.
            val decoded = decoder.decodeFromString(DeletePurchaseOrderResponse.serializer().nullable, body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts the send request to the "send" action. This is one of the two callback methods that
     * log under TAG instead of a literal string.
     */
    override suspend fun send(
        request: SendPurchaseOrderRequest,
        onResult: (SendPurchaseOrderResponse?) -> Unit
    ) {
        val url: String =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "send")
        var delivered = false
        try {
            // A fresh key per call lets the server drop duplicate submissions.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The raw text is kept for decoding only after both the blank check and the status
            // check pass.
            val raw: String = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "send: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "send: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "send: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Uses the nullable serializer like the other callback methods, so onResult may
            // receive null on success.
            val decoded = decoder.decodeFromString(
                SendPurchaseOrderResponse.serializer().nullable,
                raw
            )
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // An exception thrown from onResult after delivery is rethrown unlogged, so the logged
            // failure below covers only request, read or decode problems.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "send failed: ${e.message}", e)
            onResult(null)
        }
    }

    // The receive call posts a purchase order receipt, reads the reply body and passes
    // the decoded response, or null on failure, to the callback.
    // ── Internal ──────────────────────────────────────────────────────────────────



    // ── Purchase Order mutations ────────────────────────────────────────────────────

    override suspend fun receive(
        request: ReceivePurchaseOrderRequest,
        onResult: (ReceivePurchaseOrderResponse?) -> Unit,
    ) {
        // This is the only method that builds its route from BASE_PATH, which holds the same path
        // the others write out literally.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "receive")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post {
                    url(apiRoute)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "receive: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "receive: success")
            // Uses an if/else instead of an early return. The outcome matches the other callback
            // methods: decode and deliver on 2xx, otherwise null.
            if (response.status.isSuccess()) {
                // Decodes with getDecoder(), where most other methods read the decoder property.
                val decoded = getDecoder().decodeFromString(ReceivePurchaseOrderResponse.serializer().nullable, raw)
                delivered = true
                onResult(decoded)
            } else {
                SeldaroLogger.e(TAG, "receive: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // As in the other callback methods, a throw from onResult after delivery propagates
            // instead of producing a second, null callback.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "receive failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts a cancellation request, reads the response and reports the result.
    override suspend fun cancel(request: CancelPurchaseOrderRequest, onResult: (CancelPurchaseOrderResponse?) -> Unit) {
        // Posts to the "cancel" action with the same blank, status and decode order as retrieve. A
        // blank 2xx reply and an HTTP error both reach onResult as null.
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "cancel")
        var delivered = false
        try {
            val idemKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val data = response.bodyAsText()
            if (data.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "cancel: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer means a JSON null body is delivered as a null
            // CancelPurchaseOrderResponse.
            val mapped = decoder.decodeFromString(CancelPurchaseOrderResponse.serializer().nullable, data)
            delivered = true
            onResult(mapped)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "cancel failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Fetches one purchase order and maps every outcome (HTTP error, blank body,
     * decode failure, timeout, I/O or other failure) to a [Result].
     */
    override suspend fun retrieveAsync(
        request: RetrievePurchaseOrderRequest
    ): Result<RetrievePurchaseOrderResponse> {
        // The key is created before the try, so an exception here escapes the method instead of
        // becoming a failed Result.
        val key = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        // The decoder is read once into a local, and both the success path and the decode error
        // path use this instance.
        val json = decoder
        return try {
            // Unlike the callback forms, the endpoint is resolved inside the try, so a config
            // failure becomes a network_error failure through the final Throwable branch.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/purchase-order/", "get"
            )
            // preparePost only builds the statement, and the request is not sent until execute
            // runs on the next line.
            val statement = seldaroClient.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val response = statement.execute()
            val code = response.status.value
            // Yields a Result of String. A failed read, such as one rejected by the size cap, is
            // returned to the caller unchanged, before the status is looked at.
            val bodyResult = response.readCappedResponseBody(tag, "retrieve")
            // getOrElse is inline, so this return leaves retrieveAsync directly with the read
            // failure.
            val body = bodyResult.getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so an error reply with an empty body still
            // goes through apiErrorForErrorBody. For example, a 404 with body text of any size or
            // content becomes apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieve: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // This is reached only for 2xx. For example, a 200 with a whitespace-only body becomes
            // ApiError.Server("empty_response", ..., 200).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "retrieve: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    )
                )
            }
            try {
                // The serializer is not nullable here, so a 200 body of null throws and is
                // reported as decode_error rather than as a success.
                val parsed = json.decodeFromString(
                    RetrievePurchaseOrderResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "retrieve: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "retrieve: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${t.message}",
                        code,
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Create a new purchase order.
     *
     * **Success — HTTP 2xx:** non-blank body decodes to [CreatePurchaseOrderResponse]; blank body,
     * unparseable 2xx, or non-2xx status → [Result.failure].
     */
    override suspend fun createAsync(request: CreatePurchaseOrderRequest): Result<CreatePurchaseOrderResponse> {
        // A fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        // runCatching catches every Throwable, including cancellation, which the getOrElse below
        // rethrows. The return statements inside are non-local returns from createAsync because
        // runCatching is inline, so they skip the getOrElse mapping.
        return runCatching {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/inventory/purchase-order/",
                    "create"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body = request)
            }
            // The status code is captured before the body is read, and every ApiError built below
            // carries it.
            val httpCode = response.status.value
            // This failed body read is returned directly, so it never reaches the exception
            // mapping in getOrElse.
            val apiResponse = readCappedResponseBody(response, tag, "create").getOrElse { cause ->
                return Result.failure(cause)
            }
            // A non-2xx status takes priority over a blank body. For example, a 409 with an empty
            // body becomes apiErrorForErrorBody(409, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "create: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, apiResponse))
            }
            if (apiResponse.isBlank()) {
                SeldaroLogger.e(tag, "create: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }
            try {
                // Uses the non-nullable serializer, so the call succeeds only if a
                // CreatePurchaseOrderResponse object is decoded.
                val decoded = decoder.decodeFromString(
                    CreatePurchaseOrderResponse.serializer(),
                    apiResponse
                )
                SeldaroLogger.d(tag, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        }.getOrElse { cause ->
            when (cause) {
                is CancellationException -> throw cause
                is ResponseException -> Result.failure(apiErrorForResponseException(cause, tag, "create"))
                is HttpRequestTimeoutException -> {
                    // The when takes the first branch that matches, so timeouts are mapped here
                    // before the IOException branch can claim them.
                    SeldaroLogger.e(tag, "create timed out: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Timeout(
                            message = cause.message ?: "Request timed out",
                            cause = cause
                        )
                    )
                }
                is IOException -> {
                    // I/O failures keep the original exception as cause, so callers can inspect
                    // the underlying error.
                    SeldaroLogger.e(tag, "create I/O error: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = cause.message ?: "Network I/O error",
                            cause = cause
                        )
                    )
                }
                else -> {
                    // This catches any other Throwable, including errors thrown while building the
                    // route or the request body.
                    SeldaroLogger.e(tag, "create failed: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = cause.message ?: "Network request failed",
                            cause = cause
                        )
                    )
                }
            }
        }
    }

    // Posts the update with a fresh idempotency key and maps every failure to a failed Result.
    override suspend fun updateAsync(
        request: UpdatePurchaseOrderRequest,
    ): Result<UpdatePurchaseOrderResponse> {
        // Generated once per updateAsync call outside the try. Every retry a caller makes
        // therefore carries a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        // method serves only as the label for logs and helper calls, while the route's action
        // string is written separately on the next lines.
        val method = "update"
        // Reads the decoder through getDecoder(), whereas retrieveAsync and deleteAsync use the
        // decoder property.
        val json = getDecoder()
        return try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "update"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val httpCode = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, method)
            // A failed body read is returned as-is. Once this check has passed, the getOrThrow
            // below cannot throw.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            // For example, a 422 with a JSON error body is handed to apiErrorForErrorBody(422,
            // body), and the ApiError it builds becomes the failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode,
                    ),
                )
            }
            try {
                // Decoding with the non-nullable serializer turns a 2xx body of null into a
                // decode_error failure.
                val result = json.decodeFromString(UpdatePurchaseOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException is matched before the I/O branch. Its mapping and any logging are
            // left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    // ---- delete purchase order ----
    override suspend fun deleteAsync(
        request: DeletePurchaseOrderRequest
    ): Result<DeletePurchaseOrderResponse> {
        // Each deleteAsync call gets its own key, generated before the try.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        val method = "delete"
        val json: Json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A read failure returns immediately from deleteAsync through the inline getOrElse.
            val body = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }
            // The if/else chain is the value of the try expression, so each branch yields the
            // Result directly instead of using return. The order is: HTTP error, then blank 2xx
            // body, then decode.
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
                    // The reified decodeFromString overload looks up the serializer for
                    // DeletePurchaseOrderResponse from the type argument.
                    val decoded = json.decodeFromString<DeletePurchaseOrderResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // This keeps cancellation from being swallowed by the Exception clause below
                    // and reported as a decode failure.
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException must stay ahead of the IOException and Throwable branches to be
            // mapped by apiErrorForResponseException rather than as a generic network error.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

    // Purchase order network calls. [sendAsync] posts a purchase order and maps the HTTP result,
    // decoding errors and network failures into a Result.
    // ─── IPurchaseOrderNetwork ────────────────────────────────────────────────────

    override suspend fun sendAsync(
        request: SendPurchaseOrderRequest
    ): Result<SendPurchaseOrderResponse> {
        // tag and method are passed to readCappedResponseBody and apiErrorForResponseException as
        // well as used in the logs here.
        val tag = "PurchaseOrderNetwork"
        val method = "send"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()

        return try {
            // The route is resolved inside the try, so a lookup failure becomes a network_error
            // failure.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/purchase-order/",
                "send"
            )

            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status code is read before the body, and the HTTP error, empty response and
            // decode failures all use this value.
            val httpCode = response.status.value

            // Reads the body with a size cap.
            val bodyResult = readCappedResponseBody(response, tag, method)
            // This return exits sendAsync with the read failure, before the status is considered.
            val body = bodyResult.getOrElse { error ->
                return Result.failure(error)
            }

            // An error status is reported through apiErrorForErrorBody even when the body is
            // blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // For example, a 204 with no content fails here with "empty_response" and status 204,
            // because a 2xx reply has to decode to a response object.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code    = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }

            // The inner try catches only Exception subtypes. A non-Exception Throwable thrown
            // during decoding escapes to the outer Throwable branch and becomes network_error.
            return try {
                val decoded = json.decodeFromString<SendPurchaseOrderResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The decoder's message is copied into the ApiError message, and the HTTP status
                // is kept as the error's status.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code    = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }

        } catch (e: CancellationException) {
            throw e          // must rethrow — never swallow CancellationException

        } catch (e: ResponseException) {
            // This branch does not log, so any log entry for a ResponseException comes only from
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, method))

        } catch (e: HttpRequestTimeoutException) {
            // The timeout keeps its own ApiError type, which lets callers react to it separately
            // from other network failures.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause   = e
                )
            )

        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code    = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause   = e
                )
            )

        } catch (t: Throwable) {
            // Anything not matched above, such as a config or serialization setup failure, is
            // reported as network_error with the original throwable as cause.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code    = "network_error",
                    message = t.message ?: "Network request failed",
                    cause   = t
                )
            )
        }
    }

    // Sends the receive-purchase-order request and maps the HTTP response,
    // or any failure, to a Result.
    public override suspend fun receiveAsync(request: ReceivePurchaseOrderRequest): Result<ReceivePurchaseOrderResponse> {
        // The key is created before the try, so an exception from IdempotencyKey.fresh propagates
        // instead of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        val method = "receive"
        // This local shadows the inherited decoder so that the value is read only once for this
        // call.
        val decoder = decoder
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "receive"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // This status code is attached to the HTTP error, the empty response and the decode
            // error built below.
            val code = httpResponse.status.value
            // A failed body read is returned as it is.
            val body = httpResponse.readCappedResponseBody(tag = tag, fn = method)
                .getOrElse { return Result.failure(it) }
            // For example, a 500 whose body is an error document becomes apiErrorForErrorBody(500,
            // body), without any attempt at decoding.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx response must carry a body.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", code),
                )
            }
            try {
                // Non-nullable decoding means a 2xx body of null ends in the decode_error branch
                // below.
                val out = decoder.decodeFromString<ReceivePurchaseOrderResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(out)
            } catch (ce: CancellationException) {
                // This rethrow must come before the Exception clause, since CancellationException
                // is itself an Exception.
                throw ce
            } catch (e0: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e0.message}", e0)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e0.message}", code),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by apiErrorForResponseException with the same tag and
            // method name used in the logs.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // A timeout is reported as ApiError.Timeout rather than as a
            // connectivity failure.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            // Other I/O failures are grouped as network_error, and the original exception is kept
            // as cause.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    // Purchase-order network calls. The cancel call posts a cancellation to the purchase-order endpoint
    // and turns every outcome into a [Result].
    override suspend fun cancelAsync(request: CancelPurchaseOrderRequest): Result<CancelPurchaseOrderResponse> {
        // Generated before the try, so every cancelAsync call gets its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        // opName is both the endpoint action passed to getRestApiEndPointFor and the log label, so
        // renaming it changes the route as well.
        val opName = "cancel"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", opName)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, opName)
            // fold with an inline lambda lets the failure branch return from cancelAsync directly,
            // while a successful read yields the body text.
            val responseBody = bodyResult.fold(onSuccess = { it }, onFailure = {
                return Result.failure(it)
            })
            // The status check comes before the blank check, so an error reply with an empty body
            // is still mapped by apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$opName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$opName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                // A cancel reply of null, or one missing required fields, throws here and becomes
                // decode_error with the HTTP status attached.
                val decoded = json.decodeFromString<CancelPurchaseOrderResponse>(responseBody)
                SeldaroLogger.d(tag, "$opName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapping and logging for a ResponseException are delegated entirely to
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            // A timeout must be caught here, ahead of the IOException branch, to be reported as
            // ApiError.Timeout.
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // This fallback covers every remaining Throwable, including a failed route lookup, and
            // reports it as network_error.
            SeldaroLogger.e(tag, "$opName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

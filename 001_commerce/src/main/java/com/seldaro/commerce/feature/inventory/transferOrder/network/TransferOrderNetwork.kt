/*
 * Sends transfer-order operations to the warehouse REST API as JSON POSTs, one per operation:
 * create, update, delete, get, list, ship, receive and cancel. Each operation comes in two forms.
 * The callback form passes the decoded reply, or null, to onResult. The Async form returns a
 * Result holding either the decoded reply or an ApiError. Every call builds its URL from
 * SeldaroConfig using one base path plus an action name, attaches a newly generated
 * Idempotency-Key header, and reads the body as text before deciding the outcome.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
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
import kotlin.Result
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString

// Network calls for transfer orders.

class TransferOrderNetwork: BaseNetwork() ,ITransferOrderNetwork {

    /**
     * Callback form of create: posts the request and calls onResult once. It passes the decoded
     * detail, or null when the body is blank, the status is not 2xx, or anything throws before
     * delivery. Blank is checked before status, so a 500 with an empty body logs the blank-payload
     * message rather than the HTTP code.
     */
    override suspend fun create(
        request: CreateTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit
    ) {
        // The base path and action name together select the endpoint; createAsync passes the same
        // pair, so both forms reach the same route.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "create")

        // Set only just before onResult receives a decoded value. The catch reads it to tell a
        // failure raised inside the caller's callback from a network or decode failure, so
        // onResult is not called a second time with null after it already ran.
        var delivered = false
        try {
            // A fresh key per call lets the server detect duplicate submissions.
            val idempotencyKey = IdempotencyKey.fresh()

            // post suspends until a response arrives; a transport error thrown here goes to the
            // catch below and becomes onResult(null).
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            // The whole body is read as text once, and both the blank check and the decode below
            // work from this one string.
            val rawText = response.bodyAsText()
            // isBlank is true for an empty or whitespace-only body, for example a 204 reply, which
            // is reported as null without the status being looked at.
            if (rawText.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")
            // Reached only with a non-blank body; a 404 carrying a JSON error message ends here,
            // and that message is logged only as the status number, not decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val decoder = getDecoder()
            // The serializer is made nullable so a literal JSON null body decodes to a null result
            // instead of throwing; malformed JSON still throws and is handled by the catch.
            val decoded: TransferOrderDetailResponse? =
                decoder.decodeFromString(TransferOrderDetailResponse.serializer().nullable, rawText)
            delivered = true
            // onResult runs inside the try, which is why the delivered flag is needed to keep its
            // own exceptions apart from request failures.
            onResult(decoded)
        } catch (e: Throwable) {
            // Rethrown first so coroutine cancellation stops the caller instead of being reported
            // through the callback as a failed create.
            if (e is CancellationException) throw e
            // With delivered set, the exception came from onResult itself; rethrowing keeps the
            // caller's own error visible and avoids a second callback with null.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            // Every failure that reaches this line, whether transport, status-independent read or
            // decode, collapses to the same null result, so the caller cannot tell them apart.
            onResult(null)
        }
    }

    /** Posts a transfer order update, decodes the reply and hands the result to [onResult]. */
    override suspend fun update(
        request: UpdateTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        // Local tag with the same text as the class tags; only this method logs through it.
        val _tag = "TransferOrderNetwork"

        // Same base path as create with the action "update"; updateAsync builds its action from a
        // variable holding the same text.
        val _url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "update")
        var delivered = false
        try {
            val _idempotencyKey = IdempotencyKey.fresh()
            // Same request shape as create: JSON content type, a new Idempotency-Key for this call
            // and the request object as the body.
            val response: HttpResponse = seldaroClient.post(_url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", _idempotencyKey)
                setBody(request)
            }

            val responseText: String = response.bodyAsText()

            // The when keeps the order used by the other callback methods: blank body first, then
            // status, then decode, with each branch calling onResult exactly once.
            when {
                responseText.isBlank() -> {
                    SeldaroLogger.e(_tag, "update: null response or payload")
                    onResult(null)
                }

                else -> {
                    SeldaroLogger.d(_tag, "update: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(
                            _tag,
                            "update: HTTP ${response.status.value}"
                        )
                        onResult(null)
                    } else {
                        // Uses the inherited decoder property instead of getDecoder(); with the
                        // nullable serializer a JSON null body yields null rather than an
                        // exception.
                        val decoded = decoder.decodeFromString(TransferOrderResponse.serializer().nullable, responseText)
                        delivered = true
                        onResult(decoded)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Coroutine / job cancellation is control flow, not a network
            // fault. Re-throw so structured concurrency works; never log or
            // call the failure callback for it.
            throw e
        } catch (e: Throwable) {
            // A throw after delivered was set came from the callback, so it is rethrown rather
            // than turned into a second onResult(null).
            if (delivered) throw e
            // Unexpected failure: log it, then report failure via the callback.
            SeldaroLogger.e(_tag, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Callback form of delete with the same flow as create: blank body or non-2xx status gives
     * null, otherwise the decoded DeleteTransferOrderResponse is passed on.
     */
    override suspend fun delete(request: DeleteTransferOrderRequest, onResult: (DeleteTransferOrderResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "delete")
        // Plays the same role as delivered in the other callback methods: true only once onResult
        // has been handed a decoded value.
        var resultDelivered = false
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val httpResponse: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = httpResponse.bodyAsText()
            // Blank check before status, as in create, so an error status with an empty body is
            // logged as a missing payload.
            if (body.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "delete: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // Nullable serializer, so a JSON null body reaches onResult as null instead of failing
            // the decode.
            val decoded = decoder.decodeFromString(DeleteTransferOrderResponse.serializer().nullable, body)
            resultDelivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation must propagate instead of being reported as a failed call.
            if (e is CancellationException || resultDelivered) throw e
            SeldaroLogger.e("TransferOrderNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    // MARK: --------------- Public Functions ---------------
    override suspend fun retrieve(
        request:RetrieveTransferOrderRequest,
        onResult:(TransferOrderDetailResponse?)->Unit
    ){
        // The URL action is "get" even though the method and its log messages say retrieve;
        // retrieveAsync uses the same "get" action.
        val urlString = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/","get")
        var delivered = false
        try{
            val key = IdempotencyKey.fresh()
            // Unlike the sibling methods, this builds an HttpStatement with preparePost and sends
            // it with execute(); the response it yields is then read below like the others.
            val response = seldaroClient.preparePost(urlString){
                contentType(ContentType.Application.Json)
                header("Idempotency-Key",key)
                setBody(request)
            }.execute()

            val body = response.bodyAsText()
            // Same order as the other callback methods: blank body reported first, status checked
            // only for a non-blank body.
            if (body.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "retrieve: success")

            if(!response.status.isSuccess()){
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val json = getDecoder()
            // The reified decodeFromString with a nullable type argument gives the same result as
            // the nullable serializer in create: a JSON null body becomes null.
            val decoded = json.decodeFromString<TransferOrderDetailResponse?>(body)
            delivered = true
            onResult(decoded)
        }catch (e:CancellationException){
            throw e
        }catch (e:Throwable){
            // Exceptions thrown from onResult after delivery propagate unchanged instead of
            // producing a second, null callback.
            if (delivered) throw e
            SeldaroLogger.e("TransferOrderNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    // ===============================
    // List transfer orders (POST with body)
    // ===============================
    override suspend fun list(
        request: RetrieveTransferOrdersRequest,
        onResult: (TransferOrdersResponse?) -> Unit
    ) {
        // Route built from the shared base path and the action "list"; listAsync builds the same
        // route inside its post call.
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/", "list")
        var delivered = false
        try {
            // Listing is also sent as a POST with a JSON body, since the filter criteria travel in
            // the request object.
            val response: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)

                // Idempotency header
                header("Idempotency-Key", IdempotencyKey.fresh())

                setBody(request)
            }

            val responseBody = response.bodyAsText()

            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "list: null response or payload")
                onResult(null)
                return
            }
            else{
                // This else branch only logs; execution continues to the status check below in
                // either case.
                SeldaroLogger.d(TAG, "list: success")
            }

            // Reached only when the body is non-blank, so a non-2xx reply with an error body is
            // logged with its status code and reported as null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Explicitly tell Kotlin what's decoding
            val decoded: TransferOrdersResponse? =
                decoder.decodeFromString<TransferOrdersResponse?>(responseBody)

            delivered = true
            // delivered is set just before the callback so a throw from onResult is rethrown below
            // rather than reported as a list failure.
            onResult(decoded)

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e(TAG, "list failed: ${e.message}", e)
            onResult(null)
        }
    }

    // Posts a transfer order shipment and passes the decoded result, or null on failure, to the callback.
    override suspend fun ship(request: ShipTransferOrderRequest, onResult: (TransferOrderResponse?) -> Unit) {
        // Route from the shared base path and the action "ship"; shipAsync reaches the same route
        // through BASE_PATH.
        val api = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "ship")
        var delivered = false
        try {
            // The request carries the JSON body and a new Idempotency-Key generated inside the
            // builder.
            val response = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            // Same blank-then-status order as the other callback methods, written on single lines:
            // each failure logs, calls onResult(null) and returns.
            if (text.isBlank()) { SeldaroLogger.e("TransferOrderNetwork", "ship: null response or payload"); onResult(null); return }
            SeldaroLogger.d("TransferOrderNetwork", "ship: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("TransferOrderNetwork", "ship: HTTP ${response.status.value}"); onResult(null); return }
            // Nullable reified decode, so a JSON null body becomes a null result; a body of the
            // wrong shape throws and is reported as null by the catch.
            val decoded = decoder.decodeFromString<TransferOrderResponse?>(text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation rethrown before the delivered check, so it propagates whether or not
            // the callback had already run.
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e("TransferOrderNetwork", "ship failed: ${e.message}", e)
            onResult(null)
        }
    }

    // ---- Receive Items POST ------------------------------------------------------------

    /**
     * Posts a receive request for a transfer order and passes the decoded detail to
     * [onResult], or null when the call fails or returns no payload.
     */
    override suspend fun receiveItems(
        request: ReceiveTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit,
    ) {
        // ENDPOINT and ACTION_RECEIVE are companion constants holding the same base path and
        // action text that receiveItemsAsync writes inline, so a route change must be made in both
        // places.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor(ENDPOINT, ACTION_RECEIVE)
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // JSON POST with a new Idempotency-Key, matching the other callback methods.
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // Blank body reported first, so a failing status with an empty body reaches the caller
            // as null without its HTTP code being logged.
            if (payload.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "receiveItems: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(LOG_TAG, "receiveItems: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "receiveItems: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable serializer from getDecoder(); a JSON null body gives null, malformed JSON
            // throws into the catch.
            val decoded = getDecoder().decodeFromString(TransferOrderDetailResponse.serializer().nullable, payload)
            delivered = true
            onResult(decoded)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown before anything is logged, keeping coroutine cancellation
            // out of the failure path.
            if (throwable is CancellationException) throw throwable
            if (delivered) throw throwable
            SeldaroLogger.e(LOG_TAG, "receiveItems failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

    override suspend fun cancel(
        request: CancelTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        // PATH_CANCEL supplies the action while the base path is a literal; cancelAsync writes
        // both as literals, so they must be kept in step by hand.
        val apiRoute = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", PATH_CANCEL)
        var delivered = false
        try {
            // Each call sends a freshly generated Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // Same blank-then-status order as the sibling callback methods, each failure ending in
            // a single onResult(null).
            if (payload.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "cancel: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(LOG_TAG, "cancel: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "cancel: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable reified decode: a JSON null body yields null, any other undecodable body
            // throws and is reported as null by the catch.
            val decoded = decoder.decodeFromString<TransferOrderResponse?>(payload)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A throw coming from onResult after delivery is rethrown rather than answered with a
            // second, null callback.
            if (delivered) throw t
            SeldaroLogger.e(LOG_TAG, "cancel failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts a new transfer order and maps the HTTP response, or any failure, to a Result.
    override suspend fun createAsync(request: CreateTransferOrderRequest): Result<TransferOrderDetailResponse> {
        // The key and decoder are obtained before the try, so an exception from either is not
        // mapped to a Result and reaches the caller directly.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val method = "create"
        val decoder = getDecoder()
        try {
            // Uses getSeldaroClient() where the sibling methods read the seldaroClient property.
            val client = getSeldaroClient()
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "create")

            val httpResponse: HttpResponse = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status code is captured once so that every ApiError built below carries the same
            // number.
            val statusCode = httpResponse.status.value
            // readCappedResponseBody returns a Result, and getOrElse with a non-local return hands
            // a read failure straight back before any status check. The body is read before the
            // status test so an error body can be given to apiErrorForErrorBody.
            val body = readCappedResponseBody(httpResponse, tag, method).getOrElse { return Result.failure(it) }

            // Unlike the callback form, status is checked before blankness: a 503 with a blank
            // body becomes apiErrorForErrorBody(503, body), not empty_response.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                // apiErrorForErrorBody receives both the status and the raw body text to build the
                // failure value.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // Reached only for a 2xx status: a 200 or 204 with a blank body fails with code
            // empty_response and that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode
                    )
                )
            }

            // The nested try keeps decode failures apart from transport failures. Decode failures
            // become ApiError.Server with code decode_error and the real status, instead of
            // ApiError.Network from the outer catches.
            return try {
                // Non-nullable type argument: a JSON null body throws here and is reported as
                // decode_error rather than succeeding with null.
                val dto = decoder.decodeFromString<TransferOrderDetailResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(dto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached when the client throws for the response itself, for example with Ktor's
            // expectSuccess enabled; nothing is logged here and apiErrorForResponseException
            // receives the tag and method name.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This clause sits before IOException, so a timeout exception that is also an
            // IOException is reported as ApiError.Timeout rather than as a network error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, map to ApiError.Network with code
            // network_error.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Any remaining throwable raised inside the try, including runtime errors, also maps
            // to network_error; only cancellation escapes from the try.
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * - Every exit path is wrapped into a [Result]; the throwing client is
     *   hidden from callers.
     * - [CancellationException] rethrown so a cancelled parent Job aborts the
     *   network call cleanly.
     * - The response body is read exactly once as a String, with a size cap.
     */
    override suspend fun updateAsync(request: UpdateTransferOrderRequest): Result<TransferOrderResponse> {
        // Same mapping as createAsync; the idempotency key is generated outside the try, once per
        // call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val operationName = "update"
        // json is the inherited decoder property, read once and used for the decode below.
        val json = decoder
        // The try is an expression: the value of its final branch is the returned Result, while
        // the early exits use explicit return.
        return try {
            val client = seldaroClient
            // The action is a string template of operationName, which produces the plain text
            // "update".
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "$operationName")
            // Built with the generic request builder and method set to Post, giving the same kind
            // of request as client.post in the sibling methods.
            val httpResponse: HttpResponse = client.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = httpResponse.status.value
            // Extension-call form of readCappedResponseBody; a read failure is returned unchanged
            // through the non-local return in getOrElse.
            val rawBody = httpResponse.readCappedResponseBody(tag, "$operationName").getOrElse { error ->
                return Result.failure(error)
            }

            // Status before blankness, so a non-2xx reply is always reported through
            // apiErrorForErrorBody, even when its body is blank.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operationName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            // Only a 2xx reply gets here; a blank body fails with empty_response and the captured
            // status.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = statusCode
                    )
                )
            }

            // Its value becomes the value of the outer try and therefore the method's return.
            try {
                val response = json.decodeFromString<TransferOrderResponse>(rawBody)
                SeldaroLogger.d(tag, "$operationName: success")
                Result.success(response)
            } catch (error: CancellationException) {
                // Rethrown before the generic Exception clause so cancellation during decoding is
                // not mistaken for a decode_error.
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operationName: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${error.message}",
                        status = statusCode
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            // Unlike the other branches, nothing is logged here directly; the tag and operation
            // name are passed to apiErrorForResponseException instead.
            Result.failure(apiErrorForResponseException(error, tag, "$operationName"))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${error.message}", error)
            // Placed before the IOException clause so a timeout that is also an IOException keeps
            // the Timeout type.
            Result.failure(ApiError.Timeout(cause = error, message = error.message ?: "Request timed out"))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = error,
                    message = error.message ?: "Network I/O error"
                )
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = throwable,
                    message = throwable.message ?: "Network request failed"
                )
            )
        }
    }

    /**
     * Instance property with the same text as the companion TAG and LOG_TAG.
     */
    private val TAG = "TransferOrderNetwork"

    /**
     * Result form of delete: non-2xx maps through apiErrorForErrorBody, a blank 2xx to
     * empty_response, an undecodable 2xx to decode_error, and thrown failures by type as in
     * createAsync.
     */
    override suspend fun deleteAsync(
        request: DeleteTransferOrderRequest
    ): Result<DeleteTransferOrderResponse> {
        // A fresh key is generated for every call.
        val idempotencyKey = IdempotencyKey.fresh()
        // method serves as both the URL action and the log label, so the two always match in this
        // method.
        val method = "delete"
        val json = getDecoder()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", method)
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read returns its own error through the non-local return, skipping the
            // status and blank checks.
            val body = readCappedResponseBody(response, TAG, method).getOrElse {
                return Result.failure(it)
            }

            // Status checked before blankness, so for example a 409 with any body is reported
            // through apiErrorForErrorBody with code 409.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode
                    )
                )
            }

            try {
                // Non-nullable decode: a JSON null body throws and is reported as decode_error
                // with the 2xx status.
                val decoded = json.decodeFromString<DeleteTransferOrderResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpCode
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Cooperative cancellation must propagate.
            throw ce
        } catch (e: ResponseException) {
            // Named arguments here, positional in the sibling methods; the same mapping function
            // is called.
            Result.failure(apiErrorForResponseException(e, tag = TAG, fn = method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Cancellation is re-thrown above; everything else maps to ApiError.Network.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    // Posts the retrieve request, reads the reply and maps every failure to a Result.
    override suspend fun retrieveAsync(
        request: RetrieveTransferOrderRequest
    ): Result<TransferOrderDetailResponse> {

        // Idempotency-Key: generate a fresh one and forward it.
        val idempotencyKey = IdempotencyKey.fresh()
        // method is only the log label; the URL below uses the action "get", matching the callback
        // form.
        val method = "retrieve"
        val json = decoder

        return try {

            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/warehouse/transfer-order/",
                    "get"
                )

            val client = seldaroClient

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The body is read and capped before the status test; a read failure is returned
            // as-is.
            val responseBody = readCappedResponseBody(response, TAG, method)
                .getOrElse { return Result.failure(it) }

            // Status before blankness: a non-2xx reply always goes to apiErrorForErrorBody with
            // its status and body.
            if (!response.status.isSuccess()) {

                SeldaroLogger.e(
                    tag = TAG,
                    message = "$method: HTTP error (${response.status.value})"
                )

                return Result.failure(
                    apiErrorForErrorBody(response.status.value, responseBody)
                )
            }

            // Reject a blank body.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = response.status.value)
                )
            }

            try {

                // Non-nullable type, so a JSON null body throws and is reported as decode_error.
                val data = json.decodeFromString<TransferOrderDetailResponse>(responseBody)

                SeldaroLogger.d(
                    tag = TAG,
                    message = "$method: success"
                )

                Result.success(data)

            } catch (cancellationException: CancellationException) {

                throw cancellationException

            } catch (serializationException: Exception) {

                // The catch is named serializationException but takes every Exception other than
                // cancellation, so any failure during decoding maps to decode_error.
                SeldaroLogger.e(
                    tag = TAG,
                    message = "$method: 2xx body failed to decode: ${serializationException.message}",
                    throwable = serializationException
                )

                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${serializationException.message}", status =  response.status.value)
                )
            }

        } catch (cancellationException: CancellationException) {

            throw cancellationException

        } catch (exception: ResponseException) {

            // Non-2xx responses can also surface here as a ResponseException.
            Result.failure(
                apiErrorForResponseException(exception, TAG, method)
            )

        } catch (exception: HttpRequestTimeoutException) {

            // Timeout is logged and wrapped as ApiError.Timeout; the clause precedes IOException
            // so a timeout that is also an IOException is not reported as a network error.
            SeldaroLogger.e(
                tag = TAG,
                message = "$method timed out: ${exception.message}",
                throwable = exception
             )

            Result.failure(
                ApiError.Timeout(message = exception.message ?: "Request timed out", cause = exception)
            )

        } catch (exception: IOException) {

            // Remaining I/O failures become ApiError.Network with code network_error.
            SeldaroLogger.e(
                tag = TAG,
                message = "$method I/O error: ${exception.message}",
                throwable = exception
            )

            Result.failure(
                ApiError.Network(code = "network_error", message = exception.message ?: "Network I/O error", cause = exception)
            )

        } catch (throwable: Throwable) {

            // Anything else thrown in the try, apart from cancellation, is also reported as
            // network_error.
            SeldaroLogger.e(
                tag = TAG,
                message = "$method failed: ${throwable.message}",
                throwable = throwable
            )

            Result.failure(
                ApiError.Network(code = "network_error", message = throwable.message ?: "Network request failed", cause = throwable)
            )
        }
    }

    /**
     * Sends the transfer-order query and maps the reply, or any failure
     * on the way, to a Result.
     */
    override suspend fun listAsync(request: RetrieveTransferOrdersRequest): Result<TransferOrdersResponse> {
        // Key generated once per call outside the try and sent with the request below.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val method = "list"
        val json = decoder
        return try {
            // The URL is built inside the try, so a failure in SeldaroConfig or
            // getRestApiEndPointFor is caught and mapped to network_error.
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/warehouse/transfer-order/", "list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // Named-argument extension call; a read failure leaves the function through the
            // non-local return.
            val body = response.readCappedResponseBody(
                tag = tag,
                fn = method
            ).getOrElse { return Result.failure(it) }

            when {
                // The when runs the first matching branch: status, then blankness, then decode;
                // for a 404 with a blank body only this first branch runs.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(
                        apiErrorForErrorBody(httpCode, body)
                    )
                }
                // Reached only for 2xx, so a 200 with a blank body yields empty_response with
                // status 200.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            status = httpCode
                        )
                    )
                }
                else -> try {
                    // Non-nullable decode: a JSON null body throws and is reported as
                    // decode_error.
                    val decoded = json.decodeFromString<TransferOrdersResponse>(body)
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
                            status = httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Client-thrown status errors are mapped by apiErrorForResponseException without a
            // separate log line here.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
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

    // Posts the ship request, reads the capped body and maps every outcome to a Result.
    override suspend fun shipAsync(request: ShipTransferOrderRequest): Result<TransferOrderResponse> {
        val method = "ship"

        //  A fresh key per call, sent as the Idempotency-Key header.
        val key                 = IdempotencyKey.fresh()
        return try {
            // BASE_PATH is the companion constant holding the same base path that most sibling
            // methods write as a literal.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, method)
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val code = response.status.value
            // The body Result is checked in two steps: a failure is returned through
            // exceptionOrNull, after which getOrThrow cannot throw.
            val bodyResult = readCappedResponseBody(response, TAG, method)
            bodyResult.exceptionOrNull()?.let { cause ->
                return Result.failure(cause)
            }

            val body = bodyResult.getOrThrow()

            // Status before blankness, so a non-2xx reply is always reported through
            // apiErrorForErrorBody with its code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                // Named arguments httpCode and body pass the status and raw text to the error
                // mapper.
                return Result.failure(apiErrorForErrorBody(httpCode = code, body = body))

            }

            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code))
            }

            try {
                // getDecoder() is called at decode time; a non-nullable decode makes a JSON null
                // body a decode_error.
                val decoded = getDecoder().decodeFromString<TransferOrderResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (responseException: ResponseException) {
            // Client-thrown status errors are mapped without a log line here, as in the other
            // Async methods.
            Result.failure(apiErrorForResponseException(responseException, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
        } catch (throwable: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(ApiError.Network(code = "network_error", message = throwable.message ?: "Network I/O error", cause = throwable))
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            Result.failure(ApiError.Network(code = "network_error", message = throwable.message ?: "Network request failed", cause = throwable))
        }
    }

    /**
     * Result form of receiveItems, written with fold over the body-read Result instead of early
     * returns.
     */
    override suspend fun receiveItemsAsync(request: ReceiveTransferOrderRequest): Result<TransferOrderDetailResponse> {
        // Minted once per call and sent as the Idempotency-Key header.
        val key = IdempotencyKey.fresh()
        val tag = TAG
        // op labels the log messages as receiveItems, while the URL action is "receive".
        val op = "receiveItems"
        val decoder = getDecoder()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/warehouse/transfer-order/",
                "receive"
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // Extension-call form; the Result is consumed by fold below instead of getOrElse.
            val bodyResult = response.readCappedResponseBody(tag, op)
            // fold runs onSuccess with the body text or onFailure with the read error, and its
            // value becomes the Result returned from the try.
            bodyResult.fold(
                onSuccess = { responseBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        // return@fold ends only the onSuccess lambda, making this Result the value
                        // of fold.
                        return@fold Result.failure(
                            apiErrorForErrorBody(status, responseBody)
                        )
                    }

                    if (responseBody.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        return@fold Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = status
                            )
                        )
                    }

                    try {
                        // Non-nullable serializer: a JSON null body throws and becomes
                        // decode_error with the 2xx status.
                        val parsed = decoder.decodeFromString(
                            TransferOrderDetailResponse.serializer(),
                            responseBody
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(parsed)
                    } catch (decodeException: CancellationException) {
                        throw decodeException
                    } catch (decodeException: Exception) {
                        SeldaroLogger.e(
                            tag,
                            "$op: 2xx body failed to decode: ${decodeException.message}",
                            decodeException
                        )
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${decodeException.message}",
                                status = status
                            )
                        )
                    }
                },
                onFailure = { exception ->
                    Result.failure(exception)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the same mapping function used by the other Async methods.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Result form of cancel with the same outcome mapping as the other Async methods.
     */
    override suspend fun cancelAsync(request: CancelTransferOrderRequest): Result<TransferOrderResponse> {
        // A fresh key per call lets the server drop duplicate cancel requests.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val method = "cancel"
        val json = getDecoder()
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "cancel")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Status code captured once so each ApiError below carries the same value.
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }
            // The if/else-if chain is the last expression of the try, so whichever branch runs
            // supplies the returned Result.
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
                    // Non-nullable decode: a JSON null body throws and is reported as
                    // decode_error.
                    val decoded = json.decodeFromString<TransferOrderResponse>(body)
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // The timeout clause comes before IOException, so a timeout that is also an
            // IOException keeps the Timeout type.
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

    /**
     * Holds the log tags, route pieces and an accessor; TAG and BASE_PATH are public, the other
     * constants private.
     */
    companion object {
        const val TAG = "TransferOrderNetwork"
        private const val LOG_TAG = "TransferOrderNetwork"
        /**
         * Same text as BASE_PATH and as the literal base path used in most methods; each copy is
         * separate, so changing the route means changing all of them.
         */
        private const val ENDPOINT = "/api/warehouse/transfer-order/"
        private const val ACTION_RECEIVE = "receive"
        private const val PATH_CANCEL = "cancel"
        const val BASE_PATH = "/api/warehouse/transfer-order/"

        /**
         * Returns whatever TransferOrderNetwork SeldaroKoin supplies, so its lifetime and sharing
         * follow that registration.
         */
        fun shared(): TransferOrderNetwork = SeldaroKoin.get()
    }
}

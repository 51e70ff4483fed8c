/*
 * Sends pre-order and backorder-configuration requests to the backend. Every method posts its
 * request as JSON to an action under /api/v1/preorders and attaches a newly generated
 * Idempotency-Key header. The callback methods read the whole body, decode it with a nullable
 * serializer and pass either the decoded value or null to onResult; blank bodies, non-2xx statuses
 * and thrown errors all end as null. The Async methods read a capped body and return a Result,
 * mapping each failure kind to an ApiError variant. Both styles rely on the shared SeldaroConfig
 * endpoint lookup, the client, and the decoder from BaseNetwork, and both rethrow
 * CancellationException.
 */
package com.seldaro.commerce.feature.preorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.BackorderConfigListResponse
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.DeleteBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.ListBackorderConfigsRequest
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
import com.seldaro.core.feature.preorder.network.PreOrderOperationResponse
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest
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
import kotlinx.serialization.decodeFromString

// Thin network wrapper around the `/api/v1/preorders` endpoints. Failures are logged
// through [SeldaroLogger] and reported to the caller as a null result.
/**
 * REST network layer for Pre-order operations, built on [BaseNetwork]
 * and its shared decoder.
 *
 * ## Cancellation
 * A [CancellationException] is never converted into a failure [Result] — it
 * propagates so structured concurrency holds.
 */
@StabilityInferred(parameters = 0)
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    /**
     * Posts a create request and reports through onResult. A 2xx reply with a non-blank body gives
     * the decoded PreOrderResponse; anything else gives null. The body is checked for blankness
     * before the status, so an empty error reply is logged as a blank body rather than as an HTTP
     * failure.
     */
    override suspend fun createPreOrder(
        request: CreatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        // The URL is built before the try, so an exception from getRestApiEndPointFor is thrown to
        // the caller rather than reported as a null result.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/create")
        // Becomes true only after decoding succeeds, just before the success callback. The catch
        // block uses it to tell an error thrown by onResult itself apart from a network or decode
        // failure.
        var delivered = false
        try {
            // A new key is drawn on every invocation, so calling this method again with the same
            // request sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            // The content type and key header are set inside the request builder, and setBody then
            // attaches the request object as the payload.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text with no size limit, unlike the Async variants, which go
            // through readCappedResponseBody.
            val bodyString = response.bodyAsText()
            // isBlank rejects empty and whitespace-only bodies alike; for example, a body of two
            // spaces stops here before any decode is tried.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(TAG, "createPreOrder: blank response body from $url")
                onResult(null)
                return
            }
            // This line runs only after the blank check, so the logged length is always at least
            // one.
            SeldaroLogger.d(TAG, "createPreOrder: response received, ${bodyString.length} bytes")
            if (response.status.isSuccess()) {
                // The nullable serializer lets a literal JSON null body decode to null, which
                // reaches onResult looking the same as a failure. Malformed JSON throws and is
                // handled by the catch block.
                val decoded = decoder.decodeFromString(PreOrderResponse.serializer().nullable, bodyString)
                // Set after the decode and before the callback. A decode exception still produces
                // onResult(null), while an exception escaping the callback is rethrown.
                delivered = true
                onResult(decoded)
            } else {
                SeldaroLogger.e(TAG, "createPreOrder: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (t: Throwable) {
            // Cancellation must propagate to the calling coroutine.
            if (t is CancellationException) throw t
            // Rethrows errors raised by the success callback, so the caller sees them instead of
            // receiving a second, null callback.
            if (delivered) throw t
            // Every other throwable, including I/O, timeout and serialization errors, is logged
            // with its stack and collapsed into a null result.
            SeldaroLogger.e(TAG, "createPreOrder failed", t)
            onResult(null)
        }
    }

    /**
     * Asks the backend whether the requested product is currently
     * pre-orderable, and what it costs.
     *
     * Never throws (except on cancellation) — any network/decoding failure,
     * a blank body or a non-success HTTP status invokes [onResult] with
     * `null`.
     */
    override suspend fun retrievePreOrder(
        request: RetrievePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        // The endpoint is resolved outside the try, so a failure in the lookup propagates to the
        // caller instead of becoming a null result.
        val url: String =
            SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/retrieve",
            )
        var delivered = false
        try {
            // Even this lookup carries an Idempotency-Key, in the same request shape as every
            // other method here.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrievePreOrder: response received, ${raw.length} bytes")

            // An early return takes the place of createPreOrder's else branch; a non-2xx reply
            // ends in the same null result.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val parsed = getDecoder().decodeFromString(PreOrderResponse.serializer().nullable, raw)
            // Reached only once parsing has succeeded, so a serialization exception thrown by the
            // decode is still reported as null.
            delivered = true
            onResult(parsed)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // An exception thrown by onResult(parsed) is rethrown here rather than answered with
            // onResult(null).
            if (delivered) throw t
            SeldaroLogger.e(TAG, "retrievePreOrder failed", t)
            onResult(null)
        }
    }

    // listPreOrders posts the request with an idempotency key, reads the reply body, decodes it and
    // hands the result, or null on failure, to the callback.
    override suspend fun listPreOrders(
        request: ListPreOrdersRequest,
        onResult: (PreOrderListResponse?) -> Unit
    ) {
        val apiURL =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/list")
        // delivered is what separates a failure in the callback from a failure in the request.
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiURL) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                // The tag is written out as a literal here; it matches the TAG constant in the
                // companion.
                SeldaroLogger.e("PreOrderNetwork", "listPreOrders: blank response body from $apiURL")
                onResult(null)
                return
            }
            SeldaroLogger.d(
                "PreOrderNetwork", "listPreOrders: response received, ${responseText.length} bytes"
            )
            // The status check comes after the blank check, so a non-2xx reply with an empty body
            // logs as blank, not as an HTTP error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "listPreOrders: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decodes into PreOrderListResponse. A body of JSON null yields null, which the
            // callback cannot distinguish from a failed request.
            val decoded = getDecoder().decodeFromString(
                PreOrderListResponse.serializer().nullable,
                responseText
            )
            delivered = true
            onResult(decoded)
        } catch (cause: Throwable) {
            if (cause is CancellationException) throw cause
            // Errors raised by onResult(decoded) propagate to the caller unchanged.
            if (delivered) throw cause
            SeldaroLogger.e("PreOrderNetwork", "listPreOrders failed", cause)
            onResult(null)
        }
    }

    /**
     * Follows the same flow as createPreOrder but is wrapped in runCatching. The early exits use
     * return@runCatching, which ends only the lambda; because nothing follows the onFailure chain,
     * that also ends the method.
     */
    override suspend fun updatePreOrder(
        request: UpdatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        val api = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/v1/preorders",
            "/update",
        )
        var delivered = false
        // runCatching catches every Throwable, including CancellationException, so onFailure has
        // to rethrow cancellation explicitly to keep structured concurrency intact.
        runCatching {
            // Mutating call: a fresh Idempotency-Key is sent with the write.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(api) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText = response.bodyAsText()
            if (rawText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrder: blank response body from $api")
                onResult(null)
                // The labelled return makes the Result a success, so onFailure does not run and
                // onResult is not called a second time for this path.
                return@runCatching
            }
            SeldaroLogger.d("PreOrderNetwork", "updatePreOrder: response received, ${rawText.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            // The nullable serializer means a JSON null reply is passed to onResult as null
            // without any error being logged.
            val parsed = decoder.decodeFromString(
                PreOrderResponse.serializer().nullable,
                rawText,
            )
            delivered = true
            onResult(parsed)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // onFailure is inline, so this throw leaves the method itself and is not captured into
            // another Result.
            if (delivered) throw error
            SeldaroLogger.e("PreOrderNetwork", "updatePreOrder failed", error)
            onResult(null)
        }
    }

    // Updates a pre-order's status on the server and passes the decoded response,
    // or null on any failure, to onResult.
    public override suspend fun updatePreOrderStatus(
        request: UpdatePreOrderStatusRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        // Only the action suffix is held in a local; the root path is passed as a literal.
        val path       = "/update-status"
        val apiRoute   = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", path)
        var delivered = false
        try {
            val response   = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                // The key is generated inside the request builder rather than beforehand, still
                // once per call.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            if (bodyString.isBlank()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "updatePreOrderStatus: blank response body from $apiRoute",
                )
                // onResult returns Unit, so returning its result is the same as calling it and
                // then returning.
                return onResult(null)
            }
            SeldaroLogger.d(
                tag = "PreOrderNetwork",
                message = "updatePreOrderStatus: response received, ${bodyString.length} bytes",
            )
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "updatePreOrderStatus: HTTP ${response.status.value}",
                )
                // A non-2xx reply ends in null even when its body would decode.
                return onResult(null)
            }
            val json = decoder
            // The reified type argument PreOrderResponse? selects the nullable serializer,
            // equivalent to the serializer().nullable form used in the neighbouring methods.
            val decoded = json.decodeFromString<PreOrderResponse?>(bodyString)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Only errors thrown after decoding succeeded, that is from onResult(decoded), are
            // rethrown.
            if (delivered) throw t
            SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus failed", t)
            onResult(null)
        }
    }

    // Posts a cancellation, decodes the reply and reports the result, or null on error.
    override suspend fun cancelPreOrder(
        request: CancelPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        // Resolved before the try, like the other callback methods.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/v1/preorders",
            "/cancel",
        )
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
                // LOG_TAG holds the same text as TAG, so both tags group these logs together.
                SeldaroLogger.e(LOG_TAG, "cancelPreOrder: blank response body from $endPoint")
                onResult(null)
                return
            }
            SeldaroLogger.d(LOG_TAG, "cancelPreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "cancelPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The reified PreOrderResponse? type lets a JSON null reply reach onResult as null.
            val decoded = decoder.decodeFromString<PreOrderResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Rethrowing here keeps a failing callback from being invoked again with null.
            if (delivered) throw t
            SeldaroLogger.e(LOG_TAG, "cancelPreOrder failed", t)
            onResult(null)
        }
    }

    // Builds and sends the fulfil request, reads the reply body, and hands the
    // decoded response, or null on failure, to the callback.
    override suspend fun fulfillPreOrder(
        request: FulfillPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        // The config singleton is fetched into a local first. The route is still built outside the
        // try, so a lookup failure is thrown to the caller.
        val seldaroConfig = SeldaroConfig.shared()
        val apiRoute = seldaroConfig.getRestApiEndPointFor("/api/v1/preorders", "/fulfill")

        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Reads the full reply as text; this path applies no cap.
            val responseBody = httpResponse.bodyAsText()

            // A blank reply is reported as null regardless of the HTTP status.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "fulfillPreOrder: blank response body from $apiRoute"
                )
                onResult(null)
                return
            }

            SeldaroLogger.d(
                tag = "PreOrderNetwork",
                message = "fulfillPreOrder: response received, ${responseBody.length} bytes"
            )

            // Non-2xx statuses are logged with their numeric code, for example 409, and end in
            // null.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "PreOrderNetwork",
                    message = "fulfillPreOrder: HTTP ${httpResponse.status.value}"
                )
                onResult(null)
                return
            }

            // Decoding with the nullable serializer accepts a literal null reply as a valid null
            // result.
            val decoded = decoder.decodeFromString(
                PreOrderResponse.serializer().nullable,
                responseBody
            )
            delivered = true
            onResult(decoded)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            // Rethrows callback errors raised after a successful decode.
            if (delivered) throw throwable
            SeldaroLogger.e(
                tag = "PreOrderNetwork",
                message = "fulfillPreOrder failed",
                throwable = throwable
            )
            onResult(null)
        }
    }

    /**
     * Creates a backorder configuration through the config/create action. It reports the decoded
     * BackorderConfigResponse, or null on a blank body, a non-2xx status or any thrown error other
     * than cancellation or a failure raised by the callback.
     */
    override suspend fun createBackorderConfig(
        request: CreateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        // Backorder configuration actions sit under a config segment of the same pre-order root
        // path.
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/create")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The reply text is read in full before the status is examined.
            val raw = response.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: blank response body from $apiPath")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "createBackorderConfig: response received, ${raw.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A JSON null body decodes to a null config, which the callback sees the same way as a
            // failure.
            val decoded = decoder.decodeFromString(BackorderConfigResponse.serializer().nullable, raw)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Exceptions that escape onResult(decoded) are rethrown instead of triggering
            // onResult(null).
            if (delivered) throw t
            SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig failed", t)
            onResult(null)
        }
    }

    /**
     * Fetches a single backorder configuration and reports it, or null on any handled failure,
     * using the same blank, status and decode sequence as the other callback methods.
     */
    override suspend fun retrieveBackorderConfig(
        request: RetrieveBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val apiRoute = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/v1/preorders", "/config/retrieve")

        var delivered = false
        try {
            // Even this read sends a fresh key, consistent with every request in the class.
            val requestIdempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse = seldaroClient.post(apiRoute) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestIdempotencyKey)
                setBody(request)
            }

            val rawBody = httpResponse.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveBackorderConfig: blank response body from $apiRoute")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieveBackorderConfig: response received, ${rawBody.length} bytes")

            // A non-2xx reply is logged and ends in null; its body is not decoded.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveBackorderConfig: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // The body may decode to null, which is passed on as-is.
            val decoded = decoder.decodeFromString<BackorderConfigResponse?>(rawBody)
            // delivered is set only after the decode, so a decoding exception still results in
            // onResult(null).
            delivered = true
            onResult(decoded)

        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // A throw from the callback is propagated rather than reported as a second, null
            // result.
            if (delivered) throw t
            SeldaroLogger.e(TAG, "retrieveBackorderConfig failed", t)
            onResult(null)
        }
    }

    // Sends the backorder configuration update and passes the decoded result, or null, to the callback.
    override suspend fun updateBackorderConfig(
        request: UpdateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val route = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/update")
        var delivered = false
        // The plain return inside runCatching is a non-local return from updateBackorderConfig,
        // allowed because runCatching is inline; the block did not throw, so onFailure is skipped.
        runCatching {
            // A fresh key is generated for every call and sent in the Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            // The client is obtained through getSeldaroClient() here, not through the
            // seldaroClient used by the other methods.
            val response = getSeldaroClient().post(route) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val reply = response.bodyAsText()
            if (reply.isBlank()) {
                SeldaroLogger.e(TAG, "updateBackorderConfig: blank response body from $route")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "updateBackorderConfig: response received, ${reply.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "updateBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a JSON null reply become a null result.
            val decoded = getDecoder().decodeFromString(BackorderConfigResponse.serializer().nullable, reply)
            delivered = true
            onResult(decoded)
        }.onFailure {
            // runCatching also captures cancellation, so it is rethrown here first.
            if (it is CancellationException) throw it
            // Rethrows exceptions that escape onResult(decoded), so the callback is not called
            // again with null.
            if (delivered) throw it
            SeldaroLogger.e(TAG, "updateBackorderConfig failed", it)
            onResult(null)
        }
    }

    /**
     * Lists backorder configurations. The decoded BackorderConfigListResponse goes to onResult, or
     * null on a blank body, a non-2xx status or a handled error.
     */
    override suspend fun listBackorderConfigs(
        request: ListBackorderConfigsRequest,
        onResult: (BackorderConfigListResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/list")
        var delivered = false
        try {
            // A new key for each listing request.
            val key = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: blank response body from $url")
                onResult(null)
                return
            }

            SeldaroLogger.d("PreOrderNetwork", "listBackorderConfigs: response received, ${text.length} bytes")

            // The HTTP status is checked only after the body has been read and logged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A JSON null body decodes to a null result.
            val decoded = getDecoder().decodeFromString(BackorderConfigListResponse.serializer().nullable, text)
            delivered = true
            onResult(decoded)
        } catch (ex: Throwable) {
            if (ex is CancellationException) throw ex
            // Rethrows failures raised by onResult(decoded) after a successful decode.
            if (delivered) throw ex
            SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs failed", ex)
            onResult(null)
        }
    }

    /**
     * Only deleteBackorderConfig reads this property; the other methods pass the same path as a
     * literal. It is set at construction, so it is ready before any call.
     */
    private val basePath = "/api/v1/preorders"

    /**
     * Deletes a backorder configuration. The reply decodes to PreOrderOperationResponse rather
     * than to a configuration type, and it is reported as null on any handled failure.
     */
    override suspend fun deleteBackorderConfig(
        request: DeleteBackorderConfigRequest,
        onResult: (PreOrderOperationResponse?) -> Unit,
    ) {
        // Built from basePath and the config/delete action, outside the try.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(basePath, "/config/delete")
        var delivered = false
        try {
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient
                .post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            // Reads the complete reply body as text.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "deleteBackorderConfig: blank response body from $endpoint")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "deleteBackorderConfig: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "deleteBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The reified nullable type means a JSON null reply reaches the callback as null.
            val decoded = decoder.decodeFromString<PreOrderOperationResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (cause: Throwable) {
            // Cancellation must propagate to the calling coroutine
            if (cause is CancellationException) throw cause
            // Only errors after a successful decode, that is from the callback, are rethrown.
            if (delivered) throw cause
            SeldaroLogger.e(TAG, "deleteBackorderConfig failed", cause)
            onResult(null)
        }
    }

    /**
     * Implementation of `preorders/create`:
     * - POST to `/api/v1/preorders/create`.
     * - Stamp a fresh `Idempotency-Key` header on the request.
     * - Read the response body via `readCappedResponseBody`.
     * - Map non-2xx to a typed [com.seldaro.core.error.ApiError] via `apiErrorForErrorBody`.
     * - Map [ResponseException] via `apiErrorForResponseException`; timeouts, I/O and other
     *   failures become [ApiError.Timeout] or [ApiError.Network].
     */
    override suspend fun createPreOrderAsync(request: CreatePreOrderRequest): Result<PreOrderResponse> {
        // The key is drawn before the try, so the one attempt made here carries it.
        val key = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val method = "createPreOrder"
        // This local shadows the decoder property for the rest of the method.
        val decoder = this.decoder
        return try {
            // Unlike the callback methods, the URL is built inside the try, so a failure there is
            // mapped to an ApiError instead of escaping.
            val resp = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders", "/create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The status code is captured once so it can be attached to every ApiError built
            // below.
            val httpCode = resp.status.value
            val bodyOrErr = resp.readCappedResponseBody(tag, method)
            // A failed capped read returns its own Throwable unchanged, so its type comes from
            // readCappedResponseBody rather than from the catch mappings below.
            bodyOrErr.exceptionOrNull()?.let { return Result.failure(it) }
            // The Result is known to hold a value at this point, so getOrThrow simply returns the
            // body.
            val bodyStr = bodyOrErr.getOrThrow()
            // The status is checked before blankness, the reverse of the callback methods. For
            // example, a 500 reply with an empty body goes to apiErrorForErrorBody with an empty
            // string.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyStr))
            }
            // Reached only for 2xx replies. For example, a 204 with no content becomes
            // ApiError.Server with code empty_response and status 204.
            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpCode,
                    ),
                )
            }
            // Decoding has its own try, so a malformed 2xx body maps to decode_error with the real
            // HTTP status instead of falling through to the generic network mapping.
            try {
                // Uses the non-null serializer, so a literal null body throws and is reported as
                // decode_error instead of succeeding.
                val payload = decoder.decodeFromString(PreOrderResponse.serializer(), bodyStr)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(payload)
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
            // apiErrorForResponseException builds the ApiError from the exception, with the tag
            // and method name passed along.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This handler sits before the IOException handler so that the more specific timeout
            // mapping takes precedence; the message falls back to a fixed text when the exception
            // has none.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // Other I/O failures map to ApiError.Network with code network_error and keep the
            // exception as the cause.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // The last catch covers everything else, including failures from the endpoint lookup,
            // and also reports them as network_error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    // Retrieves a pre-order from the server, reads the capped response body
    // and maps every outcome to a Result.
    override suspend fun retrievePreOrderAsync(request: RetrievePreOrderRequest): Result<PreOrderResponse> {
        // One key is generated for this single call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val method = "retrievePreOrder"
        // The decoder is read once up front and reused inside the fold.
        val decoder = getDecoder()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/retrieve")
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The read yields a Result that is folded into this method's Result below.
            val bodyResult = response.readCappedResponseBody(tag, method)
            // fold passes a read failure through untouched. On success it runs the same status,
            // blank and decode checks as createPreOrderAsync, and the lambda's value becomes the
            // return value.
            bodyResult.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isNullOrBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
                    } else {
                        try {
                            // The non-null serializer makes a JSON null body a decode_error rather
                            // than a success.
                            val result = decoder.decodeFromString(PreOrderResponse.serializer(), body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(result)
                        } catch (e: CancellationException) {
                            // This throw leaves the inline fold lambda and is rethrown again by
                            // the outer CancellationException catch.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Maps a ResponseException to an ApiError through the shared helper.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeouts become ApiError.Timeout with the original exception kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Any remaining throwable is wrapped as ApiError.Network.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", cause = t))
        }
    }

    // region List

    override suspend fun listPreOrdersAsync(request: ListPreOrdersRequest): Result<PreOrderListResponse> {
        // One id per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // The tag and function name are passed to the helpers and included in every log line.
        val tag = "PreOrderNetwork"
        val functionName = "listPreOrders"
        val json = decoder
        // try is used as a statement here, not as an expression, so every branch below returns
        // explicitly.
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // getOrElse with a return exits the whole method with the read failure unchanged.
            val body = readCappedResponseBody(response, tag, functionName)
                .getOrElse { return Result.failure(it) }

            // Error statuses take priority over blankness, so apiErrorForErrorBody also sees empty
            // error bodies.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Only a 2xx reply can reach this point; a blank one is treated as a server-side
            // empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            // The inner try produces the final Result for a 2xx reply with a non-blank body.
            return try {
                // The non-null serializer rejects a literal null body, which then becomes
                // decode_error.
                val decoded = json.decodeFromString(PreOrderListResponse.serializer(), body)
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(decoded)
            } catch (decodeError: CancellationException) {
                throw decodeError
            } catch (decodeError: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$functionName: 2xx body failed to decode: ${decodeError.message}",
                    decodeError
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeError.message}",
                        statusCode
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (client: ResponseException) {
            // Errors thrown while building or sending the request are mapped by exception type
            // below.
            return Result.failure(apiErrorForResponseException(client, tag, functionName))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${timeout.message}", timeout)
            // The timeout mapping keeps the exception message, or a fixed text when the message is
            // null.
            return Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${io.message}", io)
            // ApiError.Network receives the cause as its third positional argument.
            return Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable)
            )
        }
    }

    // endregion

    override suspend fun cancelPreOrderAsync(request: CancelPreOrderRequest): Result<PreOrderResponse> {
        // The key is fixed before the try, so the single request made here uses one value.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val method = "cancelPreOrder"
        // Typing the local as Json confirms that the decoder supplied by BaseNetwork is a kotlinx
        // Json instance.
        val json: Json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/cancel")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is attached to any ApiError built below.
            val httpCode = response.status.value
            // A failure while reading the body is passed on unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // This if/else chain is the value of the try expression, so each branch's Result is
            // returned without an explicit return.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Decoding with the non-null serializer means a JSON null reply becomes
                    // decode_error.
                    val decoded = json.decodeFromString(PreOrderResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Caught before Exception so that cancellation propagates instead of turning
                    // into decode_error.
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
            // The ResponseException is handed to the shared mapper along with the tag and method
            // name.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeouts map to ApiError.Timeout, which keeps the exception as its cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Other I/O failures become network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // Anything not matched above is also reported as network_error.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /** Posts a pre-order fulfilment request. */
    override suspend fun fulfillPreOrderAsync(request: FulfillPreOrderRequest): Result<PreOrderResponse> {
        // A fresh idempotency key for this call.
        val key = IdempotencyKey.fresh()
        // Identifiers passed to readCappedResponseBody, the error mappers and the log lines.
        val tag = "PreOrderNetwork"
        val method = "fulfillPreOrder"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/v1/preorders",
                    "/fulfill",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // status.value is already an Int, so toInt() leaves it unchanged; for example, 201
            // stays 201.
            val http = (response.status.value).toInt()
            // Named arguments tag and fn are used for the capped read; a read failure returns
            // immediately as the method's Result.
            val body = readCappedResponseBody(response, tag = tag, fn = method).getOrElse {
                return Result.failure(it)
            }

            // Error statuses are mapped from the body before blankness is considered.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($http)")
                return Result.failure(apiErrorForErrorBody(http, body))
            }

            // A 2xx reply with an empty or whitespace body becomes empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = http,
                    ),
                )
            }

            // The inner try is the last expression of the outer try, so its Result is what the
            // method returns.
            try {
                val decoded = json.decodeFromString(PreOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown before the Exception handler could capture it.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = http,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Propagate cancellation instead of folding it into a failure.
            throw e
        } catch (e: ResponseException) {
            // The ResponseException mapping uses named tag and fn arguments.
            Result.failure(apiErrorForResponseException(e, tag = tag, fn = method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeouts keep their message, or a fixed text when the message is null.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Other I/O failures are wrapped as ApiError.Network with the exception as the cause.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            // The final catch treats every remaining throwable as a network failure.
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    /**
     * Holds the log tags and the Koin lookup. TAG and LOG_TAG contain the same text, and each
     * method uses one of them or writes the literal.
     */
    companion object {
        private const val TAG = "PreOrderNetwork"

        private const val LOG_TAG = "PreOrderNetwork"

        /**
         * Shared instance resolved from the Koin graph.
         */
        fun shared(): PreOrderNetwork = SeldaroKoin.get()
    }
}

/*
 * Sends notification requests as JSON POSTs to five endpoints under /api/notification/ and turns
 * each reply into a Result. Each suspending *Async method looks up its URL, posts the request with
 * a fresh Idempotency-Key header through seldaroClient, and reads a capped body. It then checks
 * the read, the HTTP status, a blank body and JSON decoding, in that order, and maps each failure
 * to an ApiError. The callback methods required by INotificationNetwork launch the matching *Async
 * call on a private scope and pass on either the value or null. The only state shared between
 * requests is that scope and the json decoder.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionResponse
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationResponse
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
import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

/**
 * Besides the interface's callback methods, the class exposes public suspending *Async variants,
 * which keep the ApiError that the callback form discards.
 */
class NotificationNetwork : INotificationNetwork {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others or the scope itself.
     * Exceptions thrown in the callbacks reach the logging handler instead of crashing.
     * Callbacks run on Dispatchers.Default, not the caller's thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("NotificationNetwork")
    )

    /**
     * One decoder serves all five response types, so whether an unexpected or missing field
     * becomes a decode_error depends on how AppJson configures it.
     */
    val json = AppJson.json

    /* Callback API — delegates to the *Async methods. A failed result is
     * handed to onResult as null. */
    override fun retrieve(
        request: NotificationRetrieveRequest,
        onResult: (NotificationRetrieveResponse?) -> Unit,
    ) {
        // launch returns at once, so retrieve returns before the request is sent. getOrNull drops
        // the ApiError, so null stands for HTTP, timeout, network and decode failures alike.
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    override fun retrieveForBusiness(
        request: NotificationRetrieveRequest,
        onResult: (NotificationRetrieveResponse?) -> Unit,
    ) {
        // A caller that needs the reason for a failure has to call retrieveForBusinessAsync,
        // because here every failure collapses to null.
        scope.launch { onResult(retrieveForBusinessAsync(request).getOrNull()) }
    }

    override fun send(
        request: SendNotificationRequest,
        onResult: (SendNotificationResponse?) -> Unit,
    ) {
        // Each launch is independent, so two quick send calls run in parallel, and their onResult
        // calls may arrive in either order.
        scope.launch { onResult(sendAsync(request).getOrNull()) }
    }

    override fun sendToAll(
        request: SendBulkNotificationRequest,
        onResult: (SendNotificationResponse?) -> Unit,
    ) {
        // sendToAll goes to the SEND_BUSINESS_NOTIFICATION endpoint key, not SEND_NOTIFICATION;
        // see sendToAllAsync.
        scope.launch { onResult(sendToAllAsync(request).getOrNull()) }
    }

    override fun acceptConnectionRequest(
        request: AcceptConnectionRequest,
        onResult: (AcceptConnectionResponse?) -> Unit,
    ) {
        // The launch belongs to this object's scope, not the caller's, so the request keeps
        // running even if the caller's own coroutine or screen goes away.
        scope.launch { onResult(acceptConnectionRequestAsync(request).getOrNull()) }
    }

    // Suspending implementations
    suspend fun retrieveAsync(request: NotificationRetrieveRequest): Result<NotificationRetrieveResponse> {
        // A new key is made on every call, so the same request object passed twice goes out with
        // two different keys. The server cannot match the second call to the first through this
        // header.
        val idempotencyKey = IdempotencyKey.fresh()
        // tag and method go into every log line and into the read and error helpers, so their
        // messages name the operation that failed.
        val tag = "NotificationNetwork"
        val method = "retrieve"
        return try {
            // The URL is looked up from SeldaroConfig on every call, so a change to the endpoint
            // config applies to the next request without rebuilding this object.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "RETRIEVE_NOTIFICATION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status code is kept so that the HTTP, blank-body and decode errors below can all
            // carry it.
            val code = response.status.value
            // The body is read before the status check so that a non-2xx reply can pass the
            // server's error text to apiErrorForErrorBody. The size limit is set inside that
            // helper.
            val bodyResult = response.readCappedResponseBody(tag, method)
            // A failed read is returned as-is, before the status is looked at. Even a 500 whose
            // body cannot be read yields the read error, not an HTTP error.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            // getOrThrow cannot throw here, because a failed read already returned just above.
            val bodyText = bodyResult.getOrThrow()
            // For example, a 404 reply sets code to 404, and apiErrorForErrorBody(404, bodyText)
            // decides which ApiError that becomes.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // This is reached only for 2xx. A 200 whose body is empty or only whitespace becomes
            // ApiError.Server("empty_response", ..., 200), so a successful reply must carry JSON
            // to count as a success.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // The inner try keeps decode failures apart from the outer catch-all. For example, a
            // 200 with an HTML body becomes ApiError.Server("decode_error", ..., 200), not a
            // network_error.
            try {
                val data: NotificationRetrieveResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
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

    /**
     * This uses the same steps as retrieveAsync, with the RETRIEVE_BUSINESS_NOTIFICATION endpoint
     * key. The five *Async methods share no helper, so a change to status, body or error handling
     * must be copied to the other four.
     */
    suspend fun retrieveForBusinessAsync(request: NotificationRetrieveRequest): Result<NotificationRetrieveResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationNetwork"
        val method = "retrieveForBusiness"
        return try {
            // The URL is looked up on every call here too, so a config change reaches the next
            // request.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "RETRIEVE_BUSINESS_NOTIFICATION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyText = bodyResult.getOrThrow()
            // The non-2xx check runs before the blank check. A 500 with an empty body therefore
            // goes to apiErrorForErrorBody(500, "") and not to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // The type is given on the variable so that decodeFromString knows which
                // serializer to use. The same body shape is expected as for retrieveAsync.
                val data: NotificationRetrieveResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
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

    /**
     * This posts a SendNotificationRequest to the SEND_NOTIFICATION endpoint key and decodes a
     * SendNotificationResponse. The flow is the same as retrieveAsync.
     */
    suspend fun sendAsync(request: SendNotificationRequest): Result<SendNotificationResponse> {
        // Retrying a failed send by calling sendAsync again goes out with a new key, so a send
        // that succeeded on the server but timed out locally can be delivered twice.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationNetwork"
        val method = "send"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "SEND_NOTIFICATION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyText = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // For example, a 201 with an empty body is still a failure here, with empty_response
            // and code 201.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val data: SendNotificationResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The message carries e.message, which for a serialization error names the
                // offending field or position.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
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

    /**
     * This takes a SendBulkNotificationRequest but decodes the same SendNotificationResponse type
     * as sendAsync, so both callback forms hand back one result type.
     */
    suspend fun sendToAllAsync(request: SendBulkNotificationRequest): Result<SendNotificationResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationNetwork"
        val method = "sendToAll"
        return try {
            // The endpoint key differs from sendAsync's, and the target URL depends only on what
            // SeldaroConfig maps SEND_BUSINESS_NOTIFICATION to.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "SEND_BUSINESS_NOTIFICATION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, method)
            // Returning from inside the let leaves sendToAllAsync itself, because let is inline.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyText = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val data: SendNotificationResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Its tag and method label the failure as sendToAll, so the logs tell it apart from
            // send even though both decode the same type.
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

    /**
     * This posts an AcceptConnectionRequest to the ACCEPT_CONNECTION_REQUEST endpoint key and
     * decodes an AcceptConnectionResponse. The steps and error mapping match retrieveAsync.
     */
    suspend fun acceptConnectionRequestAsync(request: AcceptConnectionRequest): Result<AcceptConnectionResponse> {
        // The key is fresh on each call, so accepting the same connection twice sends two keys.
        // Whether the server treats the second accept as a repeat is not decided here.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "NotificationNetwork"
        val method = "acceptConnectionRequest"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/notification/", "ACCEPT_CONNECTION_REQUEST")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyText = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // A bare acknowledgement with no body is still treated as a failure, so the endpoint
            // must return JSON for an accept to succeed.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val data: AcceptConnectionResponse = json.decodeFromString(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This is the same mapping as in the other methods, with the method label
            // "acceptConnectionRequest".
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

    companion object {
        /**
         * This resolves from Koin's root scope on every call. Koin must already be started with a
         * NotificationNetwork definition, or get() throws. Whether repeated calls return one
         * instance depends on that definition.
         */
        fun shared(): NotificationNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()

        private const val TAG = "NotificationNetwork"
    }
}

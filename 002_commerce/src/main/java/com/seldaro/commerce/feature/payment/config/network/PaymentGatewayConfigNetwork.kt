/*
 * Sends payment gateway configuration requests (create, update, delete, retrieve, test) to REST
 * endpoints as JSON POSTs and hands back the decoded responses. Every operation comes in two
 * forms: a callback form that launches on the class's own coroutine scope and reports any failure
 * as null, and a suspend form that returns a Result whose failure carries an ApiError saying which
 * step went wrong. Both forms build the endpoint through url(action), serialize with the shared
 * AppJson instance, and attach a newly generated Idempotency-Key header on each call. Calls share
 * no state apart from the scope and the JSON instance, so they may be issued in any order and
 * concurrently.
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.payment.config.network.CreatePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.DeletePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigListResponse
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigResponse
import com.seldaro.core.feature.payment.config.network.RetrievePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.TestPaymentGatewayRequest
import com.seldaro.core.feature.payment.config.network.UpdatePaymentGatewayConfigRequest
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.koin.mp.KoinPlatform

/**
 * Implements IPaymentGatewayConfigNetwork through the callback methods. The ...Async suspend
 * methods are extra public members not marked override, so callers that hold only the interface
 * type cannot reach them.
 */
class PaymentGatewayConfigNetwork : IPaymentGatewayConfigNetwork {

    companion object {
        /**
         * Tag for every log line in this class and for the scope's exception handler.
         */
        private const val TAG = "PaymentGatewayConfigNetwork"

        /**
         * Looks the instance up in Koin's global container on each call, so a binding for
         * PaymentGatewayConfigNetwork must be registered before first use or the lookup throws.
         */
        fun shared(): PaymentGatewayConfigNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * One serializer encodes the requests and decodes the responses, so its configuration decides
     * how unknown or missing response fields are treated.
     */
    private val json = AppJson.json

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. Dispatchers.Default means
     * onResult runs on a background thread, not the main thread. The handler logs anything that
     * escapes a launch block, such as an exception thrown by onResult itself from inside a catch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * The action string, e.g. "CREATE", is combined with the fixed base path by SeldaroConfig to
     * form the full endpoint.
     */
    private fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/gateway/config/", action)

    /**
     * Callback form of create. It returns at once and later calls onResult with the decoded
     * response, or with null for a blank body, a non-2xx status or any thrown error. If the
     * coroutine is cancelled, it ends without calling onResult.
     */
    override fun create(
        request: CreatePaymentGatewayConfigRequest,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    ) {
        scope.launch {
            // Set just before each onResult call in the status branches, so if the callback itself
            // throws, the catch below does not invoke it a second time.
            var delivered = false
            try {
                // A new key for each invocation, so calling create twice with the same request
                // sends two different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                // Reads the whole body as text before the status is checked. A blank body, for
                // example a 204 or an empty 500, ends here with null whatever the status.
                val text = response.bodyAsText()
                if(text.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                if(response.status.isSuccess()) {
                    // Decoded as a nullable type, so a body that is literally JSON null yields
                    // onResult(null) rather than an exception. Malformed JSON throws, and the
                    // catch below reports it because delivered is still false.
                    val result = json.decodeFromString<PaymentGatewayConfigResponse?>(text)
                    delivered = true
                    onResult(result)
                } else {
                    // Only the status code is logged. The callback gets a plain null, so it cannot
                    // tell a 404 from a 500.
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                // Only errors raised before a status branch delivered reach the callback here,
                // such as connection, encoding or decode failures. They all collapse to null, and
                // the cause is visible only in the log.
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow as create, posting the caller's request to the UPDATE action.
     */
    override fun update(
        request: UpdatePaymentGatewayConfigRequest,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val text = response.bodyAsText()
                if(text.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if(response.status.isSuccess()) {
                    val result = json.decodeFromString<PaymentGatewayConfigResponse?>(text)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Wraps the two ids in a DeletePaymentGatewayConfigRequest, then follows the create flow
     * against the DELETE action and decodes a single config response.
     */
    override fun delete(id: String, businessId: String, onResult: (PaymentGatewayConfigResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                // The ids are sent as given, with no check for empty strings before the POST.
                val request = DeletePaymentGatewayConfigRequest(id = id, businessId = businessId)
                val response = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val text = response.bodyAsText()
                if(text.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if(response.status.isSuccess()) {
                    val result = json.decodeFromString<PaymentGatewayConfigResponse?>(text)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Same flow, but it posts businessId and storeId to RETRIEVE and decodes a
     * PaymentGatewayConfigListResponse, so onResult receives the list wrapper or null.
     */
    override fun retrieve(
        businessId: String,
        storeId: String,
        onResult: (PaymentGatewayConfigListResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                // Like every call in this class, this lookup is a POST with a JSON body and its
                // own Idempotency-Key.
                val idempotencyKey = IdempotencyKey.fresh()
                val request = RetrievePaymentGatewayConfigRequest(businessId = businessId, storeId = storeId)
                val response = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val text = response.bodyAsText()
                if(text.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")
                if(response.status.isSuccess()) {
                    val result = json.decodeFromString<PaymentGatewayConfigListResponse?>(text)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Posts the config id and businessId to the TEST action. The outcome arrives through onResult
     * as a PaymentGatewayConfigResponse or null, following the create flow.
     */
    override fun test(id: String, businessId: String, onResult: (PaymentGatewayConfigResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val request = TestPaymentGatewayRequest(id = id, businessId = businessId)
                val response = seldaroClient.post(url("TEST")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(request))
                }
                val text = response.bodyAsText()
                if(text.isBlank()) {
                    SeldaroLogger.e(TAG, "test: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "test: success")
                if(response.status.isSuccess()) {
                    val result = json.decodeFromString<PaymentGatewayConfigResponse?>(text)
                    delivered = true
                    onResult(result)
                } else {
                    SeldaroLogger.e(TAG, "test: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "test failed: ${t.message}", t)
                if (!delivered) onResult(null)
            }
        }
    }

    /**
     * Suspend form of create. It runs on the caller's coroutine rather than the class scope and
     * returns Result.success with the decoded response, or Result.failure with an ApiError
     * describing which step failed.
     */
    suspend fun createAsync(request: CreatePaymentGatewayConfigRequest): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // Names the operation in log lines and is passed to the shared helpers so that their logs
        // and errors identify it.
        val method = "create"
        try {
            val response = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            // Captured before the body is read so that the empty-body and decode errors below can
            // report the status, for example 200.
            val httpCode = response.status.value
            // The helper returns a Result. Its failure is returned unchanged and skips the status
            // check, so a body-read problem surfaces as whatever error the helper built.
            val text = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a non-2xx reply goes to apiErrorForErrorBody
            // with its code even when the body is empty. For example, a 404 with body "" becomes
            // apiErrorForErrorBody(404, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, text))
            }
            // Reached only for 2xx statuses. For example, a 204 with no content yields
            // ApiError.Server with code empty_response and httpCode 204.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoded as a non-null type, so a body of literal null fails here as decode_error,
            // unlike the callback form, which passes null through.
            return try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(text)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps and error mapping as createAsync, posting to the UPDATE action.
     */
    suspend fun updateAsync(request: UpdatePaymentGatewayConfigRequest): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "update"
        try {
            val response = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            val text = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(text)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped by the same helper as in createAsync, so update failures carry the same error
            // shape.
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Builds a DeletePaymentGatewayConfigRequest from the ids and otherwise matches createAsync,
     * including decoding the reply as a single config response.
     */
    suspend fun deleteAsync(id: String, businessId: String): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "delete"
        try {
            // Built inside the try, so any error while constructing or encoding the request is
            // returned as a failure rather than thrown.
            val request = DeletePaymentGatewayConfigRequest(id = id, businessId = businessId)
            val response = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            val text = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(text)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Matches createAsync against RETRIEVE, but a success carries a
     * PaymentGatewayConfigListResponse.
     */
    suspend fun retrieveAsync(businessId: String, storeId: String): Result<PaymentGatewayConfigListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "retrieve"
        try {
            val request = RetrievePaymentGatewayConfigRequest(businessId = businessId, storeId = storeId)
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            val text = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                // A 2xx body that does not fit the list shape ends as decode_error with the actual
                // status code attached.
                val result = json.decodeFromString<PaymentGatewayConfigListResponse>(text)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Matches createAsync against TEST, sending id and businessId. If the server rejects the test
     * with a non-2xx status, the caller gets the error built by apiErrorForErrorBody.
     */
    suspend fun testAsync(id: String, businessId: String): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "test"
        try {
            val request = TestPaymentGatewayRequest(id = id, businessId = businessId)
            val response = seldaroClient.post(url("TEST")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(request))
            }
            val httpCode = response.status.value
            val text = readCappedResponseBody(response, TAG, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            return try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(text)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(result)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Every failure path here returns instead of throwing, except cancellation, so callers
            // can branch on the Result alone.
            return Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

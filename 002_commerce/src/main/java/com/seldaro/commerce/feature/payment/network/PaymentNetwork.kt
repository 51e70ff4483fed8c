/*
 * Sends payment create, retrieve and find calls to the REST API as JSON POSTs through the shared
 * client, each to the endpoint the config resolves for its operation name. The suspend variants
 * return a Result holding either the decoded response or an ApiError chosen by failure kind. The
 * callback variants launch on a private background scope and give the caller a response or null.
 * retrieve and find just unwrap their suspend variants, while create repeats the request inline
 * with its own simpler checks. Both create paths attach an Idempotency-Key header taken from the
 * request or derived from it.
 */
package com.seldaro.commerce.feature.payment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.payment.network.CreatePaymentRequest
import com.seldaro.core.feature.payment.network.CreatePaymentResponse
import com.seldaro.core.feature.payment.network.FindPaymentResponse
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentResponse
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * shared() returns the instance registered in Koin's root scope; an instance built directly gets a
 * separate coroutine scope of its own.
 */
class PaymentNetwork : IPaymentNetwork {

    companion object {
        /**
         * Resolves through the global Koin instance, so Koin must be started and PaymentNetwork
         * declared in its root scope before the first call, or the lookup throws.
         */
        fun shared(): PaymentNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * App-wide Json configuration used for every decode in this class, so whatever settings it
     * carries decide which payloads parse.
     */
    val json = AppJson.json

    /**
     * SupervisorJob keeps one failed callback coroutine from cancelling the others. The logging
     * handler receives exceptions that escape a launch, such as one rethrown from a caller's
     * onResult in create. Work runs on Dispatchers.Default, so onResult callbacks are invoked off
     * the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("PaymentNetwork"),
    )


    // Uses the caller's key when given, otherwise derives one from the request.
    private fun paymentIdempotencyKey(request: CreatePaymentRequest): String =
        request.idempotencyKey.ifBlank {
            // Reached only when the request's key is blank; a blank user is passed as null rather
            // than as a blank string.
            IdempotencyKey.forRequest(
                operation = "createPayment",
                request = request,
                userId = request.user.takeIf { it.isNotBlank() },
            )
        }

    override fun retrieve(request: RetrievePaymentRequest, onResult: (RetrievePaymentResponse?) -> Unit) {
        scope.launch {
            // getOrNull collapses every failure kind into null, so callback users cannot tell a
            // timeout from an HTTP error; retrieveAsync keeps that detail.
            onResult(retrieveAsync(request).getOrNull())
        }
    }

    /**
     * Runs its own request instead of delegating to createAsync, so its checks differ: the body is
     * checked for blank before the status, and every failure, including a non-2xx status, reaches
     * onResult as null.
     */
    override fun create(request: CreatePaymentRequest, onResult: (CreatePaymentResponse?) -> Unit) {
        scope.launch {
            // Set only after decoding succeeds, just before onResult. This lets the catch below
            // tell a failed request apart from an exception thrown by the caller's callback, so
            // onResult is never called twice.
            var delivered = false
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "CREATE_PAYMENT")
            val idempotencyKey = paymentIdempotencyKey(request)
            try {
                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // Reads the whole body as text, without the size cap the suspend variants apply
                // through readCappedResponseBody.
                val body = response.bodyAsText()
                // Checked before the status, so an error response with an empty body also ends
                // here; either way the caller gets null.
                if (body.isBlank()) {
                    SeldaroLogger.e("PaymentNetwork", "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("PaymentNetwork", "create: success")
                // A non-2xx with content, for example a 409 carrying a JSON error, yields null;
                // the error body is not parsed on this path.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("PaymentNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a literal null body decode to a null response
                // instead of throwing. Malformed JSON throws and is caught below, so it also gives
                // null.
                val decoded = json.decodeFromString(CreatePaymentResponse.serializer().nullable, body)
                delivered = true
                onResult(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A throw from inside onResult lands here after delivery; rethrowing sends it to
                // the scope's exception handler instead of calling onResult a second time with
                // null.
                if (delivered) throw e
                SeldaroLogger.e("PaymentNetwork", "create failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun find(request: RetrievePaymentRequest, onResult: (FindPaymentResponse?) -> Unit) {
        scope.launch {
            onResult(findAsync(request).getOrNull())
        }
    }

    /**
     * Checks run in order and each returns before the next: body read failure, non-2xx status,
     * blank body, then decode. So a 500 with an empty body goes to apiErrorForErrorBody rather
     * than becoming the empty_response error.
     */
    suspend fun retrieveAsync(request: RetrievePaymentRequest): Result<RetrievePaymentResponse> {
        val tag = "PaymentNetwork"
        val method = "retrieve"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "RETRIEVE_PAYMENT"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val httpCode = response.status.value
            // getOrElse is inline, so this return exits retrieveAsync with the helper's failure
            // unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Only reached for 2xx: a 200 whose body is whitespace only gives ApiError.Server
            // "empty_response" carrying status 200.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            // The inner try keeps decode errors apart from transport errors. A 2xx that fails to
            // parse becomes "decode_error" with its HTTP status rather than falling through to the
            // generic network_error below.
            try {
                val result = json.decodeFromString<RetrievePaymentResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same flow as retrieveAsync plus the Idempotency-Key header. The key is resolved before the
     * try, so an exception while deriving it propagates to the caller instead of becoming a Result
     * failure.
     */
    suspend fun createAsync(request: CreatePaymentRequest): Result<CreatePaymentResponse> {
        val idempotencyKey = paymentIdempotencyKey(request)
        val tag = "PaymentNetwork"
        val method = "create"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "CREATE_PAYMENT"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // As in retrieveAsync, a failed capped read returns the helper's error directly,
            // before the status is looked at.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            try {
                val result = json.decodeFromString<CreatePaymentResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same flow as retrieveAsync against the FIND_PAYMENT endpoint; it takes the retrieve request
     * type but decodes a FindPaymentResponse.
     */
    suspend fun findAsync(request: RetrievePaymentRequest): Result<FindPaymentResponse> {
        val tag = "PaymentNetwork"
        val method = "find"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/", "FIND_PAYMENT"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // An error status with a body is mapped by apiErrorForErrorBody, so the ApiError's
            // code and message come from what the server sent.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            try {
                val result = json.decodeFromString<FindPaymentResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // The Timeout error keeps the original exception as its cause and falls back to a
            // fixed message when Ktor gives none.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }


}

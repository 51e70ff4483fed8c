/*
 * Wraps five gift card REST calls (create, retrieve, retrieve all, redeem, check balance) as JSON
 * POSTs under the "/api/giftcard" base. Each returns a Result whose failure carries an ApiError.
 * Every suspend method follows the same pipeline: create a key, post, read a size-capped body,
 * reject non-2xx and blank bodies, then decode with the shared Json into that operation's response
 * type. Transport failures are mapped by exception type, and coroutine cancellation is rethrown
 * instead of captured. The callback methods run the suspend form on a private supervisor scope and
 * reduce the Result to a nullable value, so callers get null for every kind of failure.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.GiftCardListResponse
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
import com.seldaro.core.feature.giftcard.network.GiftCardTransactionResponse
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
import com.seldaro.core.feature.giftcard.network.RetrieveAllGiftCardsRequest
import com.seldaro.core.feature.giftcard.network.RetrieveGiftCardRequest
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
import org.koin.mp.KoinPlatform

/**
 * Implementation of [IGiftCardCommerceNetwork] backed by the shared Ktor
 * client ([seldaroClient]).
 *
 * The callback forms are thin `scope.launch { ... }` shims over the suspend implementations.
 *
 * Each method sends a fresh `Idempotency-Key` header
 * (see [com.seldaro.core.network.IdempotencyKey]).
 */
class GiftCardCommerceNetwork : IGiftCardCommerceNetwork {

    /**
     * Shared decoder for every 2xx body. Its configuration comes from AppJson and is not
     * overridden here, so a field mismatch with the server surfaces as a decode_error failure.
     */
    val json: Json = AppJson.json

    /**
     * Returns at once. onResult is invoked later on a Dispatchers.Default thread, not the
     * caller's. Any HTTP, decode or network failure arrives as null, so callers that need the
     * ApiError must call createAsync. Because the scope uses a SupervisorJob, an exception thrown
     * from one callback goes to the logging handler without cancelling other in-flight calls.
     */
    override fun create(request: CreateGiftCardRequest, onResult: (GiftCardResponse?) -> Unit) {
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * Network, HTTP and parsing problems never throw; they all become Result.failure with an
     * ApiError. Only coroutine cancellation escapes as an exception.
     */
    suspend fun createAsync(request: CreateGiftCardRequest): Result<GiftCardResponse> {
        // Generated once per call and sent only on this request, so calling the method again to
        // retry sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "create"
        return try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/create"),
                ) {
                    // setBody relies on the client's configured serialization to turn the request
                    // object into JSON; the explicit content type selects that converter.
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            // Captured once so that the error-body mapping, empty_response and decode_error all
            // report the same status.
            val httpCode = response.status.value
            // The body is read before the status is checked, so error responses still have their
            // payload for apiErrorForErrorBody. If the helper reports a failure, getOrElse returns
            // it directly from the method and skips every later check.
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            // Any status outside 200–299 ends here. For example, a 404 with a JSON error body
            // becomes apiErrorForErrorBody(404, body), and that helper decides the resulting code
            // and message.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A 2xx with an empty or whitespace-only body, such as 204 or 200 with "  ", is
            // reported as an empty_response server error carrying that status. It is never passed
            // to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            // The nested try keeps decode failures apart from transport failures. A 200 whose body
            // is not valid GiftCardResponse JSON yields decode_error with status 200, not
            // network_error.
            try {
                val decoded = json.decodeFromString(GiftCardResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates to the coroutine instead of being turned
                // into a decode_error by the Exception handler below.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
            }
        } catch (e: CancellationException) {
            // Must stay first among the outer handlers. Otherwise the final Throwable catch would
            // capture cancellation and return it as a network_error Result.
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client itself throws for a status, which Ktor does when
            // response validation is enabled. apiErrorForResponseException builds the ApiError
            // from the exception, TAG and operation.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            // This handler sits ahead of the IOException one so that a request timeout maps to
            // ApiError.Timeout rather than the generic network error. A null exception message
            // falls back to a fixed text.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            // Connection and stream failures become ApiError.Network with code network_error, and
            // the original exception is kept as the cause.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Catch-all for everything else, including anything thrown while resolving the
            // endpoint through SeldaroConfig or serializing the request. It reuses network_error,
            // so callers can tell these cases apart from I/O failures only by the cause, not by
            // the code.
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Same callback shim as create: the result is delivered on Dispatchers.Default, and every
     * failure becomes null.
     */
    override fun retrieve(request: RetrieveGiftCardRequest, onResult: (GiftCardResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /**
     * Same pipeline as createAsync against the "/retrieve" path, decoding into GiftCardResponse.
     * It is a POST with the request in the body, and it also carries a fresh Idempotency-Key.
     */
    suspend fun retrieveAsync(request: RetrieveGiftCardRequest): Result<GiftCardResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "retrieve"
        return try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/retrieve"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            try {
                val decoded = json.decodeFromString(GiftCardResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Callback form of retrieveAllAsync. Null always means the request failed; a decoded
     * GiftCardListResponse is passed on non-null whatever it contains.
     */
    override fun retrieveAll(request: RetrieveAllGiftCardsRequest, onResult: (GiftCardListResponse?) -> Unit) {
        scope.launch { onResult(retrieveAllAsync(request).getOrNull()) }
    }

    /**
     * Targets "/retrieve_all" and differs from the single-card calls only in decoding into
     * GiftCardListResponse.
     */
    suspend fun retrieveAllAsync(request: RetrieveAllGiftCardsRequest): Result<GiftCardListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "retrieveAll"
        return try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/retrieve_all"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            try {
                // A change to the list wire format shows up here as a decode_error with the 2xx
                // status, not as a thrown exception.
                val decoded = json.decodeFromString(GiftCardListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Callback form of redeemAsync. Because every failure collapses to null, a caller using it
     * cannot tell a redemption rejected with an HTTP error from a network or timeout failure.
     */
    override fun redeem(request: RedeemGiftCardRequest, onResult: (GiftCardTransactionResponse?) -> Unit) {
        scope.launch { onResult(redeemAsync(request).getOrNull()) }
    }

    /**
     * Posts to "/redeem" and decodes a GiftCardTransactionResponse. The key is created per
     * invocation, so a second redeemAsync call with the same request object sends a new key.
     */
    suspend fun redeemAsync(request: RedeemGiftCardRequest): Result<GiftCardTransactionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "redeem"
        return try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/redeem"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            try {
                val decoded = json.decodeFromString(GiftCardTransactionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Callback form of checkBalanceAsync, with the same delivery on Dispatchers.Default and the
     * same null-on-failure contract.
     */
    override fun checkBalance(request: CheckBalanceRequest, onResult: (GiftCardResponse?) -> Unit) {
        scope.launch { onResult(checkBalanceAsync(request).getOrNull()) }
    }

    /**
     * Posts to "/check_balance" and reuses GiftCardResponse as its result type, so its success and
     * error handling match create and retrieve exactly.
     */
    suspend fun checkBalanceAsync(request: CheckBalanceRequest): Result<GiftCardResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "checkBalance"
        return try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", "/check_balance"),
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = httpCode),
                )
            }
            try {
                val decoded = json.decodeFromString(GiftCardResponse.serializer(), body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /** Callbacks fire on [Dispatchers.Default]; see [SeldaroScope.loggingExceptionHandler]. */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    companion object {
        // Resolves the instance from Koin's root scope instead of constructing one, so callers
        // share whatever the Koin module defines. It throws if Koin has not been started or has no
        // definition for this type.
        fun shared(): GiftCardCommerceNetwork =
            KoinPlatform.getKoin()
                .scopeRegistry
                .rootScope
                .get()

        // Prefix for every log message from this class and the label passed to the shared REST
        // helpers; it also names the scope's logging exception handler.
        private const val TAG = "GiftCardCommerceNetwork"
    }
}

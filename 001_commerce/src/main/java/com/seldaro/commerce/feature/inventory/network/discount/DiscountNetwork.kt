/*
 * Sends inventory discount operations (retrieve, create, update, delete) to the server as JSON
 * POSTs and turns the replies into typed responses. Each operation comes in two forms that share
 * the endpoint path, the HTTP client and the log TAG. The callback form reports every failure as a
 * single null passed to onResult. The suspend form returns a Result whose failure carries an
 * ApiError saying what went wrong. Both forms rethrow coroutine cancellation instead of turning it
 * into a result, so keep that rule when editing any of the eight methods.
 */
package com.seldaro.commerce.feature.inventory.network.discount

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountResponse
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.UpdateDiscountResponse
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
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

import org.koin.mp.KoinPlatform

/**
 * Used as the tag for every log line here, and passed to readCappedResponseBody and
 * apiErrorForResponseException so their logs carry the same tag.
 */
private const val TAG = "DiscountNetwork"

/**
 * The four callback methods are the IDiscountNetwork overrides. The four Async methods are public
 * members of this class only, so callers that hold the interface type cannot reach them.
 */
class DiscountNetwork : BaseNetwork(), IDiscountNetwork {
    companion object {
        /**
         * Resolves the shared instance from the Koin root scope.
         */
        fun shared(): DiscountNetwork = KoinPlatform.getKoin().get<DiscountNetwork>()
    }

    /**
     * Only the Async methods decode with this instance; the callback methods use decoder, so
     * changing settings here leaves the callback path as it is.
     */
    val json: Json = AppJson.json

    override suspend fun retrieve(
        request: RetrieveDiscountRequest,
        onResult: (RetrieveDiscountResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try, so an exception here leaves retrieve instead of
        // becoming onResult(null). All four operations pass the same path and differ only in the
        // key given as the second argument.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/discount/", "RETRIEVE_PRODUCT_DISCOUNT")
        // Stays false until a decoded value is about to be handed to onResult; the catch block
        // reads it to decide between rethrowing and reporting null.
        var delivered = false
        try {
            // Every operation, delete included, is sent as a POST whose body is the request
            // object, marked as JSON.
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }


            // The whole body is read as text with no size limit, unlike the Async form, which
            // reads through readCappedResponseBody.
            val payload = response.bodyAsText()
            // This runs before the status check, so any blank reply ends here with null whatever
            // its status. For example, a 204 with an empty body and a 500 with an empty body both
            // give onResult(null).
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")
            // A non-2xx reply that has a body is dropped and only its status is logged. For
            // example, a 400 carrying a JSON error message still gives onResult(null).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
            } else {
                // The nullable serializer lets a body of the literal "null" decode to null, which
                // is then passed on as a normal result that looks the same to the caller as a
                // failure. Malformed JSON throws here and ends in the catch block as null.
                val parsed = decoder.decodeFromString(
                    RetrieveDiscountResponse.serializer().nullable,
                    payload,
                )
                // Set before the call rather than after it, so an exception thrown inside onResult
                // is seen as coming after delivery.
                delivered = true
                onResult(parsed)
            }
        } catch (e: Throwable) {
            // Catching Throwable would also catch coroutine cancellation; rethrowing it lets
            // cancellation propagate instead of being reported as a null result.
            // A failure thrown by onResult after the result was delivered is passed back to the
            // caller instead of being reported as a second, null result.
            if (e is CancellationException || delivered) throw e
            // Connection errors, timeouts and decoding errors all reach this line, so callers of
            // the callback form cannot tell one cause from another. The Async form keeps them
            // apart.
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows retrieve step for step with the create key and CreateDiscountResponse. The four
     * callback methods share the same order of checks, so a change to one usually belongs in all
     * four.
     */
    override suspend fun create(
        request: CreateDiscountRequest,
        onResult: (CreateDiscountResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/discount/", "CREATE_PRODUCT_DISCOUNT")
        var delivered = false
        try {
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
            } else {
                val parsed = decoder.decodeFromString(
                    CreateDiscountResponse.serializer().nullable,
                    payload,
                )
                delivered = true
                onResult(parsed)
            }
        } catch (e: Throwable) {
            // Applies the same two rules as the combined check in retrieve, written as two
            // separate conditions.
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows retrieve step for step with the update key and UpdateDiscountResponse.
     */
    override suspend fun update(
        request: UpdateDiscountRequest,
        onResult: (UpdateDiscountResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/discount/", "UPDATE_PRODUCT_DISCOUNT")
        var delivered = false
        try {
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
            } else {
                val parsed = decoder.decodeFromString(
                    UpdateDiscountResponse.serializer().nullable,
                    payload,
                )
                delivered = true
                onResult(parsed)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows retrieve step for step with the delete key and DeleteDiscountResponse, still sent as
     * a POST.
     */
    override suspend fun delete(
        request: DeleteDiscountRequest,
        onResult: (DeleteDiscountResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/discount/", "DELETE_PRODUCT_DISCOUNT")
        var delivered = false
        try {
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
            } else {
                val parsed = decoder.decodeFromString(
                    DeleteDiscountResponse.serializer().nullable,
                    payload,
                )
                delivered = true
                onResult(parsed)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Returns the decoded response, or a typed [ApiError] inside [Result] on failure.
     */
    suspend fun retrieveAsync(request: RetrieveDiscountRequest): Result<RetrieveDiscountResponse> {
        // Used as the prefix of every log line here and passed to the shared helpers, so their
        // logs name the operation.
        val method = "retrieve"
        return try {
            // Unlike the callback form, the endpoint is resolved inside the try. A failure here is
            // caught by the final Throwable clause and returned as ApiError.Network.
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/discount/", "RETRIEVE_PRODUCT_DISCOUNT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The status is captured once so it can be attached to every error built below,
            // including decode failures on a 2xx reply.
            val code = response.status.value
            // readCappedResponseBody returns a Result. On failure, the non-local return inside
            // getOrElse leaves retrieveAsync at once with that error as it is, skipping the status
            // and decoding steps.
            val payload = readCappedResponseBody(response, TAG, method).getOrElse { error ->
                return Result.failure(error)
            }

            // The status is checked before the blank test, the opposite of the callback form. A
            // 404 with an empty body therefore goes to apiErrorForErrorBody(404, ""), not to
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, payload))
            }
            // Only 2xx replies reach this point. For example, a 200 whose body is three spaces
            // returns ApiError.Server with code "empty_response" and status 200.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code),
                )
            }

            try {
                // The serializer here is not nullable, so a body of the literal "null" throws and
                // becomes a decode_error failure, not a success.
                val parsed = json.decodeFromString(RetrieveDiscountResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // The same rethrow at the outer level covers cancellation during the request or the
            // body read, which would otherwise fall into the Throwable clause.
            throw e
        } catch (e: ResponseException) {
            // Mapping a ResponseException is handed entirely to apiErrorForResponseException,
            // which also receives TAG and the method name for its own logging.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException subtype, so this clause has to
            // stay above the IOException one for timeouts to map to ApiError.Timeout.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            // Other I/O failures map to ApiError.Network with code "network_error", keeping the
            // exception as the cause and falling back to a fixed message when it has none.
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            // Anything else, including a failure while resolving the endpoint, also maps to
            // "network_error". Only the message and the cause tell it apart from a real I/O error.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    /**
     * Same flow as retrieveAsync with the create key and CreateDiscountResponse: capped read, then
     * status, then blank check, then decode, with the same catch order.
     */
    suspend fun createAsync(request: CreateDiscountRequest): Result<CreateDiscountResponse> {
        val method = "create"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/discount/", "CREATE_PRODUCT_DISCOUNT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val payload = readCappedResponseBody(response, TAG, method).getOrElse { error ->
                return Result.failure(error)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code),
                )
            }

            try {
                val parsed = json.decodeFromString(CreateDiscountResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    /**
     * Same flow as retrieveAsync with the update key and UpdateDiscountResponse. The order of
     * catch clauses matters here just as it does there.
     */
    suspend fun updateAsync(request: UpdateDiscountRequest): Result<UpdateDiscountResponse> {
        val method = "update"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/discount/", "UPDATE_PRODUCT_DISCOUNT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val payload = readCappedResponseBody(response, TAG, method).getOrElse { error ->
                return Result.failure(error)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code),
                )
            }

            try {
                val parsed = json.decodeFromString(UpdateDiscountResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }

    /**
     * Same flow as retrieveAsync with the delete key and DeleteDiscountResponse. A 2xx reply with
     * an empty body is still a failure here, not a successful delete.
     */
    suspend fun deleteAsync(request: DeleteDiscountRequest): Result<DeleteDiscountResponse> {
        val method = "delete"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/discount/", "DELETE_PRODUCT_DISCOUNT")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = response.status.value
            val payload = readCappedResponseBody(response, TAG, method).getOrElse { error ->
                return Result.failure(error)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, payload))
            }
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status = code),
                )
            }

            try {
                val parsed = json.decodeFromString(DeleteDiscountResponse.serializer(), payload)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t),
            )
        }
    }
}

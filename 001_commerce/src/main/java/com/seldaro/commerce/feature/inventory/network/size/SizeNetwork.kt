/*
 * Sends the four size operations (retrieve, create, update, delete) to the inventory REST API as
 * JSON POSTs through the shared seldaroClient, in two styles. The callback methods resolve the
 * endpoint, post the request, read the whole body as text and pass onResult either the decoded
 * response or null, so a caller cannot tell a transport failure from an HTTP error or a blank
 * body. The Async methods return a Result instead, reading the body through readCappedResponseBody
 * and mapping each kind of failure to an ApiError. Both styles decode with the single Json
 * instance held in json and rethrow cancellation rather than turning it into a result.
 */
package com.seldaro.commerce.feature.inventory.network.size

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeResponse
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeResponse
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeResponse
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Every method builds its endpoint from the same base path, "/api/inventory/size/", and tells the
 * operations apart only by the key passed to getRestApiEndPointFor. Every operation is sent as a
 * POST, including retrieve and delete.
 */
class SizeNetwork : ISizeNetwork {

    /**
     * One decoder is shared by all eight methods, and its settings come from AppJson, so a change
     * there changes how every size response is parsed.
     */
    val json: Json = AppJson.json

    /**
     * onResult is called once with the decoded body when the status is 2xx and the body is
     * non-blank. It is called once with null for a blank body, a non-2xx status, or a failure
     * raised before the callback ran. On cancellation it is not called at all.
     */
    override suspend fun retrieve(request: RetrieveSizeRequest, onResult: (RetrieveSizeResponse?) -> Unit) {
        // This flag records that onResult has already run. An exception thrown from inside the
        // callback is then rethrown by the catch block instead of causing a second onResult(null)
        // call.
        var delivered = false
        try {
            // The endpoint is resolved on every call, so a change in SeldaroConfig applies to the
            // next request. A failure here is caught below and reported as null.
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/size/",
                "RETRIEVE_PRODUCT_SIZE"
            )
            val response = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The full body is read with no size cap, unlike in the Async methods, and it is read
            // before the status is examined.
            val responseBody = response.bodyAsText()
            // The blank check comes first, so a 2xx response with an empty body yields null
            // without any decode attempt. The debug line below is written for any non-blank body,
            // including a non-2xx one.
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "retrieve: success")
                if (response.status.isSuccess()) {
                    // Decoding to the nullable type lets a body holding the JSON literal null
                    // reach onResult as null. A malformed body throws here before delivered is
                    // set, so the catch block reports it as null.
                    val data = json.decodeFromString<RetrieveSizeResponse?>(responseBody)
                    delivered = true
                    onResult(data)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                delivered = true
                onResult(null)
            }
        } catch (t: Throwable) {
            // Cancellation propagates so the coroutine stops without a callback. A throw after
            // delivery, for example from inside onResult, propagates too, which keeps the callback
            // to a single call.
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            // This branch is reached for endpoint lookup, transport and decode failures. The cause
            // is only logged, so the caller sees just null.
            onResult(null)
        }
    }

    /**
     * This follows the same flow as retrieve, with the CREATE_PRODUCT_SIZE key and
     * CreateSizeResponse as the decoded type.
     */
    override suspend fun create(request: CreateSizeRequest, onResult: (CreateSizeResponse?) -> Unit) {
        var delivered = false
        try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/size/",
                "CREATE_PRODUCT_SIZE"
            )
            val response = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "create: success")
                if (response.status.isSuccess()) {
                    val data = json.decodeFromString<CreateSizeResponse?>(responseBody)
                    delivered = true
                    onResult(data)
                } else {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "create: null response or payload")
                delivered = true
                onResult(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * This follows the same flow as retrieve, using the UPDATE_PRODUCT_SIZE key, and a failing
     * update reaches onResult only as null.
     */
    override suspend fun update(request: UpdateSizeRequest, onResult: (UpdateSizeResponse?) -> Unit) {
        var delivered = false
        try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/size/",
                "UPDATE_PRODUCT_SIZE"
            )
            val response = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "update: success")
                if (response.status.isSuccess()) {
                    val data = json.decodeFromString<UpdateSizeResponse?>(responseBody)
                    delivered = true
                    onResult(data)
                } else {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "update: null response or payload")
                delivered = true
                onResult(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * This follows the same flow as retrieve, using the DELETE_PRODUCT_SIZE key, and the delete is
     * still sent as a POST with the request as its JSON body.
     */
    override suspend fun delete(request: DeleteSizeRequest, onResult: (DeleteSizeResponse?) -> Unit) {
        var delivered = false
        try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/size/",
                "DELETE_PRODUCT_SIZE"
            )
            val response = seldaroClient.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "delete: success")
                if (response.status.isSuccess()) {
                    val data = json.decodeFromString<DeleteSizeResponse?>(responseBody)
                    delivered = true
                    onResult(data)
                } else {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    delivered = true
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                delivered = true
                onResult(null)
            }
        } catch (t: Throwable) {
            if (t is CancellationException || delivered) throw t
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * This is the Result-returning form of retrieve, and a success always carries a decoded,
     * non-null response. Failures built here carry an ApiError chosen by where the request went
     * wrong, while a failure from readCappedResponseBody is passed on as it is. Cancellation is
     * rethrown rather than wrapped.
     */
    suspend fun retrieveAsync(request: RetrieveSizeRequest): Result<RetrieveSizeResponse> {
        val LOG_TAG = TAG; val fn = "retrieve"
        return try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/size/", "RETRIEVE_PRODUCT_SIZE")
            val response = seldaroClient.post(apiEndPoint) { contentType(ContentType.Application.Json); setBody(request) }
            val httpCode = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves retrieveAsync itself
            // with the helper's failure unchanged. The body is read before the status check, so an
            // error response's body is available to apiErrorForErrorBody.
            val responseBody = readCappedResponseBody(response, LOG_TAG, fn).getOrElse { return Result.failure(it) }
            // Status is checked before blankness. A non-2xx reply with an empty body, such as 404
            // with "", still goes to apiErrorForErrorBody with its code rather than being reported
            // as empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            // Only a 2xx reply reaches this point. A blank body, for example on a 204, becomes a
            // Server error tagged empty_response that keeps the status code.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$fn: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            // Decoding has its own try, so a malformed 2xx body is reported as a Server
            // decode_error with the status code. Without it the body would fall to the outer
            // catch-all and be labelled a Network error.
            try {
                val decoded = json.decodeFromString<RetrieveSizeResponse>(responseBody)
                SeldaroLogger.d(LOG_TAG, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * This follows the same steps and error mapping as retrieveAsync, with the CREATE_PRODUCT_SIZE
     * key and CreateSizeResponse as the decoded type.
     */
    suspend fun createAsync(request: CreateSizeRequest): Result<CreateSizeResponse> {
        val LOG_TAG = TAG; val fn = "create"
        return try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/size/", "CREATE_PRODUCT_SIZE")
            val response = seldaroClient.post(apiEndPoint) { contentType(ContentType.Application.Json); setBody(request) }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, LOG_TAG, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$fn: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val decoded = json.decodeFromString<CreateSizeResponse>(responseBody)
                SeldaroLogger.d(LOG_TAG, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * This follows the same steps and error mapping as retrieveAsync for the UPDATE_PRODUCT_SIZE
     * operation. A 2xx reply that is blank or cannot be decoded still ends as a failure, not a
     * success.
     */
    suspend fun updateAsync(request: UpdateSizeRequest): Result<UpdateSizeResponse> {
        val LOG_TAG = TAG; val fn = "update"
        return try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/size/", "UPDATE_PRODUCT_SIZE")
            val response = seldaroClient.post(apiEndPoint) { contentType(ContentType.Application.Json); setBody(request) }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, LOG_TAG, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$fn: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val decoded = json.decodeFromString<UpdateSizeResponse>(responseBody)
                SeldaroLogger.d(LOG_TAG, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * This follows the same steps and error mapping as retrieveAsync for the DELETE_PRODUCT_SIZE
     * operation, so a delete also needs a non-blank, decodable 2xx body to count as a success.
     */
    suspend fun deleteAsync(request: DeleteSizeRequest): Result<DeleteSizeResponse> {
        val LOG_TAG = TAG; val fn = "delete"
        return try {
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/size/", "DELETE_PRODUCT_SIZE")
            val response = seldaroClient.post(apiEndPoint) { contentType(ContentType.Application.Json); setBody(request) }
            val httpCode = response.status.value
            val responseBody = readCappedResponseBody(response, LOG_TAG, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$fn: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$fn: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            }
            try {
                val decoded = json.decodeFromString<DeleteSizeResponse>(responseBody)
                SeldaroLogger.d(LOG_TAG, "$fn: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$fn failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * shared() asks Koin for a SizeNetwork on each call, so it fails at runtime if no SizeNetwork
     * definition is registered. Whether callers get the same instance depends on that definition.
     */
    companion object {

        /**
         * This tag is used by every log line in the class, including those in the Async methods
         * through their LOG_TAG alias.
         */
        private const val TAG = "SizeNetwork"

        // Resolved from the root Koin scope.
        fun shared(): SizeNetwork = KoinPlatform.getKoin().get<SizeNetwork>()
    }
}

/*
 * Sends favorite create, retrieve and delete requests as JSON POSTs to the "/api/favorite/" path,
 * which is resolved together with an operation name, and reports the decoded FavoriteResponse in
 * two styles. The IFavoriteNetwork overrides pass the result to a callback and collapse every
 * failure into null. The Async variants instead return a Result whose failure carries an ApiError
 * classified by cause. Both styles send through seldaroClient and attach a freshly generated
 * Idempotency-Key to each request. The callback variants decode with decoder and the Async
 * variants with the json field.
 */
package com.seldaro.commerce.feature.favorite.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.favorite.network.CreateFavoriteRequest
import com.seldaro.core.feature.favorite.network.DeleteFavoriteRequest
import com.seldaro.core.feature.favorite.network.FavoriteResponse
import com.seldaro.core.feature.favorite.network.RetrieveFavoritesRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class FavoriteNetwork : BaseNetwork(), IFavoriteNetwork {

    /**
     * Used only by the three Async variants, so changing it does not affect create, retrieve or
     * delete, which decode with decoder.
     */
    private val json: Json = AppJson.json

    /**
     * Reports null for a blank body, a non-2xx status, a decode failure or any transport error,
     * and otherwise reports the decoded response; a failure is never distinguished from a
     * legitimately empty result.
     */
    override suspend fun create(
        request: CreateFavoriteRequest,
        onResult: (FavoriteResponse?) -> Unit,
    ) {
        // The URL is resolved outside the try block, so a failure here propagates to the caller
        // instead of becoming onResult(null).
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "CREATE")
        // Set just before the callback runs, so the catch block can tell a failure inside onResult
        // apart from a failure in the request itself.
        var resultDelivered = false
        try {
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseString = response.bodyAsText()
            // The blank check comes before the status check, so a blank body yields null whatever
            // the status, for example a 200 with "   " or a 500 with an empty body.
            if (responseString.isBlank()) {
                SeldaroLogger.e("FavoriteNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("FavoriteNetwork", "create: success")
            // A non-blank error body, such as a 500 carrying a JSON error, is dropped here and the
            // caller only sees null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FavoriteNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The target type is nullable, so a body that is the JSON literal null decodes to null
            // and is delivered as a normal result; a decode exception reaches the catch block with
            // the flag still false.
            val decodedResponse = decoder.decodeFromString<FavoriteResponse?>(responseString)
            resultDelivered = true
            onResult(decodedResponse)
        } catch (t: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed as a null
            // result; on the JVM the coroutines CancellationException is this same
            // java.util.concurrent class.
            if (t is CancellationException) throw t
            // If onResult itself threw, the exception is rethrown rather than calling onResult a
            // second time with null.
            if (resultDelivered) throw t
            SeldaroLogger.e("FavoriteNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create, with the "RETRIEVE" operation name and retrieve log messages; delivered
     * plays the role of resultDelivered.
     */
    override suspend fun retrieve(
        request: RetrieveFavoritesRequest,
        onResult: (FavoriteResponse?) -> Unit,
    ) {
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "RETRIEVE")
        var delivered = false
        try {
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseString = response.bodyAsText()
            if (responseString.isBlank()) {
                SeldaroLogger.e("FavoriteNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("FavoriteNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FavoriteNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decodedResponse = decoder.decodeFromString<FavoriteResponse?>(responseString)
            delivered = true
            onResult(decodedResponse)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("FavoriteNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create, with the "DELETE" operation name; a null result cannot distinguish a
     * failed delete from a response that decoded to null.
     */
    override suspend fun delete(
        request: DeleteFavoriteRequest,
        onResult: (FavoriteResponse?) -> Unit,
    ) {
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "DELETE")
        var delivered = false
        try {
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseString = response.bodyAsText()
            if (responseString.isBlank()) {
                SeldaroLogger.e("FavoriteNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("FavoriteNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("FavoriteNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decodedResponse = decoder.decodeFromString<FavoriteResponse?>(responseString)
            delivered = true
            onResult(decodedResponse)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("FavoriteNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Maps each outcome to a Result: body-read failure as returned by readCappedResponseBody,
     * non-2xx via apiErrorForErrorBody, blank or undecodable 2xx as ApiError.Server, and transport
     * errors as Timeout or Network.
     */
    suspend fun createAsync(request: CreateFavoriteRequest): Result<FavoriteResponse> {
        // Generated outside the try block, so an exception from key generation propagates to the
        // caller rather than becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FavoriteNetwork"
        val method = "create"
        return try {
            // Unlike in create, the URL is resolved inside the try block, so a configuration
            // failure here ends up as an ApiError.Network from the final catch.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "CREATE")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // A read failure is returned before the status is examined, so an error response whose
            // body cannot be read reports the read failure, not the HTTP status.
            val bodyResult = response.readCappedResponseBody(logTag, method)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                return Result.failure(readFailure)
            }
            // Cannot throw here, because the failure case has already returned above.
            val bodyText = bodyResult.getOrThrow()
            // The body is read first so the error body can be classified, for example a 409 with a
            // JSON payload becomes apiErrorForErrorBody(409, bodyText).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // A 2xx with a blank body fails with status set to the real code, for example a 204
            // gives ApiError.Server("empty_response", status = 204).
            if (bodyText.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }
            // The CancellationException clause must come first because that class extends
            // IllegalStateException and would otherwise be caught below and reported as
            // decode_error. The serializer is non-null, so a body of null also fails as
            // decode_error.
            try {
                val decoded = json.decodeFromString(FavoriteResponse.serializer(), bodyText)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            // Ktor raises ResponseException from response validation; the shared helper turns it
            // into an ApiError with the same tag and method label.
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Mirrors createAsync with the "RETRIEVE" operation name and "retrieve" in log messages and
     * error labels.
     */
    suspend fun retrieveAsync(request: RetrieveFavoritesRequest): Result<FavoriteResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FavoriteNetwork"
        val method = "retrieve"
        return try {
            // Resolved inside the try block, so a configuration failure is returned as
            // network_error instead of being thrown.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "RETRIEVE")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(logTag, method)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                return Result.failure(readFailure)
            }
            val bodyText = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }
            try {
                val decoded = json.decodeFromString(FavoriteResponse.serializer(), bodyText)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Mirrors createAsync with the "DELETE" operation name and "delete" in log messages and error
     * labels.
     */
    suspend fun deleteAsync(request: DeleteFavoriteRequest): Result<FavoriteResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FavoriteNetwork"
        val method = "delete"
        return try {
            // Resolved inside the try block, so a configuration failure is returned as
            // network_error instead of being thrown.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "DELETE")
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(logTag, method)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                return Result.failure(readFailure)
            }
            val bodyText = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = code
                    )
                )
            }
            try {
                val decoded = json.decodeFromString(FavoriteResponse.serializer(), bodyText)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = code
                    )
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * shared() requires Koin to be started with a FavoriteNetwork definition, because get() throws
     * when no matching definition is registered.
     */
    companion object {
        // Resolves the instance from the root Koin scope.
        fun shared(): FavoriteNetwork = KoinPlatform.getKoin().get()
    }
}

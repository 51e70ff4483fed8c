package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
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

import kotlinx.serialization.json.Json

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {
    private val json: Json = AppJson.json

    /**
     * Pause an existing subscription.
     *
     * Sends a POST to the subscription `PAUSE` endpoint with body [PauseSubscriptionRequest]
     * and an `Idempotency-Key` header. Returns `Result.success` with the updated
     * [SubscriptionResponse] or `Result.failure` with an [ApiError].
     */
    override suspend fun pauseSubscriptionAsync(request: PauseSubscriptionRequest): Result<SubscriptionResponse> {
        // The key is made once per call, before any send, so every transmission of this request
        // carries the same key. A new call to this method gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val methodName = "pauseSubscription"
        return try {
            val client = seldaroClient
            val httpResponse =
                client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "PAUSE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val code = httpResponse.status.value
            // The body is read before the status check so that error responses can still be turned
            // into an ApiError. If the read itself fails, that failure is returned unchanged.
            val bodyResult = httpResponse.readCappedResponseBody(tag, methodName)
            if (bodyResult.isFailure) {
                // This cannot be null here because isFailure is true.
                return Result.failure(bodyResult.exceptionOrNull()!!)
            }
            val responseBody = bodyResult.getOrThrow()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, responseBody))
            }
            // A 2xx response with a blank body gets its own error code, separate from decode
            // failures.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = code,
                    ),
                )
            }
            try {
                val parsed = json.decodeFromString(SubscriptionResponse.serializer(), responseBody)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatusCode = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must come before the broader catches, or a cancelled call would come
            // back as a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Anything left, including Errors, is reported as a Network failure rather than
            // thrown.
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
}

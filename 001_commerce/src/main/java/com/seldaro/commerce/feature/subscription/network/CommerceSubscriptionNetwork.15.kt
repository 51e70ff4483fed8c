package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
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

class CommerceSubscriptionNetwork(

) : ICommerceSubscriptionNetwork {
    private val json: Json = AppJson.json
    override suspend fun cancelSubscriptionAsync(
        request: CancelSubscriptionRequest
    ): Result<SubscriptionResponse> {
        // A fresh key per call, sent as the Idempotency-Key header of the POST.
        val idempotencyKey = IdempotencyKey.fresh()
        val TAG = "CommerceSubscriptionNetwork"
        val METHOD = "cancelSubscription"
        return try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CANCEL")
            val resp = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = resp.status.value
            // If the body cannot be read, the function returns that failure directly, before the
            // status is checked.
            val raw = resp.readCappedResponseBody(TAG, METHOD).getOrElse { return Result.failure(it) }
            // The body is read before this check so that an error response can still be parsed.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$METHOD: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // A blank 2xx body gets its own "empty_response" code instead of falling through to a
            // decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$METHOD: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpCode)
                )
            }
            // A malformed 2xx body yields a structured failure (not a crash).
            try {
                val decoded = json.decodeFromString<SubscriptionResponse>(raw)
                SeldaroLogger.d(TAG, "$METHOD: success")
                Result.success(decoded)
            } catch (descErr: CancellationException) {
                throw descErr
            } catch (descErr: Exception) {
                SeldaroLogger.e(TAG, "$METHOD: 2xx body failed to decode: ${descErr.message}", descErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${descErr.message}",
                        httpCode = httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, METHOD))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$METHOD timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(underlying = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$METHOD I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", underlying = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$METHOD failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", underlying = t))
        }
    }
}

package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Ktor implementation of [ICommerceSubscriptionNetwork]. Subscriptions are
 * retrieved from the `/api/subscription/` endpoint with the `RETRIEVE` action.
 *
 * The call generates a per-call [IdempotencyKey], POSTs JSON, reads the body
 * through [readCappedResponseBody], routes non-2xx through [apiErrorForErrorBody]
 * and transport-level [ResponseException] through [apiErrorForResponseException],
 * and decodes the success body with its `kotlinx.serialization` model (inside a
 * try/catch so a 2xx with an unexpected body surfaces as `ApiError.Server`
 * rather than a crash).
 */
class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    override suspend fun retrieveSubscriptionsAsync(
        request: RetrieveSubscriptionsRequest,
    ): Result<SubscriptionResponse> {
        // The key is made once per call, outside the try, so a later call never reuses it.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "CommerceSubscriptionNetwork"
        val method = "retrieveSubscriptions"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/subscription/",
                "RETRIEVE",
            )
            val httpResponse: HttpResponse = seldaroClient.preparePost(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val httpCode = httpResponse.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content too; a failed capped read is returned unchanged.
            val body = readCappedResponseBody(httpResponse, logTag, method).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A blank 2xx body gets its own empty_response code instead of a generic decode
            // failure.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode),
                )
            }
            try {
                val parsed = json.decodeFromString(SubscriptionResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                // Rethrown so cancelling during decode is not reported as a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; turning it into a Result
            // would hide it. It must stay ahead of the Throwable catch.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            // HttpRequestTimeoutException is an IOException, so this catch must stay above the
            // IOException one or timeouts become Network errors.
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything else, including Errors, becomes a Network failure, so the only exception
            // this method throws is cancellation.
            SeldaroLogger.e(logTag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

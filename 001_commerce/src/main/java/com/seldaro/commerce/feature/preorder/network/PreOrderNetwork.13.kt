package com.seldaro.commerce.feature.preorder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.ContentType
import java.io.IOException
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class PreOrderNetwork :
    BaseNetwork(),
    IPreOrderNetwork {

    /**
     * Implementation of `preorders/create`:
     * - POST to `/api/v1/preorders/create`.
     * - Stamp a fresh `Idempotency-Key` header on the request.
     * - Read the response body via `readCappedResponseBody`.
     * - Map non-2xx to a typed [com.seldaro.core.error.ApiError] via `apiErrorForErrorBody`.
     * - Map [ResponseException] via `apiErrorForResponseException`; timeouts, I/O and other
     *   failures become [ApiError.Timeout] or [ApiError.Network].
     */
    override suspend fun createPreOrderAsync(request: CreatePreOrderRequest): Result<PreOrderResponse> {
        // The key is made once per call, so calling this method again sends a different key.
        val key = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val method = "createPreOrder"
        val decoder = this.decoder
        return try {
            val resp = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders", "/create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val httpCode = resp.status.value
            val bodyOrErr = resp.readCappedResponseBody(tag, method)
            // A body that could not be read is returned as-is, before the status check, so even a
            // non-2xx response with an unreadable body yields this failure.
            bodyOrErr.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyStr = bodyOrErr.getOrThrow()
            // The status is checked only after the body is read, so the error body can be passed
            // to apiErrorForErrorBody.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyStr))
            }
            // A blank 2xx body becomes an "empty_response" server error instead of a decode
            // failure.
            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        userMessage = "Server returned empty response",
                        httpCode = httpCode,
                    ),
                )
            }
            // Decoding has its own try so that bad JSON in a 2xx body becomes "decode_error" with
            // the HTTP code, not a network error from the outer catch.
            try {
                val payload = decoder.decodeFromString(PreOrderResponse.serializer(), bodyStr)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(payload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        userMessage = "Response could not be decoded: ${e.message}",
                        httpCode = httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as the inner catch.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    userMessage = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    userMessage = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
}

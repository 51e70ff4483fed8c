package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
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

class MarketplaceNetwork() : IMarketplaceNetwork {

    companion object {
        private const val TAG: String = "MarketplaceNetwork"

    }

    private val json: Json = AppJson.json

    // Posts the cart item and maps every failure to a failed Result.
    override suspend fun addToCartAsync(
        request: AddToCartRequest
    ): Result<CartSummary> {
        // One key per call, so the server can treat repeated deliveries of this same request as a
        // single add; a new call always sends a new key.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val tag: String = TAG
        val method: String = "addToCart"
        try {
            val response = seldaroClient.post(url("cart/add")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(AddToCartRequest.serializer(), request))
            }
            val status = response.status.value
            // The body is read before the status check so error responses can pass their body to
            // apiErrorForErrorBody; a read failure is returned unchanged.
            val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A blank 2xx body gets its own empty_response code instead of falling through to
            // decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
            }

            return try {
                val tableOnly = json.decodeFromString(CartSummary.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(tableOnly)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (exception: ResponseException) {
            return Result.failure(apiErrorForResponseException(exception, tag, method))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${exception.message}", exception)
            return Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                ),
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${exception.message}", exception)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network I/O error",
                    cause = exception,
                ),
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${exception.message}", exception)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network request failed",
                    cause = exception,
                ),
            )
        }
    }
}

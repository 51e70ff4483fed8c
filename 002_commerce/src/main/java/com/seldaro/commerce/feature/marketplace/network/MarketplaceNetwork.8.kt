package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import java.io.IOException

class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    override suspend fun removeFromCartAsync(productId: String): Result<CartSummary> {
        val tag = "MarketplaceNetwork"
        val method = "removeFromCart"
        return try {
            val response = seldaroClient.delete(url("cart/remove", productId))
            val httpCode = response.status.value
            // On a failed body read, this returns from removeFromCartAsync itself before the
            // status is checked. The body is read first so that error responses can be mapped from
            // their contents.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode
                    )
                )
            } else {
                try {
                    val decoded = json.decodeFromString(CartSummary.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpStatus = httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    override suspend fun clearCartAsync(): Result<Boolean> {
        return try {
            // The response body is never read here. Any 2xx status counts as success, so the
            // success value is always true.
            val response = seldaroClient.delete(url("cart/clear"))

            if (response.status.isSuccess()) {
                Result.success(true)
            } else {
                SeldaroLogger.e("MarketplaceNetwork", "clearCart: HTTP ${response.status.value}")
                Result.failure(
                    ApiError.Server(
                        httpStatus = response.status.value,
                        code = "clear_cart_failed",
                        message = "Clear cart failed (HTTP ${response.status.value})"
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${t.message}", t)
            Result.failure(t)
        }
    }

}

package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    /**
     * Every failure except coroutine cancellation is returned as an ApiError inside the Result,
     * never thrown.
     */
    public override suspend fun getCartAsync(): Result<CartSummary> {
        val tag = "MarketplaceNetwork"
        val method = "getCart"
        return try {
            val http = getSeldaroClient()
            val response = http.get(url("cart"))
            val code = response.status.value
            // A failed body read is returned as is, without going through the error mapping below.
            val body = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }
            when {
                // The status is checked before blankness, so a non-2xx reply with an empty body
                // still goes through apiErrorForErrorBody, not "empty_response".
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                }
                // A blank 2xx body is reported with its status code as a distinct "empty_response"
                // error, not a decode failure.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            statusCode = code
                        )
                    )
                }
                else -> try {
                    val parsed: CartSummary = json.decodeFromString(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            errorCode = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = code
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
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}

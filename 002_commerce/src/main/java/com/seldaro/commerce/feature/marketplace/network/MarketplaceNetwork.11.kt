package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * REST calls of the marketplace feature.
 */
internal class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    /**
     * Only cancellation is thrown; every other outcome is returned as a Result.
     */
    override suspend fun getOrderDetailAsync(orderId: String): Result<MarketplaceOrder> {
        val tag = "MarketplaceNetwork"
        val method = "getOrderDetail"
        return try {
            val client = getSeldaroClient()
            val response = client.get(url("orders", orderId))
            val httpCode = response.status.value
            // A failure from reading the body is passed through unchanged by onFailure.
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // The status is checked before the body, so a non-2xx reply goes to the
                        // error-body mapping even when its body is blank.
                        SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                        Result.failure(apiErrorForErrorBody(httpCode, body))
                    } else if (body.isBlank()) {
                        // A 2xx reply with a blank body is reported as empty_response and never
                        // reaches the decoder.
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", httpCode)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<MarketplaceOrder>(body)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Same rule inside the decode block, ahead of its generic Exception
                            // catch.
                            throw e
                        } catch (e: Exception) {
                            // A 2xx body that does not decode as MarketplaceOrder counts as a
                            // server fault and keeps the HTTP code.
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    httpCode
                                )
                            )
                        }
                    }
                },
                onFailure = { error ->
                    Result.failure(error)
                }
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the Throwable catch below would
            // otherwise turn it into a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything not matched above is reported as a network failure.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}

package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Every outcome comes back as a Result; only cancellation is ever thrown.
 */
internal class MarketplaceNetwork : IMarketplaceNetwork {

    private val json: Json = AppJson.json

    override suspend fun getOrdersAsync(): Result<List<MarketplaceOrder>> {
        val tag = "MarketplaceNetwork"
        val method = "getOrders"
        return try {
            val response = seldaroClient.get(url("orders"))
            val code = response.status.value
            // The body is read before the status check so error responses can still be mapped from
            // their body. A failed read is returned unchanged.
            response.readCappedResponseBody(tag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, body))
                    } else if (body.isBlank()) {
                        // A blank 2xx body is a server error, not an empty list. An empty JSON
                        // array "[]" is not blank and decodes normally.
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatusCode = code))
                    } else {
                        try {
                            val items = json.decodeFromString(ListSerializer(MarketplaceOrder.serializer()), body).also {
                                SeldaroLogger.d(tag, "$method: success")
                            }
                            Result.success(items)
                        } catch (e: CancellationException) {
                            // Rethrown so the generic catch below does not turn coroutine
                            // cancellation into a Result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatusCode = code))
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this catch must stay above the
            // IOException one or timeouts would be reported as Network errors.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}

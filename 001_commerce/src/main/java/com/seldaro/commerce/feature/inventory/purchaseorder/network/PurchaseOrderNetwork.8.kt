package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    /**
     * Fetches one purchase order and maps every outcome (HTTP error, blank body,
     * decode failure, timeout, I/O or other failure) to a [Result].
     */
    override suspend fun retrieveAsync(
        request: RetrievePurchaseOrderRequest
    ): Result<RetrievePurchaseOrderResponse> {
        // A new key is made on each call, so separate calls never share one.
        val key = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        val json = decoder
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/purchase-order/", "get"
            )
            val statement = seldaroClient.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val response = statement.execute()
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, "retrieve")
            // The body is read before the status check so error responses can be mapped from it; a
            // failed read is returned as is.
            val body = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieve: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            // A 2xx with an empty or whitespace-only body is reported as empty_response without
            // attempting to decode.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "retrieve: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    )
                )
            }
            try {
                // Decode failures are caught here so a 2xx with a bad body becomes a Server error
                // carrying the status code, not a Network error.
                val parsed = json.decodeFromString(
                    RetrievePurchaseOrderResponse.serializer(),
                    body,
                )
                SeldaroLogger.d(tag, "retrieve: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation propagates instead of
                // becoming a decode_error.
                throw ce
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "retrieve: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${t.message}",
                        code,
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown so the Throwable catch below never turns cancellation into a Network
            // failure.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException on the JVM, so this catch must stay above
            // the IOException one or timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything else, Errors included, becomes a Network failure with the throwable as
            // cause.
            SeldaroLogger.e(tag, "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

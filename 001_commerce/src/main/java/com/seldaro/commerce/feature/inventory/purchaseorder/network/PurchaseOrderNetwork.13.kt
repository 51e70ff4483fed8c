package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

// Sends the receive-purchase-order request and maps the HTTP response,
// or any failure, to a Result.
public class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

public override suspend fun receiveAsync(request: ReceivePurchaseOrderRequest): Result<ReceivePurchaseOrderResponse> {
    // A new key is made on every call, so retrying by calling this method again sends a different
    // Idempotency-Key.
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "PurchaseOrderNetwork"
    val method = "receive"
    val decoder = decoder
    return try {
        val httpResponse = seldaroClient.post(
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "receive"),
        ) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val code = httpResponse.status.value
        // A failed body read is returned as it is.
        val body = httpResponse.readCappedResponseBody(tag = tag, method = method)
            .getOrElse { return Result.failure(it) }
        // The body is read before the status check so that apiErrorForErrorBody can map the error
        // body for non-2xx codes.
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e(tag, "$method: HTTP error ($code)")
            return Result.failure(apiErrorForErrorBody(code, body))
        }
        // A 2xx response must carry a body.
        if (body.isBlank()) {
            SeldaroLogger.e(tag, "$method: blank response body")
            return Result.failure(
                ApiError.Server("empty_response", "Server returned empty response", code),
            )
        }
        try {
            val out = decoder.decodeFromString<ReceivePurchaseOrderResponse>(body)
            SeldaroLogger.d(tag, "$method: success")
            Result.success(out)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e0: Exception) {
            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e0.message}", e0)
            Result.failure(
                ApiError.Server("decode_error", "Response could not be decoded: ${e0.message}", code),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        Result.failure(apiErrorForResponseException(e, tag, method))
    } catch (e: HttpRequestTimeoutException) {
        // A timeout is reported as ApiError.Timeout rather than as a
        // connectivity failure.
        SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
        Result.failure(
            ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
        )
    } catch (e: IOException) {
        // Timeouts are caught above, so only other I/O failures reach this branch.
        SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
        Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (e: Throwable) {
        // Any remaining failure is mapped to the same network_error code as an I/O error.
        SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
        Result.failure(
            ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
        )
    }
}
}

package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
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
import kotlinx.coroutines.CancellationException
import java.io.IOException

/**
 * Purchase-order network calls. The cancel call posts a cancellation to the purchase-order endpoint
 * and turns every outcome into a [Result].
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    override suspend fun cancelAsync(request: CancelPurchaseOrderRequest): Result<CancelPurchaseOrderResponse> {
        // The key is created once per call, so calling cancelAsync again sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        val opName = "cancel"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", opName)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so that a non-2xx error body can be passed
            // to apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, tag, opName)
            // The return inside fold exits cancelAsync itself, so a body-read failure is returned
            // as-is before the status is checked.
            val responseBody = bodyResult.fold(onSuccess = { it }, onFailure = {
                return Result.failure(it)
            })
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$opName: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
            }
            // A 2xx with a blank body is reported as empty_response rather than left to fail as a
            // decode_error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$opName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            try {
                val decoded = json.decodeFromString<CancelPurchaseOrderResponse>(responseBody)
                SeldaroLogger.d(tag, "$opName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being wrapped in a Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    companion object {
        /** Shared instance from Koin. */
        fun shared(): PurchaseOrderNetwork = SeldaroKoin.get()
    }
}

package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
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
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.client.request.header

import java.io.IOException
import java.util.concurrent.CancellationException

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {
    private companion object {
        const val TAG = "TransferOrderNetwork"
        const val BASE_PATH = "/api/warehouse/transfer-order/"
    }

    // Posts the ship request, reads the capped body and maps every outcome to a Result.
    override suspend fun shipAsync(request: ShipTransferOrderRequest): Result<TransferOrderResponse> {
        val method = "ship"

        //  A fresh key per call, sent as the Idempotency-Key header.
        val key                 = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, method)
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val code = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, method)
            // A failed body read is returned before the status is checked, so it wins even over an
            // HTTP error status.
            bodyResult.exceptionOrNull()?.let { cause ->
                return Result.failure(cause)
            }

            // Cannot throw: the failure case has already returned above.
            val body = bodyResult.getOrThrow()

            // The status is checked only after the body is read, so the error body can be mapped
            // into the ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(httpCode = code, body = body))

            }

            // A 2xx reply with a blank body becomes "empty_response" instead of being handed to
            // the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = code))
            }

            try {
                val decoded = getDecoder().decodeFromString<TransferOrderResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates; the catch-all below would
                // otherwise turn it into a failed Result.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Same as the inner rethrow: cancellation during the request must not become a failed
            // Result.
            throw e
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, TAG, method))
        } catch (throwable: HttpRequestTimeoutException) {
            // This catch sits ahead of the IOException catch because Ktor's timeout exception is
            // an IOException, so timeouts map to ApiError.Timeout.
            SeldaroLogger.e(TAG, "$method timed out: ${throwable.message}", throwable)
            Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
        } catch (throwable: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${throwable.message}", throwable)
            Result.failure(ApiError.Network(code = "network_error", message = throwable.message ?: "Network I/O error", cause = throwable))
        } catch (throwable: Throwable) {
            // Anything not matched above is reported as a network error.
            SeldaroLogger.e(TAG, "$method failed: ${throwable.message}", throwable)
            Result.failure(ApiError.Network(code = "network_error", message = throwable.message ?: "Network request failed", cause = throwable))
        }
    }
}

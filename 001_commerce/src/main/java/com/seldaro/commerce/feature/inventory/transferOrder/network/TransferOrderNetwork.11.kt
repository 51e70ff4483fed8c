package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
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
import kotlinx.serialization.decodeFromString

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    private val TAG = "TransferOrderNetwork"

    override suspend fun deleteAsync(
        request: DeleteTransferOrderRequest
    ): Result<DeleteTransferOrderResponse> {
        // A fresh key is generated for every call.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "delete"
        val json = getDecoder()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", method)
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // Read the body before checking the status so error responses can be mapped from their
            // payload. A failed or over-limit read returns straight out of deleteAsync.
            val body = readCappedResponseBody(response, TAG, method).getOrElse {
                return Result.failure(it)
            }

            // Any non-2xx status fails with an ApiError built from the HTTP code and the body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // A blank 2xx body is reported as "empty_response" rather than as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode
                    )
                )
            }

            // This inner try keeps decode failures on a 2xx response separate from transport
            // failures. Cancellation is rethrown first so the Exception clause never swallows it.
            try {
                val decoded = json.decodeFromString<DeleteTransferOrderResponse>(body)
                SeldaroLogger.d(TAG, "$method: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = httpCode
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Cooperative cancellation must propagate.
            throw ce
        } catch (e: ResponseException) {
            // Mapping and logging for ResponseException are left to the shared helper, so nothing
            // is logged here.
            Result.failure(apiErrorForResponseException(e, tag = TAG, methodName = method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // Cancellation is re-thrown above; everything else maps to ApiError.Network.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}

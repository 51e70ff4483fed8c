package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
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

/**
 * Every outcome comes back as a Result; only coroutine cancellation is thrown out to the caller.
 */
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {
    override suspend fun receiveItemsAsync(request: ReceiveTransferOrderRequest): Result<TransferOrderDetailResponse> {
        // Minted once per call and sent as the Idempotency-Key header.
        val key = IdempotencyKey.fresh()
        val tag = TAG
        val op = "receiveItems"
        val decoder = getDecoder()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/warehouse/transfer-order/",
                "receive"
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The body is read, within a size cap, before the status is checked, so error bodies
            // go through the same cap.
            val bodyResult = response.readCappedResponseBody(tag, op)
            bodyResult.fold(
                onSuccess = { responseBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        return@fold Result.failure(
                            apiErrorForErrorBody(status, responseBody)
                        )
                    }

                    if (responseBody.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        return@fold Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpStatus = status
                            )
                        )
                    }

                    try {
                        val parsed = decoder.decodeFromString(
                            TransferOrderDetailResponse.serializer(),
                            responseBody
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(parsed)
                    } catch (decodeException: CancellationException) {
                        throw decodeException
                    } catch (decodeException: Exception) {
                        SeldaroLogger.e(
                            tag,
                            "$op: 2xx body failed to decode: ${decodeException.message}",
                            decodeException
                        )
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${decodeException.message}",
                                httpStatus = status
                            )
                        )
                    }
                },
                onFailure = { exception ->
                    Result.failure(exception)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(underlying = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    companion object {
        private const val TAG = "TransferOrderNetwork"
    }
}

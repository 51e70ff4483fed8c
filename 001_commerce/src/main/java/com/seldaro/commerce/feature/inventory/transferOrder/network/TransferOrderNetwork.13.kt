package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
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

class TransferOrderNetwork :
    BaseNetwork(),
    ITransferOrderNetwork {

    /**
     * Sends the transfer-order query and maps the reply, or any failure
     * on the way, to a Result.
     */
    override suspend fun listAsync(request: RetrieveTransferOrdersRequest): Result<TransferOrdersResponse> {
        // Each call makes its own key, so calling listAsync again sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val method = "list"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/warehouse/transfer-order/", "list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(
                tag = tag,
                method = method
            ).getOrElse { return Result.failure(it) }

            when {
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // goes through apiErrorForErrorBody.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                    Result.failure(
                        apiErrorForErrorBody(httpCode, body)
                    )
                }
                // A 2xx reply with no content becomes "empty_response" instead of a decode error.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            errorCode = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = httpCode
                        )
                    )
                }
                else -> try {
                    val decoded = json.decodeFromString<TransferOrdersResponse>(body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is never reported as "decode_error".
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            errorCode = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpStatus = httpCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // This must stay ahead of the Throwable catch, or cancelling the coroutine would turn
            // into a Network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this catch must stay above
            // the IOException one to yield Timeout.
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
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            // Any other failure is reported as a Network error with the same "network_error" code
            // as I/O failures.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }

}

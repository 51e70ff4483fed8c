package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.serialization.decodeFromString

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    /**
     * - Every exit path is wrapped into a [Result]; the throwing client is
     *   hidden from callers.
     * - [CancellationException] rethrown so a cancelled parent Job aborts the
     *   network call cleanly.
     * - The response body is read exactly once as a String, with a size cap.
     */
    override suspend fun updateAsync(request: UpdateTransferOrderRequest): Result<TransferOrderResponse> {
        // One key is created per call, before the try, and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val operationName = "update"
        val json = decoder
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "$operationName")
            val httpResponse: HttpResponse = client.request {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = httpResponse.status.value
            // The body is read before the status check so error responses can be parsed too. On a
            // read failure, getOrElse returns that failure from updateAsync itself.
            val rawBody = httpResponse.readCappedResponseBody(tag, "$operationName").getOrElse { error ->
                return Result.failure(error)
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operationName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }

            // An empty 2xx body gets its own empty_response code instead of surfacing as a
            // decode_error.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = statusCode
                    )
                )
            }

            try {
                val response = json.decodeFromString<TransferOrderResponse>(rawBody)
                SeldaroLogger.d(tag, "$operationName: success")
                Result.success(response)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operationName: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${error.message}",
                        httpStatusCode = statusCode
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, "$operationName"))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(cause = error, message = error.message ?: "Request timed out"))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = error,
                    message = error.message ?: "Network I/O error"
                )
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = throwable,
                    message = throwable.message ?: "Network request failed"
                )
            )
        }
    }
}

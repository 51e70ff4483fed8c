package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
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
 * Network client for the pre-order REST endpoints.
 *
 * ## Cancellation
 * A [CancellationException] is never converted into a failure [Result] — it
 * propagates so structured concurrency holds.
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    // region List

    override suspend fun listPreOrdersAsync(request: ListPreOrdersRequest): Result<PreOrderListResponse> {
        // One id per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val functionName = "listPreOrders"
        val json = decoder
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their payload too; a failed read returns its own failure at once.
            val body = readCappedResponseBody(response, tag, functionName)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx with a blank body is still a failure, reported as empty_response with the
            // received status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            return try {
                val decoded = json.decodeFromString(PreOrderListResponse.serializer(), body)
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(decoded)
            } catch (decodeError: CancellationException) {
                throw decodeError
            } catch (decodeError: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$functionName: 2xx body failed to decode: ${decodeError.message}",
                    decodeError
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeError.message}",
                        statusCode
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            // Caught before every other handler so the final Throwable catch never turns
            // cancellation into a failure Result.
            throw cancellation
        } catch (client: ResponseException) {
            // Covers non-2xx responses that the client raises as exceptions; returned non-2xx
            // responses are handled by the status check above.
            return Result.failure(apiErrorForResponseException(client, tag, functionName))
        } catch (timeout: HttpRequestTimeoutException) {
            // Handled ahead of the IOException and Throwable catches so a timeout surfaces as
            // ApiError.Timeout rather than a network error.
            SeldaroLogger.e(tag, "$functionName timed out: ${timeout.message}", timeout)
            return Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${io.message}", io)
            return Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (throwable: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable)
            )
        }
    }

    // endregion
}

package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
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

class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    /**
     * Create a new purchase order.
     *
     * **Success — HTTP 2xx:** non-blank body decodes to [CreatePurchaseOrderResponse]; blank body,
     * unparseable 2xx, or non-2xx status → [Result.failure].
     */
    override suspend fun createAsync(request: CreatePurchaseOrderRequest): Result<CreatePurchaseOrderResponse> {
        // A fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PurchaseOrderNetwork"
        // runCatching also catches CancellationException, so the getOrElse below rethrows it. The
        // early returns inside are non-local returns from createAsync and skip that mapping.
        return runCatching {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/inventory/purchase-order/",
                    "create"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body = request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so that a non-2xx error body can be mapped.
            // A failed read returns its own failure.
            val apiResponse = readCappedResponseBody(response, tag, "create").getOrElse { cause ->
                return Result.failure(cause)
            }
            // The status is checked before the blank check, so an empty error response still maps
            // to an HTTP error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "create: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, apiResponse))
            }
            // A 2xx with an empty body, such as 204, is treated as a failure because the response
            // type needs content.
            if (apiResponse.isBlank()) {
                SeldaroLogger.e(tag, "create: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode
                    )
                )
            }
            try {
                val decoded = decoder.decodeFromString(
                    CreatePurchaseOrderResponse.serializer(),
                    apiResponse
                )
                SeldaroLogger.d(tag, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // On the JVM, coroutine cancellation is this same exception type, so it is
                // rethrown before the generic catch can turn it into a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpCode
                    )
                )
            }
        }.getOrElse { cause ->
            when (cause) {
                is CancellationException -> throw cause
                is ResponseException -> Result.failure(apiErrorForResponseException(cause, tag, "create"))
                is HttpRequestTimeoutException -> {
                    // This branch comes before IOException because a when stops at the first
                    // match, so a timeout that is also an I/O error still maps to
                    // ApiError.Timeout.
                    SeldaroLogger.e(tag, "create timed out: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Timeout(
                            message = cause.message ?: "Request timed out",
                            cause = cause
                        )
                    )
                }
                is IOException -> {
                    SeldaroLogger.e(tag, "create I/O error: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = cause.message ?: "Network I/O error",
                            cause = cause
                        )
                    )
                }
                else -> {
                    // Any other throwable is also reported as network_error, so callers only ever
                    // get an ApiError failure.
                    SeldaroLogger.e(tag, "create failed: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = cause.message ?: "Network request failed",
                            cause = cause
                        )
                    )
                }
            }
        }
    }

}

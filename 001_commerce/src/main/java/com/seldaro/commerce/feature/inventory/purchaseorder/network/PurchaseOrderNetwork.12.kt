package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Purchase order network calls. [sendAsync] posts a purchase order and maps the HTTP result,
 * decoding errors and network failures into a Result.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    // ─── IPurchaseOrderNetwork ────────────────────────────────────────────────────

    override suspend fun sendAsync(
        request: SendPurchaseOrderRequest
    ): Result<SendPurchaseOrderResponse> {
        val tag = "PurchaseOrderNetwork"
        val method = "send"
        // A fresh key per sendAsync call, so two calls are never deduplicated as one send. It is
        // created outside the try, so the single post carries one key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = getDecoder()

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/purchase-order/",
                "send"
            )

            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value

            // Reads the body with a size cap.
            val bodyResult = readCappedResponseBody(response, tag, method)
            // getOrElse is inline, so this return exits sendAsync itself. A failed or oversized
            // read fails before the status is checked.
            val body = bodyResult.getOrElse { error ->
                return Result.failure(error)
            }

            // The status is checked after the body is read so the error body can be mapped into
            // the ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // A 2xx with a blank body becomes empty_response, not a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code    = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode
                    )
                )
            }

            return try {
                val decoded = json.decodeFromString<SendPurchaseOrderResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx that fails to decode is reported as a server error carrying the real
                // status.
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code    = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = httpCode
                    )
                )
            }

        } catch (e: CancellationException) {
            throw e          // must rethrow — never swallow CancellationException

        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))

        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this catch must stay above
            // the IOException one. Otherwise timeouts would be reported as network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause   = e
                )
            )

        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code    = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause   = e
                )
            )

        } catch (t: Throwable) {
            // Anything not caught above, Errors included, is reported as network_error.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code    = "network_error",
                    message = t.message ?: "Network request failed",
                    cause   = t
                )
            )
        }
    }
}

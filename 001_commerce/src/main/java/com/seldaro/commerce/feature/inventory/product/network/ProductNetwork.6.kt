package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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

class ProductNetwork : IProductNetwork {

    // Shared JSON codec.
    private val json = AppJson.json

    override suspend fun retrieveAsync(
        request: RetrieveProductRequest
    ): Result<RetrieveProductResponse> {
        // One key per call: everything below reuses it, and each new call to this method gets a
        // fresh one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        val fn = "retrieve"

        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status is read before the body so every failure below can report it.
            val code = response.status.value
            // A failed body read is returned as-is.
            val body = readCappedResponseBody(response, tag, fn).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // A blank 2xx body is reported as empty_response rather than falling through to a
            // decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = code)
                )
            }

            // A 2xx response whose body fails to decode is mapped to
            // ApiError.Server decode_error by the catch below.
            try {
                val decoded: RetrieveProductResponse = json.decodeFromString(body)

                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown so the Exception catch below does not turn cancellation into a
                // decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = code)
                )
            }
        } catch (ce: CancellationException) {
            // Never swallow coroutine cancellation.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay before the IOException catch: Ktor's timeout exception is an
            // IOException, so it would otherwise be reported as a network error.
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Catch-all for anything else, including errors from endpoint lookup, reported as
            // network_error.
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }
}

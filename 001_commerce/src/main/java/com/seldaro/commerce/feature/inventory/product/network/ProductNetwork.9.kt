package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

internal class ProductNetwork : IProductNetwork {

    private val json = AppJson.json

    override suspend fun deleteAsync(request: DeleteProductRequest): Result<DeleteProductResponse> {
        // Each call makes its own key, so a caller retrying by calling deleteAsync again sends a
        // different Idempotency-Key.
        val idemKey = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/product/",
                "DELETE_PRODUCT",
            )
            val response: HttpResponse = seldaroClient.post(url) {
                setBody(request)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
            }
            val code = response.status.value
            // The capped reader reports its own failures as a failed Result.
            val body = readCappedResponseBody(response, "ProductNetwork", "delete")
                .getOrElse { return Result.failure(it) }

            // Checked after the body is read so a non-2xx error body reaches apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "delete: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // A blank 2xx body is reported as empty_response rather than passed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "delete: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = code,
                    ),
                )
            }

            return try {
                val decoded = json.decodeFromString(
                    DeleteProductResponse.serializer(),
                    body,
                )
                SeldaroLogger.d("ProductNetwork", "delete: success")
                Result.success(decoded)
            } catch (cancellation: CancellationException) {
                // Rethrown here too, since the catch below would otherwise turn cancellation into
                // a decode_error.
                throw cancellation
            } catch (decodeEx: Exception) {
                // Decode failures stay ApiError.Server with the real HTTP status, apart from
                // transport errors below.
                SeldaroLogger.e("ProductNetwork", "delete: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeEx.message}",
                        httpStatus = code,
                    ),
                )
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the broad catches so the coroutine still cancels
            // instead of returning a failed Result.
            throw cancellation
        } catch (e: ResponseException) {
            // The timeout is caught ahead of IOException because Ktor's timeout type is an
            // IOException and would otherwise be reported as ApiError.Network.
            return Result.failure(apiErrorForResponseException(e, "ProductNetwork", "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ProductNetwork", "delete timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (io: IOException) {
            SeldaroLogger.e("ProductNetwork", "delete I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                ),
            )
        } catch (t: Throwable) {
            // Any other throwable is reported as network_error.
            SeldaroLogger.e("ProductNetwork", "delete failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }
}

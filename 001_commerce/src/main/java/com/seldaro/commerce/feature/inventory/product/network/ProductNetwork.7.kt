package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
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
import kotlinx.serialization.json.Json

public class ProductNetwork : IProductNetwork {
    // ── Internals ────────────────────────────────────────────────────────────

    private val json: Json = AppJson.json

    /** Create a new product. */
    override suspend fun createAsync(
        request: CreateProductRequest
    ): Result<CreateProductResponse> {
        // A fresh key per call lets the server deduplicate a replayed create.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/product/",
                "CREATE_PRODUCT"
            )
            val httpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = httpResponse.status.value
            // The body is read before the status check because error responses pass it to
            // apiErrorForErrorBody. A failed read returns its own failure.
            val raw = readCappedResponseBody(httpResponse, tag, "create")
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "create: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }

            // A 2xx with no body, such as a 204, is treated as a server error because there is no
            // response to decode.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "create: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }

            // Decode failures are reported as Server errors carrying the HTTP code, unlike the
            // transport errors caught outside.
            return try {
                val decoded = json.decodeFromString(CreateProductResponse.serializer(), raw)
                SeldaroLogger.d(tag, "create: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "create: 2xx body failed to decode: ${e.message}", error = e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "create timed out: ${e.message}", error = e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "create I/O error: ${e.message}", error = e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (err: Throwable) {
            SeldaroLogger.e(tag, "create failed: ${err.message}", error = err)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = err.message ?: "Network request failed",
                    cause = err
                )
            )
        }
    }
}

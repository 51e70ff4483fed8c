package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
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
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ProductVariantNetwork : IProductVariantNetwork {

    private val json: Json = AppJson.json

    // Every call catches its own throwable(s) and folds them into the `Result`
    // success/failure channels. The variants are:
    //   * `Result.success(response)` — 2xx + decodable body.
    //   * `Result.failure(...)` — non-2xx, error built from the response body.
    //   * `Result.failure(ApiError.Server(code = "empty_response"))` — 2xx but blank body.
    //   * `Result.failure(ApiError.Server(code = "decode_error"))` — 2xx but body unparsable.
    //   * `Result.failure(ApiError.Network(...))` — I/O or any other failure.
    //   * `Result.failure(ApiError.Timeout(...))` — request timeout.
    //
    // Cancellation is rethrown.

    suspend fun createVariantAsync(
        request: CreateProductVariantRequest
    ): Result<CreateProductVariantResponse> {
        // A fresh key for every call, sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val fn = "createVariant"

        return try {
            val client = seldaroClient

            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                path = "/api/inventory/variant/",
                action = "CREATE_VARIANT",
            )

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpStatus = response.status.value

            // The body is read before the status is checked, so an error body is available to
            // apiErrorForErrorBody. A failed read is returned as-is, whatever the status was.
            val bodyResult = readCappedResponseBody(response, tag = tag, fn = fn)
            bodyResult.exceptionOrNull()?.let {
                return Result.failure(it)
            }

            val body = bodyResult.getOrThrow()

            // Non-2xx is checked before blankness, so a blank error body still goes through
            // apiErrorForErrorBody rather than "empty_response".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus = httpStatus, body = body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = httpStatus
                    )
                )
            }

            // Decode the success payload.
            try {
                val decoded = json.decodeFromString<CreateProductVariantResponse>(body)

                SeldaroLogger.d(tag, "$fn: success")
                Result.success(decoded)

            } catch (e: CancellationException) {
                // Must stay ahead of the Exception catch. Otherwise a cancellation during decoding
                // would be reported as "decode_error".
                throw e
            } catch (e: Exception) {
                // Catches any decode failure, such as a serialization error or a missing required
                // field, and maps it to "decode_error" with the 2xx status kept.
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", cause = e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = httpStatus
                    )
                )
            }

        } catch (e: CancellationException) {
            // Rethrown before the broader catches so that coroutine cancellation propagates to the
            // caller. Otherwise the Throwable branch would turn it into an ApiError.Network
            // failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(exception = e, tag = tag, fn = fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", cause = e)
            Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", cause = e)
            Result.failure(
                ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error")
            )
        } catch (t: Throwable) {
            // Anything not matched above, including Errors, ends up as a Network failure with code
            // "network_error".
            SeldaroLogger.e(tag, "$fn failed: ${t.message}", cause = t)
            Result.failure(
                ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed")
            )
        }
    }
}

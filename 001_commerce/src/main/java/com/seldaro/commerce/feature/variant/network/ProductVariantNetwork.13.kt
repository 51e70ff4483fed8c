package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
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

    /**
     * Sends a variant update over HTTP and maps every outcome to a Result.
     */
    override suspend fun updateVariantAsync(
        request: UpdateProductVariantRequest
    ): Result<UpdateProductVariantResponse> {
        // One key per call: every send inside this call carries the same Idempotency-Key, and each
        // new call gets a fresh one.
        val idempotencyKey = IdempotencyKey.fresh()
        val TAG = "ProductVariantNetwork"
        val method = "updateVariant"
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/","UPDATE_VARIANT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, method)
            // The body is read before the status check so error responses can be mapped from their
            // text; a failed read is returned as is.
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }

            // Non-2xx status: map the error body to an ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, bodyText))
            }

            // A blank 2xx body gets its own empty_response error instead of failing as a
            // decode_error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatusCode = httpCode
                    )
                )
            }

            val parsed = try {
                json.decodeFromString(UpdateProductVariantResponse.serializer(), bodyText)
            } catch (ce: CancellationException) {
                // Rethrown before the generic Exception catch below; otherwise a cancellation
                // during decoding would be reported as decode_error.
                throw ce
            } catch (decodeError: Exception) {
                SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${decodeError.message}", decodeError)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeError.message}",
                        httpStatusCode = httpCode
                    )
                )
            }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(parsed)
        } catch (ce: CancellationException) {
            // Always rethrow cancellation so structured concurrency works.
            throw ce
        } catch (responseException: ResponseException) {
            // The helper builds the ApiError from the exception, using TAG and method for logging.
            Result.failure(responseException.apiErrorForResponseException(TAG, method))
        } catch (timeout: HttpRequestTimeoutException) {
            // This catch sits before the IOException catch so timeouts map to ApiError.Timeout
            // rather than ApiError.Network.
            SeldaroLogger.e(TAG, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io
                )
            )
        } catch (t: Throwable) {
            // Anything not matched above, including Errors, becomes a network_error failure
            // instead of propagating.
            SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}

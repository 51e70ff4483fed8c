package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ProductVariantNetwork : IProductVariantNetwork {

    private val json: Json = AppJson.json

    /**
     * Every outcome comes back as a Result, and only cancellation is thrown to the caller.
     */
    override suspend fun retrieveVariantsAsync(
        request: RetrieveProductVariantRequest,
    ): Result<RetrieveProductVariantResponse> {
        // A new key is made on each call, so two separate calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val method = "retrieveVariants"
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/variant/", "RETRIEVE_VARIANT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            // Read a size-capped body before decoding.
            val text = response.readCappedResponseBody(tag, method)
                .getOrElse { return Result.failure(it) }
            when {
                // The status is checked before blankness, so an empty error body still goes to
                // apiErrorForErrorBody with its code.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, text))
                }
                // A 2xx with a blank body fails as empty_response instead of reaching the decoder.
                text.isBlank() -> {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                }
                else -> try {
                    val decoded = json.decodeFromString<RetrieveProductVariantResponse>(text)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e // NEVER swallow cancellation
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, method)) // Ktor 4xx/5xx
        } catch (e: HttpRequestTimeoutException) {
            // This must stay above the IOException catch: Ktor's timeout exception extends
            // IOException and would otherwise be reported as a network error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", underlying = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything left, including Errors, becomes a network_error failure rather than being
            // thrown.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

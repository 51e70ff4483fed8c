package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class ProductVariantNetwork : IProductVariantNetwork {

    private val json: Json = AppJson.json

    /**
     * Posts a variant group request and maps the response or failure to a Result.
     */
    override suspend fun retrieveGroupsAsync(
        request: RetrieveVariantGroupRequest
    ): Result<RetrieveVariantGroupResponse> {
        // One key per call, so calling this method again sends a different Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        return try {
            val urlString = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/variantGroup/", "RETRIEVE_VARIANT_GROUP")
            val response = seldaroClient.post {
                this.url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so error bodies can be mapped too; a failed
            // read returns that failure from the whole function.
            val body = response.readCappedResponseBody(tag, "retrieveGroups")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieveGroups: HTTP error ($httpCode)")
                return Result.failure(
                    apiErrorForErrorBody(httpCode, body)
                )
            }
            // A blank 2xx body gets its own empty_response error rather than a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "retrieveGroups: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }
            // Decode errors are caught here so a bad 2xx body reports decode_error with its HTTP
            // code, not network_error.
            try {
                val parsed = json.decodeFromString<RetrieveVariantGroupResponse>(body)
                SeldaroLogger.d(tag, "retrieveGroups: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "retrieveGroups: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, "retrieveGroups"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "retrieveGroups timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieveGroups I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "retrieveGroups failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }
}

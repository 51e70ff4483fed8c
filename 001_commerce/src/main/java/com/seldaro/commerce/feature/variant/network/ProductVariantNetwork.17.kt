package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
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

    private companion object {
        const val TAG = "ProductVariantNetwork"
    }

    // Posts a variant group update and maps the response or any failure to a Result.
    suspend fun updateGroupAsync(request: UpdateVariantGroupRequest): Result<UpdateVariantGroupResponse> {
        val fn = "updateGroup"
        // One key per call, created before the try, so every header this request sends carries the
        // same value.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variantGroup/", "UPDATE_VARIANT_GROUP",
            )

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // The body is read before the status check so error responses can be mapped from their
            // own body; a failed read returns its cause as it is.
            val rawBody = response.readCappedResponseBody(TAG, fn).getOrElse { cause ->
                return Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$fn: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }

            // Guard before decodeFromString so an empty 2xx body can't escape as a raw
            // SerializationException.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$fn: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }

            try {
                val envelope = json.decodeFromString<UpdateVariantGroupResponse>(rawBody)
                SeldaroLogger.d(TAG, "$fn: success")
                Result.success(envelope)
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                SeldaroLogger.e(TAG, "$fn: 2xx body failed to decode: ${ex.message}", ex)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: ResponseException) {
            Result.failure(ex.apiErrorForResponseException(TAG, fn))
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$fn timed out: ${ex.message}", ex)
            Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e(TAG, "$fn I/O error: ${ex.message}", ex)
            Result.failure(ApiError.Network(code = "network_error", message = ex.message ?: "Network I/O error", cause = ex))
        } catch (ex: Throwable) {
            SeldaroLogger.e(TAG, "$fn failed: ${ex.message}", ex)
            Result.failure(ApiError.Network(code = "network_error", message = ex.message ?: "Network request failed", cause = ex))
        }
    }
}

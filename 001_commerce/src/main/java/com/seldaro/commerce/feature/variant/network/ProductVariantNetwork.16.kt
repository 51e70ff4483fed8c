package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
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
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class ProductVariantNetwork : IProductVariantNetwork {

    private val json: Json = AppJson.json

    override suspend fun createGroupAsync(request: CreateVariantGroupRequest): Result<CreateVariantGroupResponse> {
        // Fresh idempotency key sent with this request.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variantGroup/", "CREATE_VARIANT_GROUP")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
            val bodyResult = response.readCappedResponseBody(TAG, "createGroup")
            // The body is read before the status check so error responses can still be mapped from
            // their body.
            val raw = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createGroup: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, raw))
            }
            // A 2xx with a blank body is a failure, because there is nothing to decode.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "createGroup: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = httpCode))
            }
            // The inner try turns a bad 2xx body into decode_error with the real HTTP code,
            // instead of letting the outer catch call it a network_error.
            try {
                val decoded = json.decodeFromString(CreateVariantGroupResponse.serializer(), raw)
                SeldaroLogger.d(TAG, "createGroup: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "createGroup: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = httpCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, "createGroup"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "createGroup timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "createGroup I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "createGroup failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    private companion object {
        const val TAG = "ProductVariantNetwork"
    }
}

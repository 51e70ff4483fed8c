package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class StorefrontNetwork : IStorefrontNetwork {

    private val json: Json = AppJson.json

    override suspend fun getFeaturedAsync(): Result<FeaturedContent> {
        val tag = "StorefrontNetwork"
        val method = "getFeatured"
        val wireResult: Result<StorefrontEnvelope<StorefrontFeaturedWire>> = try {
            val client = getSeldaroClient()
            val response = client.get(url("featured"))
            val statusCode = response.status.value
            // A failed body read is passed through unchanged.
            val rawBody = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // The body is read before the status check so non-2xx error bodies can be mapped by
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            } else {
                try {
                    val envelope = json.decodeFromString(
                        StorefrontEnvelope.serializer(StorefrontFeaturedWire.serializer()),
                        rawBody
                    )
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(apiErrorForResponseException(error, tag, method))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
        // mapCatching turns an ERROR envelope, a missing payload or a toModel exception into a
        // failure instead of throwing, and passes HTTP and decode failures through untouched.
        return wireResult.mapCatching { envelope -> requireSuccessPayload(envelope).toModel() }
    }

    /**
     * Returns the wire payload on success; throws when [StorefrontEnvelope.status] is `ERROR` or
     * the envelope is missing a payload.
     */
    private fun <T> requireSuccessPayload(envelope: StorefrontEnvelope<T>): T {
        // Checked before the payload, so an ERROR envelope fails even when it carries a payload.
        if (envelope.status == "ERROR") {
            error(envelope.message ?: "storefront request failed")
        }
        return envelope.payload ?: error(envelope.message ?: "storefront response has no payload")
    }

}

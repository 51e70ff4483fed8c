package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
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
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class ShippingCarrierNetwork : IShippingCarrierNetwork {

    private val json: Json = AppJson.json

    override suspend fun retrieveTrackingAsync(request: RetrieveTrackingRequest): Result<ShipmentTrackingResponse> {
        // A new key is made on every call, so calling this method again is not matched against an
        // earlier attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val cls = "ShippingCarrierNetwork"

        return try {
            val response: HttpResponse = seldaroClient.post(url("RETRIEVE_TRACKING")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // A failed body read is returned as is, before the status is looked at.
            val text = response.readCappedResponseBody(cls, "retrieveTracking").getOrElse {
                return Result.failure(it)
            }

            // Non-2xx statuses go to the error-body mapper with the capped text, even when that
            // text is blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(cls, "retrieveTracking: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, text))
            } else if (text.isBlank()) {
                SeldaroLogger.e(cls, "retrieveTracking: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
                try {
                    val body = json.decodeFromString(ShipmentTrackingResponse.serializer(), text)
                    SeldaroLogger.d(cls, "retrieveTracking: success")
                    Result.success(body)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(cls, "retrieveTracking: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, cls, "retrieveTracking"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(cls, "retrieveTracking timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(cls, "retrieveTracking I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(cls, "retrieveTracking failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}

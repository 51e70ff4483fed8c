package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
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

class ShippingCarrierNetwork : IShippingCarrierNetwork {

    private companion object {
        const val TAG = "ShippingCarrierNetwork"
    }

    private val json = AppJson.json

    /**
     * Single POST to the create-carrier endpoint.
     *
     * @param request The carrier to create.
     * @return [Result.success] with [CarrierResponse], or [Result.failure] with [ApiError].
     */
    override suspend fun createCarrierAsync(request: CreateCarrierRequest): Result<CarrierResponse> {
        // One key per call, made before the request: calling this method again sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("CREATE_CARRIER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseCode = response.status.value

            // The body is read before the status check so error responses can still be mapped from
            // their body. A failed read is returned unchanged.
            val responseBodyResult = readCappedResponseBody(response, TAG, "createCarrier")
            // This return leaves createCarrierAsync directly. It does not fall through to the
            // catches below.
            val responseBody = responseBodyResult.getOrElse { cause ->
                return Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createCarrier: HTTP error ($responseCode)")
                return Result.failure(apiErrorForErrorBody(responseCode, responseBody))
            }

            // A 2xx with no content is reported as empty_response, not as a decode failure.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "createCarrier: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = responseCode
                    )
                )
            }

            // Inner try: a 2xx body that fails to decode becomes decode_error with its HTTP code,
            // instead of reaching the outer Network branch.
            try {
                val decoded = json.decodeFromString<CarrierResponse>(responseBody)
                SeldaroLogger.d(TAG, "createCarrier: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "createCarrier: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = responseCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "createCarrier"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "createCarrier timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "createCarrier I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "createCarrier failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}

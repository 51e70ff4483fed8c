package com.seldaro.commerce.feature.shipping.carrier.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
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
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * ERROR level makes unmarked uses of the constructor fail to compile.
 */
@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "TODO(backend): experimental API — contract not yet confirmed. See the flagged TODO(backend) on the symbol.",
)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalShippingCarrierApi

@StabilityInferred(parameters = 0)
class ShippingCarrierNetwork @ExperimentalShippingCarrierApi internal constructor() : IShippingCarrierNetwork {

    private val json = AppJson.json

    private fun url(action: String): String =
        SeldaroBackendConfig.url(SeldaroBackendConfig.ENDPOINT_SHIPPING_CARRIER, action)

    // Posts a label request with a fresh idempotency key and maps every outcome to a Result.
    override suspend fun createLabelAsync(request: CreateLabelRequest): Result<LabelResponse> {
        // Each call gets a new key, so a caller that retries by calling again sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ShippingCarrierNetwork"
        val methodName = "createLabel"
        return try {
            val response = seldaroClient.preparePost(url("CREATE_LABEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val code = response.status.value
            // The body is read before the status check so error bodies can be mapped; a failed
            // read returns its own failure.
            val body = response.readCappedResponseBody(tag, methodName).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$methodName: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }

            // A blank 2xx body is reported as empty_response rather than left to fail in decoding.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        technicalCode = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            }

            try {
                val parsed = json.decodeFromString<LabelResponse>(body)
                SeldaroLogger.d(tag, "$methodName: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                // The same rule applies inside the decode block, whose catch of Exception would
                // otherwise swallow cancellation.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        technicalCode = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broad catches below, so a cancelled coroutine
            // stops instead of returning a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of IOException, which Ktor's timeout exception extends;
            // otherwise timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    technicalCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (t: Throwable) {
            // Any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    technicalCode = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

}

fun shippingCarrierNetwork(): IShippingCarrierNetwork {
    // The factory takes the opt-in, so its callers need no annotation.
    @OptIn(ExperimentalShippingCarrierApi::class)
    return ShippingCarrierNetwork()
}

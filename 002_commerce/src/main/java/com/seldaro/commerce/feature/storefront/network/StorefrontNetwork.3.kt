package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Every failure comes back as an ApiError inside Result; only cancellation escapes as an
 * exception.
 */
class StorefrontNetwork : IStorefrontNetwork {

    private val json: Json = AppJson.json

    // Returns the envelope's payload, or logs the server error and returns null.
    private fun <T> StorefrontEnvelope<T>.successPayloadOrNull(
        operation: String,
    ): T? {
        val payload = this.payload
        if (this.status == "ERROR" || payload == null) {
            SeldaroLogger.e(
                "StorefrontNetwork",
                "$operation: server error (${this.message ?: "no payload"})",
            )
            return null
        }
        return payload
    }

    override suspend fun listStoresAsync(): Result<List<StoreListItem>> {
        val tag = "StorefrontNetwork"
        val operation = "listStores"
        return try {
            val response = seldaroClient.get(url("stores"))
            val statusCode = response.status.value
            // A failed body read is returned unchanged.
            val rawBody = readCappedResponseBody(response, tag, operation)
                .getOrElse { throwable ->
                    return Result.failure(throwable)
                }
            // The body is read before the status check so a non-2xx response can be mapped from
            // its error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
            }
            // A blank 2xx body gets its own empty_response error instead of reaching the decoder.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    ),
                )
            }
            // This inner try makes a decode failure a Server error carrying the HTTP status,
            // rather than a Network error from the outer catch-all.
            try {
                val decodedPage = json.decodeFromString(
                    StorefrontPage.serializer(StoreListItem.serializer()),
                    rawBody,
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decodedPage.payload)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so it is rethrown first to let coroutine
                // cancellation propagate.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$operation: 2xx body failed to decode: ${e.message}",
                    e,
                )
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller is not handed a failure Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This must stay above the IOException catch: Ktor's timeout exception is an
            // IOException, so timeouts would otherwise be reported as network errors.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Any other throwable is reported as a generic network failure.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

}
